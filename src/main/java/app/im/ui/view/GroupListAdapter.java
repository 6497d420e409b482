/*
 * Feeds a list view whose rows are either groups or plain string headings, giving each kind its
 * own layout and view type so recycled rows come back with the matching holder. In select mode,
 * refreshList seeds the selected set from the user manager's shared selection, and
 * switchSelectedState toggles entries and redraws the list. A group row shows the name, the member
 * count unless it is hidden for that group, a select mark, voice and send restriction icons, and
 * the avatar, and it takes whichever click listeners were set beforehand.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Group;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.view.CircleImageView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊会话列表
 */
public class GroupListAdapter extends BaseAdapter {
	private View.OnClickListener clickListener = null;
	private View.OnLongClickListener longClickListener = null;
	private LayoutInflater inflater;
	/**
	 * Selected groups, keyed by the hashCode of the group's simple name, so groups whose names
	 * hash alike share one key. The map is created only by refreshList when selectMode is 1.
	 */
	private SparseArray<Group> selectedGroups;
	private Context context;
	private short selectMode = 0;  //0: 不显示选择标记，其他值: 显示选择标记
	private ArrayList<Object> items;

	public GroupListAdapter(Context context, ArrayList<Object> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public GroupListAdapter(Context context, ArrayList<Object> items, short selectMode) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.selectMode = selectMode;
	}

	public void refreshList(ArrayList<Object> items) {
		this.items = items;
		// Only mode 1 merges the shared selection. The map is added to and never cleared, so
		// entries from earlier calls or toggles stay.
		if (this.selectMode == 1) {
			if (selectedGroups == null) {
				selectedGroups = new SparseArray<Group>();
			}

			List<Object> objs = UserManager.getInstance().getSelectedUserList();
			for (Object o : objs) {
				if (o instanceof Group) {
					Group g = (Group) o;
					selectedGroups.put(g.getSimpleName().hashCode(), g);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 选择某个会话,记录下数据 
	 * */
	public boolean switchSelectedState(Group g) {
		if (g == null) {
			AppLogger.w("GroupsAdapter"," g is null");
			return false;
		}
		// State 1 means not yet selected, so the group is added and true is returned; state 2
		// removes it and returns false. Calling this twice on one group gives true, then false.
		short st = getSelectState(g);
		if (st == 1) {
			selectedGroups.put(g.getSimpleName().hashCode(), g);
		} else {
			selectedGroups.remove(g.getSimpleName().hashCode());
		}
		notifyDataSetChanged();
		return st == 1;
	}

	public int getCount() {
		return items.size();
	}

	//群聊item tag   Group ,会话分割tag String
	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Object obj = getItem(position);
		GroupItemHolder groupHolder = null;
		TextItemHolder textItemHolder = null;
		boolean isGroup = obj instanceof Group;
		// A recycled view is reused as is, and its tag is cast to the holder for this row's kind.
		// That cast relies on getItemViewType keeping groups and headings in separate recycle
		// pools.
		if (convertView == null) {
			if (!isGroup) {
				convertView = inflater.inflate(R.layout.txt_item, null);
				textItemHolder = new TextItemHolder();
				textItemHolder.textView = (TextView) convertView.findViewById(
						R.id.tv_title);
				convertView.setTag(textItemHolder);
			} else {
				convertView = inflater.inflate(R.layout.group_item, null);
				groupHolder = new GroupItemHolder();
				groupHolder.nameView = (TextView) convertView.findViewById(
						R.id.group_name);
				groupHolder.memberNumView = (TextView) convertView.findViewById(
						R.id.group_member_num);
				groupHolder.avatarView = (CircleImageView) convertView.findViewById(
						R.id.group_avatar_img);
				groupHolder.selectView = (ImageView) convertView.findViewById(
						R.id.iv_select);
				groupHolder.pureVoiceView = (ImageView) convertView.findViewById(
						R.id.iv_pure_voice);
				groupHolder.disableSendView = (ImageView) convertView.findViewById(
						R.id.iv_disable_send_msg);
				convertView.setTag(groupHolder);
			}
		} else {
			Object tmp = convertView.getTag();
			if (!isGroup) {
				textItemHolder = (TextItemHolder) tmp;
			} else {
				groupHolder = (GroupItemHolder) tmp;
			}
		}

		if (isGroup) {
			Group group = (Group) obj;
			String name = group.getNickName();
			groupHolder.nameView.setText(name);
			// A hidden member count uses GONE so the row collapses. The other branch resets
			// visibility because a recycled row may have been hidden.
			if(GroupManager.getInstance().isLimitedByMemberHideProperty(group.getSimpleName())){
				groupHolder.memberNumView.setVisibility(View.GONE);
			} else {
				// The count is the size of the group's member map, passed as the single argument
				// of the people format string.
				groupHolder.memberNumView.setText(String.format(context.getString(R.string.people), group.getMemberMap().size()));
				groupHolder.memberNumView.setVisibility(View.VISIBLE);
			}
			if (selectMode == 0) {
				groupHolder.selectView.setVisibility(View.GONE);
			} else {
				groupHolder.selectView.setVisibility(View.VISIBLE);
				// Only state 2 shows the selected mark; state 1 and any other value show the
				// unselected one.
				short selectState = getSelectState(group);
				if (selectState == 1) {
					groupHolder.selectView.setImageResource(R.drawable.ic_select_unselect);
				} else if (selectState == 2) {
					groupHolder.selectView.setImageResource(R.drawable.is_u_g_selected);
				} else {
					groupHolder.selectView.setImageResource(R.drawable.ic_select_unselect);
				}
			}
			if(group.isOnlyOwnerVoice()){
				groupHolder.disableSendView.setVisibility(View.VISIBLE);
			} else {
				groupHolder.disableSendView.setVisibility(View.GONE);
			}
			if (group.isOnlyAudio()) {
				groupHolder.pureVoiceView.setVisibility(View.VISIBLE);
			} else {
				groupHolder.pureVoiceView.setVisibility(View.GONE);
			}
			// Listeners are attached only when set and are never cleared here, so they need to be
			// set before rows are first drawn.
			if (longClickListener != null) {
				convertView.setOnLongClickListener(longClickListener);
			}
			// The name view carries the row's group as its tag, so a listener can read the group
			// from it.
			groupHolder.nameView.setTag(group);
			AvatarImageManager.getInstance().displayGroupAvatar(group, groupHolder.avatarView);
			if (this.clickListener != null) {
				convertView.setOnClickListener(this.clickListener);
			}
		} else {
			final String title = (String) obj;
			textItemHolder.textView.setText(title);
		}
		return convertView;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.longClickListener = listener;
	}

	public class GroupItemHolder {
		public TextView nameView;
		public TextView memberNumView;
		public CircleImageView avatarView;
		public ImageView selectView;
		public ImageView pureVoiceView;
		public ImageView disableSendView;
	}

	public class TextItemHolder {
		TextView textView;
	}

	/**
	 * 获取group的选中状态
	 * 1：未选中  2：选中
	 * */
	private short getSelectState(Group group) {
		// A null group and a group missing from the map both count as unselected (1).
		if (group == null) {
			return 1;
		}
		if (selectedGroups.get(group.getSimpleName().hashCode()) == null) {
			return 1;
		}
		return 2;
	}


	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a group and type 1 is a heading, matching the two types reported above.
		return getItem(position) instanceof Group ? 0 : 1;
	}

}
