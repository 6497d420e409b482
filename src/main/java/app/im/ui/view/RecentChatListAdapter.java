/*
 * Shows recent conversations from a list of ChatHisBean, and the chat type picks each row's
 * content. For "single" rows the peer is the private cloud entry with a fixed drawable when both
 * from and with are the current user's JID; otherwise it is looked up among the contacts. For
 * "group" rows the group is looked up by its simple name, and the row shows the security,
 * audio-only and owner-voice flags plus the member count. An unknown user or group shows the raw
 * with value, clears the avatar and hides the icons. refreshList swaps the backing list.
 */
package app.im.ui.view;

import app.R;
import app.im.module.ChatHisBean;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecentChatListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ChatHisBean> chats;

	private Context context;

	public RecentChatListAdapter(Context context,List<ChatHisBean> list) {
		this.context=context;
		inflater = LayoutInflater.from(context);
		this.chats = list;
	}

	/**
	 * A null argument is ignored and the current list stays; otherwise the list is replaced and
	 * the view told to redraw.
	 */
	public void refreshList(List<ChatHisBean> context) {
		if (context != null) {
			this.chats = context;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null backing list yields zero rows, so getView is never asked for a position in it.
		return chats != null ? chats.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return chats != null ? chats.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatHisBean bean = chats.get(position);
		RecentChatViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_chat_list_item, null);
			holder = new RecentChatViewHolder();

			holder.nameTxt = (TextView) convertView
					.findViewById(R.id.contact_name_txt);
			holder.contactAvatar = (ImageView) convertView
					.findViewById(R.id.contact_avatar_img);
			holder.securityImg = (ImageView) convertView
					.findViewById(R.id.security_img);
			holder.pureVoiceImg=(ImageView) convertView
					.findViewById(R.id.iv_pure_voice);
			holder.disableSendImg=(ImageView) convertView
					.findViewById(R.id.iv_disable_send_msg);
			holder.memberCountTxt=(TextView)convertView.findViewById(R.id.group_member);
			convertView.setTag(holder);
		} else {
			holder = (RecentChatViewHolder) convertView.getTag();
		}
		String with=bean.getWith();
		// The literal is compared first, so a null chat type falls through to the last branch
		// instead of throwing.
		if ("single".equals(bean.getChatType())) {
			holder.memberCountTxt.setVisibility(View.GONE);
			User user = null;
			boolean isPrivateCloud=false;
			// Both sender and peer are the current user, so the row is the private cloud rather
			// than a contact.
			if (UserManager.getInstance().isUserMebyJID(bean.getFrom())&&UserManager.getInstance().isUserMebyJID(with)) {
				user=UserManager.getInstance().getPrivateCloud();
				isPrivateCloud=true;
			}else {
				user=UserManager.getInstance().getUserIncontacters(with);
			}
			// An unknown user, like an unknown group below, returns the row after clearing its
			// fields.
			if (user==null) {
				AppLogger.e("RecentChatListAdapter", "the user in chat his been does not exists:"+with);
				holder.nameTxt.setText(with);
				holder.contactAvatar.setImageDrawable(null);
				holder.securityImg.setVisibility(View.INVISIBLE);
				holder.pureVoiceImg.setVisibility(View.GONE);
				holder.disableSendImg.setVisibility(View.GONE);
				 // The member count was already hidden above, so the early return leaves the row
				 // consistent.
				 return convertView;
			}
			String name = user.getDisplayName();
			holder.nameTxt.setText(name);
			// A non-empty binding ID marks the user as secure; INVISIBLE keeps the icon's space.
			if (!TextUtils.isEmpty(user.getBindingID())) {
                holder.securityImg.setVisibility(View.VISIBLE);
            } else {
                holder.securityImg.setVisibility(View.INVISIBLE);
            }
			
			if (isPrivateCloud) {
				AvatarImageManager.getInstance().loadImageFromResource(holder.contactAvatar, R.drawable.private_cloud);
			}else {
			
				AvatarImageManager.getInstance().displayUserAvatar(user, holder.contactAvatar);
			}
			holder.pureVoiceImg.setVisibility(View.GONE);
			holder.disableSendImg.setVisibility(View.GONE);
		} else if ("group".equals(bean.getChatType())) {
			// Two lookups: the full group name is reduced to its simple name, which then finds the
			// Group; either miss ends in the null branch.
			Group group = GroupManager.getInstance().getGroupBySimpleName(
					GroupManager.getInstance().getSimpleNameByGroupname(with));
			if (group == null) {
				AppLogger.e("RecentChatListAdapter", "the group in chat his been does not exists.");
				holder.nameTxt.setText(with);
				holder.contactAvatar.setImageDrawable(null);
				holder.securityImg.setVisibility(View.INVISIBLE);
				holder.pureVoiceImg.setVisibility(View.GONE);
				holder.disableSendImg.setVisibility(View.GONE);
				holder.memberCountTxt.setVisibility(View.GONE);
				return convertView;
			}
			if (group.isSecurity()) {
                holder.securityImg.setVisibility(View.VISIBLE);
            } else {
                holder.securityImg.setVisibility(View.INVISIBLE);
            }
			if (group.isOnlyAudio()) {
				holder.pureVoiceImg.setVisibility(View.VISIBLE);
			}else {
				holder.pureVoiceImg.setVisibility(View.GONE);
			}
			if (group.isOnlyOwnerVoice()) {
				holder.disableSendImg.setVisibility(View.VISIBLE);
			}else {
				holder.disableSendImg.setVisibility(View.GONE);
			}
			// Counts the entries of the member map: five members show as "5" followed by the x_p
			// string.
			holder.memberCountTxt.setText(group.getMemberMap().size()+context.getString(R.string.x_p));
			holder.memberCountTxt.setVisibility(View.VISIBLE);
			String name = group.getNickName();
			holder.nameTxt.setText(name);
			AvatarImageManager.getInstance().displayGroupAvatar(group, holder.contactAvatar);
		}else{
			// Only the voice and send-restriction icons are hidden for other chat types; a warning
			// with the type is logged.
			holder.pureVoiceImg.setVisibility(View.GONE);
			holder.disableSendImg.setVisibility(View.GONE);
			AppLogger.w("RecentChatListAdapter", "other chat type:"+bean.getChatType());
		}
		return convertView;
	}

	/**
	 * Holds the views found once at inflation, so recycled rows skip findViewById.
	 */
	public class RecentChatViewHolder {
		public ImageView contactAvatar;
		public TextView nameTxt;

		public ImageView pureVoiceImg;
		public ImageView disableSendImg;
		public ImageView securityImg;
		public TextView memberCountTxt;
	}
}
