/*
 * Binds a list of User objects to address-book rows, reusing row views through a holder kept in
 * each view's tag. getView fills in the nickname, department line, gender icon and avatar. In mode
 * 7 it also shows a selection icon, whose state comes from UserManager and from isForbidden. The
 * constructor keeps the users list and the selectedNames set by reference, so later changes by the
 * caller appear on the next redraw.
 */
package app.im.ui.view;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public class AddressBookAdapter extends BaseAdapter {
	
    private List<User> users;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Names that cannot be picked in mode 7. This may be null, which isForbidden treats as an
     * empty set.
     */
    private Set<String> selectedNames;

	public static String VIEW_TAG_KEY = "view_tag_key";
	/**
	 * Display mode. 7 turns on group-chat member picking; any other value (3 by default) shows the
	 * group-and-nickname text with no select icon.
	 */
	private int mode = 3;
	
    public AddressBookAdapter(Context context,List<User> users,Set<String> selectedNames) {
    	this.users = users;
    	this.inflater = LayoutInflater.from(context);
    	this.context = context;
    	this.selectedNames = selectedNames;
	}
    
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public User getItem(int position) {
		return this.users.get(position);
	}
	
	@Override
	public long getItemId(int position){
	     // The id is the position itself, so ids change whenever items move in the list.
	     return position;
	}
	
	private User currentUser;
	/**
	 * These fields are reassigned on every getView call, so they only ever hold the row currently
	 * being bound.
	 */
	View itemView = null;
	AddressBookViewHolder holder = null;
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		currentUser = getItem(position);
		// A null convertView means no recycled row is available. The row is then inflated, and its
		// child views are looked up once and cached in a holder; otherwise the cached holder is
		// read back from the tag.
		if (convertView==null) {
			itemView = this.inflater.inflate(R.layout.address_book_item, null);
			holder = new AddressBookViewHolder();
			holder.nicknameText = (TextView)itemView.findViewById(R.id.address_book_nickname_txt);			  
			holder.akeyIdText = (TextView)itemView.findViewById(R.id.address_book_akeyid_txt);
			holder.akeyIdLayout = itemView.findViewById(R.id.address_book_akeyid_layout);
			holder.remarkText = (TextView)itemView.findViewById(R.id.address_book_remark_txt);
			holder.dutyDepartText = (TextView)itemView.findViewById(R.id.tv_2);
			holder.remarkLayout = itemView.findViewById(R.id.address_book_remark_layout);
			holder.avatarImg = (ImageView)itemView.findViewById(R.id.address_book_avatar);
			holder.genderImg = (ImageView)itemView.findViewById(R.id.address_book_gender);
			holder.selectImg = (ImageView)itemView.findViewById(R.id.address_is_select_view);
			itemView.setTag(holder);
		}else{
			itemView = convertView;
			holder = (AddressBookViewHolder)itemView.getTag();
		}
		holder.nicknameText.setTag(currentUser);
		currentUser.getRemark();
		// Rows are recycled, so these layouts are hidden on every bind rather than relying on a
		// fresh inflate.
		holder.akeyIdLayout.setVisibility(View.GONE);
		holder.remarkLayout.setVisibility(View.GONE);
		
		String dutyDepart = currentUser.getDutyDepart();
		// Visibility is set in both branches, so a recycled row never keeps a department line from
		// an earlier user.
		if(TextUtils.isEmpty(dutyDepart)){
			holder.dutyDepartText.setVisibility(View.GONE);
		}else{
			holder.dutyDepartText.setVisibility(View.VISIBLE);
			holder.dutyDepartText.setText(dutyDepart);
		}
		
		String gender = currentUser.getGender();
		// Only the exact strings Female and Male show an icon; null or any other value hides it.
		if("Female".equals(gender)) {
			holder.genderImg.setVisibility(View.VISIBLE);
			holder.genderImg.setImageResource(R.drawable.sex_woman_icon);
		} else if("Male".equals(gender)) {
			holder.genderImg.setVisibility(View.VISIBLE);
			holder.genderImg.setImageResource(R.drawable.sex_man_icon);
		} else {
			holder.genderImg.setVisibility(View.GONE);
		}
		if(7 == this.mode){
			//如果是群聊选人模式的话，显示选择图标并处理相关逻辑
			holder.selectImg.setVisibility(View.VISIBLE);
			// The tag string mirrors the drawable shown, so code holding the view can read the
			// state back.
			if(isForbidden(currentUser)){
				holder.selectImg.setImageResource(R.drawable.ic_select_forbidden);
				holder.selectImg.setTag("forbidden");
			}else{
				if(UserManager.getInstance().isUserSelected(currentUser)){
					holder.selectImg.setTag("ic_select_selected");
					holder.selectImg.setImageResource(R.drawable.ic_select_selected);
				}else{
					holder.selectImg.setTag("ic_select_unselect");
					holder.selectImg.setImageResource(R.drawable.ic_select_unselect);
				}
			}
			holder.nicknameText.setText(currentUser.getDisplayNickName());
		} else {
			holder.nicknameText.setText(currentUser.getGroupAndNickName());
			holder.selectImg.setVisibility(View.GONE);
		}
		// Stores the user under an int key taken from the string's hash, separate from the holder
		// kept in the plain tag.
		itemView.setTag(VIEW_TAG_KEY.hashCode(),currentUser);
		
		AvatarImageManager.getInstance().displayUserAvatar(currentUser, holder.avatarImg, holder.nicknameText);
	
		return itemView;
	}
	
	/**
	 * Returns true for the name from AppConfigManager or any name in selectedNames. For example,
	 * with selectedNames {a, b}, user b is forbidden and user c is not.
	 */
	private boolean isForbidden(User user){
		if(AppConfigManager.getInstance().getUsername().equals(user.getName())){
			return true;
		}
		
		if(selectedNames == null){
			return false;
		}
		
		if(selectedNames!=null && selectedNames.contains(user.getName())){
			return true;
		}
		
		return false;
	}
	
	class AddressBookViewHolder {
		TextView nicknameText;
		TextView akeyIdText;
		View akeyIdLayout;
		TextView remarkText;
		TextView dutyDepartText;
		View remarkLayout;
		ImageView avatarImg;
		ImageView genderImg;
		ImageView selectImg;
	}
	
}
