/*
 * Binds a list of Group objects to public_group_item rows showing the avatar, nickname, owner
 * display name, member count, a security icon and an optional id line. A membership label appears
 * when the username from AppConfigManager belongs to the group. Each row's plain tag holds its
 * view holder, and the bound Group is stored under the key VIEW_TAG_KEY.hashCode() so click
 * handlers can read it back.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PublicGroupListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Group> groups;
	private Context context;
	/**
	 * group, itemView and holder are fields overwritten by every getView call, so they describe
	 * only the most recently bound row.
	 */
	private Group group;
	View itemView = null;
	GroupListViewHolder holder = null;
	public static String VIEW_TAG_KEY="view_tag_key";

	public PublicGroupListAdapter(Context context,List<Group> groups) {
		this.groups = groups;
		inflater = LayoutInflater.from(context);
		this.context=context;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// getItem and getView index groups directly, so position must be below groups.size().
		group = getItem(position);

		if (convertView == null) {
			itemView = inflater.inflate(R.layout.public_group_item, null);
			holder = new GroupListViewHolder();
			holder.avatarImg = (ImageView) itemView
					.findViewById(R.id.public_group_avatar);
			holder.nicknameTxt = (TextView) itemView
					.findViewById(R.id.public_group_nickname_txt);
			holder.isMemberTxt = (TextView) itemView
					.findViewById(R.id.public_group_ismember_txt);
			holder.ownerNameTxt = (TextView) itemView
					.findViewById(R.id.public_group_owner_name);
			holder.totalNumTxt = (TextView) itemView
					.findViewById(R.id.public_group_total_num);
			holder.securityImg=(ImageView)itemView.findViewById(R.id.public_group_security_img);
			holder.asimIdTxt=(TextView)itemView.findViewById(R.id.public_group_asimid);
			holder.asimIdLayout=itemView.findViewById(R.id.asim_id_layout);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (GroupListViewHolder) itemView.getTag();
		}
		AvatarImageManager.getInstance().displayGroupAvatar(group, holder.avatarImg);
		
		// Membership is checked on each bind by the current username and the group name.
		if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance()
				.getUsername(), group.getName())) {
			holder.isMemberTxt.setVisibility(View.VISIBLE);
			holder.isMemberTxt.setText(R.string.public_group_ismember);
		} else {
			holder.isMemberTxt.setVisibility(View.GONE);
			// The text is cleared as well as hidden, so a recycled row never keeps the previous
			// group's label.
			holder.isMemberTxt.setText(StringUtils.getEmptyString());
		}
		
		if (group.getNickName() != null) {
			String nickName = group.getNickName();
			holder.nicknameTxt.setText(nickName);
		} else {
			holder.nicknameTxt.setText(StringUtils.getEmptyString());
		}
		User owner = group.getmOwner();
		if (owner != null) {
			holder.ownerNameTxt
					.setText(owner.getDisplayName());
		} else {
			holder.ownerNameTxt.setText(StringUtils.getEmptyString());
		}
		// Fills the bracketed people-count format string with getMemberCount.
		holder.totalNumTxt.setText(context.getString(R.string.left_bracket_x_people_right_bracket, group.getMemberCount()));
		
		if (group.isSecurity()) {
			holder.securityImg.setVisibility(View.VISIBLE);		
			holder.securityImg.setImageResource(R.drawable.skey_gray);
			
		}else {
			// INVISIBLE rather than GONE keeps the icon's space reserved in the row.
			holder.securityImg.setVisibility(View.INVISIBLE);
		}
		
		// TextUtils.isEmpty treats both null and "" as empty, and either hides the whole id
		// layout.
		if(!TextUtils.isEmpty(group.getAkeyId())){
			holder.asimIdLayout.setVisibility(View.VISIBLE);
			holder.asimIdTxt.setText(group.getAkeyId());
		}else{
			holder.asimIdTxt.setText(StringUtils.getEmptyString());
			holder.asimIdLayout.setVisibility(View.GONE);
		}
		
		// Stored under a key separate from the holder tag set when the row is inflated.
		itemView.setTag(VIEW_TAG_KEY.hashCode(), group);
		return itemView;
	}

	class GroupListViewHolder {
		ImageView avatarImg;
		TextView nicknameTxt;
		TextView isMemberTxt;
		TextView ownerNameTxt;
		TextView totalNumTxt;
		ImageView securityImg;
		TextView asimIdTxt;
		View asimIdLayout;
	}
}
