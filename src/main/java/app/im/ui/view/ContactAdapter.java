/*
 * Binds a list of User or GroupUser contacts to list rows, drawing each row's name, avatar,
 * binding icon, remark and alphabetic section header. The mode given to the constructor picks one
 * of two row builders in getView. The normal row carries click and long-click listeners. The
 * select row also shows a mark whose state comes from UserManager's shared selection list and the
 * forbidden-name list. A row shows its header only when getPositionForSection reports it as the
 * first row of the section that getSectionForPosition gives it. getView writes the current item
 * and user into instance fields on every call, so those fields describe only the row drawn last.
 */
package app.im.ui.view;

import app.R;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ContactAdapter extends BaseAdapter {
	/**
	 * Mode values passed to the constructor; getView returns null for any other value.
	 */
	private static final int MODE_NORMAL = 1;
	private static final int MODE_SELECT = 2;
	
	/**
	 * Holds User or GroupUser rows by reference; refreshList swaps in a new list.
	 */
	private List<Object> items = null;
	private LayoutInflater inflater;
	private int mode;
	/**
	 * Overwritten by each getView call: mUser is the row's User, taken directly or from
	 * GroupUser.getUser(), and mGroupUser is the last GroupUser row drawn.
	 */
	private User mUser;
	private GroupUser mGroupUser;
	
	private Context context;
	private View.OnLongClickListener mGroupMemberLongClickListener;
	
	private View.OnClickListener clickListener = null;
	private final View.OnLongClickListener longClickListener;
	
	/**
	 * Names whose rows get the forbidden mark in select mode; null means none are forbidden.
	 */
	private List<String> forbidden;
	
	/**
	 * When true, group owner and manager rows get their own headers instead of letter sections;
	 * see getSectionForPosition.
	 */
	private boolean splitGroupOwnerAndManager = false;
			
	/**
	 * Per-call state kept in fields rather than locals; each getView call replaces it before use.
	 */
	private Object item = null;
	View view = null;
	ContactViewHolder holder = null;
	
	/**
	 * longClickListener and forbiddenNames may be null; the item list is kept by reference.
	 */
	public ContactAdapter(Context context, List<Object> objs,
			int mode, View.OnLongClickListener longClickListener, List<String> forbiddenNames) {
		items = objs;
		this.longClickListener = longClickListener;
		inflater = LayoutInflater.from(context);
		this.mode = mode;
		forbidden = forbiddenNames;
		this.context = context;
	}
	
	/**
	 * Resolves the row's object and defers to the object overload.
	 */
	public void updateSelection(int position, boolean isSelect) {
		Object o = getItem(position);
		updateSelection(o, isSelect);
	}

	/**
	 * Selection lives in the UserManager singleton, not in the adapter, so it outlasts
	 * refreshList; notifying forces visible rows to redraw their marks from it.
	 */
	public void updateSelection(Object obj, boolean isSelect) {
		if(isSelect) {
			UserManager.getInstance().addSelectedUserIntoList(obj);
		}else {
			UserManager.getInstance().removeSelectedUser(obj);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	public void refreshList(List<Object> objs) {
		items = objs;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	private int getBindingIconRes(User user){
		if(user == null ){
			AppLogger.w("ContactsAdapter", "user is null");
			return 0;
		}
		boolean isSecurity = AKeyManager.isSecurity();
		
		int res = 0;
		if(user.getBindingID() != null && user.getBindingID().contains("akey.bt")){
			res = isSecurity ? R.drawable.bkey_normal:R.drawable.bkey_gray;
		} else if (user.getBindingID() != null && user.getBindingID().contains("akey.tf")){
			res = isSecurity ?R.drawable.tkey_normal:R.drawable.tkey_gray;
		} else if(user.getBindingID() != null && user.getBindingID().contains("akey.sw")){
			res = isSecurity ?R.drawable.ic_solid_s_shield:R.drawable.skey_gray;
		} else if(user.getBindingID() != null && (user.getBindingID().contains("akey.usb") || user.getBindingID().contains("@"))){
			res = isSecurity ?R.drawable.ukey_normal:R.drawable.ukey_gray;
		}
		return res;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		item = getItem(position);
		if (mode == MODE_NORMAL) {
			// Inflates only when there is no recycled view and caches its children in a holder
			// stored as the view's tag, so reused rows skip findViewById.
			if (convertView == null) {
				view = inflater.inflate(R.layout.contact_item, null);
				holder = new ContactViewHolder();
				holder.nameText = (TextView)view.findViewById(R.id.contact_name_txt);
				holder.alphabetText = (TextView)view.findViewById(R.id.alphabetic_txt);
				holder.sectionLayout = (LinearLayout) view.findViewById(R.id.ll_alphabetic);
				holder.remarkText = (TextView)view.findViewById(R.id.contact_remark_txt);
				holder.headImage = (ImageView)view.findViewById(R.id.contact_head_img);
				holder.securityImage = (ImageView)view.findViewById(R.id.security_img);
				view.setTag(holder);
			}else {
				view = convertView;
				holder = (ContactViewHolder) view.getTag();
			}
			// A group-member listener, when set, is applied second and so replaces the general
			// long-click listener.
			if(longClickListener != null) {
				view.setOnLongClickListener(longClickListener);
			}
			if(mGroupMemberLongClickListener != null) {
				view.setOnLongClickListener(mGroupMemberLongClickListener);
			}
			// The assistant account always shows its display name, even if null; other users fall
			// back to getName() when the display name is null.
			if(item instanceof User) {
				mUser = (User)item;
				if (AkeyChatUtils.isAKeyAssistant(mUser.getJID())) {
					holder.nameText.setText(mUser.getDisplayName());
				}else{
					if(null!=mUser.getDisplayName()){
						holder.nameText.setText(mUser.getDisplayName());
					}else{
						holder.nameText.setText(mUser.getName());
					}
				}
				// User rows keep the User as the plain tag; GroupUser rows store theirs under a
				// keyed tag instead.
				holder.nameText.setTag(mUser);
			}else if (item instanceof GroupUser) {
				mGroupUser = (GroupUser) item;
				mUser = mGroupUser.getUser();
				holder.nameText.setText(mGroupUser.getDisplayName());
				holder.nameText.setTag("aim_user".hashCode(), mGroupUser);
			}
			
			AvatarImageManager.getInstance().displayUserAvatar(mUser, holder.headImage,holder.nameText);
			// The icon shows only for a non-empty binding ID that maps to a drawable. Every branch
			// sets visibility because a recycled row still holds the previous row's state.
			if (null != mUser.getBindingID() && mUser.getBindingID().length() > 0) {
				int res = getBindingIconRes(mUser);
				if(res!=0) {
					holder.securityImage.setImageResource(res);
					holder.securityImage.setVisibility(View.VISIBLE);
				}else {
					holder.securityImage.setVisibility(View.GONE);
				}
			} else {
				holder.securityImage.setVisibility(View.GONE);
			}
			String remarkStr = mUser.getDutyDepart();
			// A null or empty remark hides the remark line.
			if(TextUtils.isEmpty(remarkStr)) {
				holder.remarkText.setVisibility(View.GONE);
			}else {
				holder.remarkText.setVisibility(View.VISIBLE);
				holder.remarkText.setText(remarkStr);
			}
			// Example: sort letters A, A, B give sections 65, 65, 66. getPositionForSection
			// returns 0 for 65 and 2 for 66, so only rows 0 and 2 show headers.
			if(!splitGroupOwnerAndManager) {
				//通讯录
				int section = getSectionForPosition(position);
				if (position == getPositionForSection(section)) {
					holder.sectionLayout.setVisibility(View.VISIBLE);
					if(item instanceof User) {
						holder.alphabetText.setText(mUser.getSortLetters());
					}else if (item instanceof GroupUser){
						holder.alphabetText.setText(mGroupUser.getSortLetters());
					}
				} else {
					holder.sectionLayout.setVisibility(View.GONE);
				}
			}else {
				//群成员区分群主和群管理员
				int section = getSectionForPosition(position);
				// In split mode managers get section -1 and owners -2. The manager header is drawn
				// only at position 1 and the owner header only at position 0, so the list must put
				// the owner first and the managers right after it. Every other owner or manager
				// row hides its header.
				if(section == -1) {
					if(position == 1) {
						holder.sectionLayout.setVisibility(View.VISIBLE);
						holder.alphabetText.setText(StringUtils2.getStrByResId(R.string.group_manager));
					}else {
						holder.sectionLayout.setVisibility(View.GONE);
					}
				}else if (section == -2) {
					if(position == 0) {
						holder.sectionLayout.setVisibility(View.VISIBLE);
						holder.alphabetText.setText(StringUtils2.getStrByResId(R.string.group_owner));
					}else {
						holder.sectionLayout.setVisibility(View.GONE);
					}
				}else {
					// Ordinary members follow the letter rule. getPositionForSection skips owner
					// and manager rows, so their letters never claim a section's first row.
					if (position == getPositionForSection(section)) {
						holder.sectionLayout.setVisibility(View.VISIBLE);
						if(item instanceof User) {
							holder.alphabetText.setText(mUser.getSortLetters());
						}else if (item instanceof GroupUser){
							holder.alphabetText.setText(mGroupUser.getSortLetters());
						}
					} else {
						holder.sectionLayout.setVisibility(View.GONE);
					}
				}
			}
			// A click listener is attached only in normal mode.
			if(clickListener != null) {
				view.setOnClickListener(clickListener);
			}
			return view;
		}else if (mode == MODE_SELECT) {
			// Select rows use the same layout but a holder that also caches the selection mark.
			ContactSelectViewHolder selectHolder = null;
			View v = null;
			if (convertView == null) {
				v = inflater.inflate(R.layout.contact_item, null);
				selectHolder = new ContactSelectViewHolder();
				selectHolder.nameText = (TextView)v.findViewById(R.id.contact_name_txt);
				selectHolder.alphabetText = (TextView)v.findViewById(R.id.alphabetic_txt);
				selectHolder.sectionLayout = (LinearLayout) v.findViewById(R.id.ll_alphabetic);
				selectHolder.remarkText = (TextView)v.findViewById(R.id.contact_remark_txt);
				selectHolder.headImage = (ImageView)v.findViewById(R.id.contact_head_img);
				selectHolder.securityImage = (ImageView)v.findViewById(R.id.security_img);
				selectHolder.selectImage = (ImageView)v.findViewById(R.id.is_select_img);
				v.setTag(selectHolder);
			}else {
				v = convertView;
				selectHolder = (ContactSelectViewHolder) v.getTag();
			}
			if(mGroupMemberLongClickListener != null) {
				v.setOnLongClickListener(mGroupMemberLongClickListener);
			}
			selectHolder.nameText.setTag(mUser);
			if(item instanceof User) {
				mUser = (User)item;
				// Unlike normal mode, the assistant account shows its nickname here.
				if (AkeyChatUtils.isAKeyAssistant(mUser.getJID())) {
					selectHolder.nameText.setText(mUser.getNickName());
				}else{
					if(null!=mUser.getDisplayName()){
						selectHolder.nameText.setText(mUser.getDisplayName());
					}else{
						selectHolder.nameText.setText(mUser.getName());
					}
				}
			}else if (item instanceof GroupUser) {
				mGroupUser = (GroupUser) item;
				mUser = mGroupUser.getUser();
				selectHolder.nameText.setText(mGroupUser.getDisplayName());
			}
			AvatarImageManager.getInstance().displayUserAvatar(mUser,selectHolder.headImage);
			if(null != mUser.getBindingID() && mUser.getBindingID().length()>0){
				int res = getBindingIconRes(mUser);
				if(res != 0){
					selectHolder.securityImage.setImageResource(res);
					selectHolder.securityImage.setVisibility(View.VISIBLE);
				}else {
					selectHolder.securityImage.setVisibility(View.GONE);
				}
			}else {
				selectHolder.securityImage.setVisibility(View.GONE);
			}
			String remarkStr = mUser.getDutyDepart();
			if(TextUtils.isEmpty(remarkStr)) {
				selectHolder.remarkText.setVisibility(View.GONE);
			}else {
				selectHolder.remarkText.setVisibility(View.VISIBLE);
				selectHolder.remarkText.setText(remarkStr);
			}
			selectHolder.selectImage.setVisibility(View.VISIBLE);
			// Forbidden takes precedence over selection; the image tag records which of the three
			// states was drawn.
			if(isForbidden(mUser)) {
				selectHolder.selectImage.setImageResource(R.drawable.ic_select_forbidden);
				selectHolder.selectImage.setTag("forbidden");
			}else {
				if (isItemSelected(item)) {
					selectHolder.selectImage.setTag("ic_select_selected");
					selectHolder.selectImage.setImageResource(R.drawable.is_u_g_selected);
				} else {
					selectHolder.selectImage.setTag("ic_select_unselect");
					selectHolder.selectImage.setImageResource(R.drawable.ic_select_unselect);
				}
			}
			// Select rows get no owner or manager headers. With the split on, those rows return -1
			// or -2, getPositionForSection matches neither, and their header stays hidden.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				selectHolder.sectionLayout.setVisibility(View.VISIBLE);
				if(item instanceof User) {
					selectHolder.alphabetText.setText(mUser.getSortLetters());
				}else if(item instanceof GroupUser){
					selectHolder.alphabetText.setText(mGroupUser.getSortLetters());
				}
			} else {
				selectHolder.sectionLayout.setVisibility(View.GONE);
			}
			return v;
		}
		// Reached only for a mode other than MODE_NORMAL or MODE_SELECT.
		return null;
	}

	private boolean isItemSelected(Object item) {
		return UserManager.getInstance().isUserSelected(item);
	}
	
	public void setSplitGroupOwnerAndManager(boolean split) {
		splitGroupOwnerAndManager = split;
	}

	public void setmGroupMemberLongClickListener(
			View.OnLongClickListener mGroupMemberLongClickListener) {
		this.mGroupMemberLongClickListener = mGroupMemberLongClickListener;
	}

	/**
	 * The position doubles as the ID, so IDs change when refreshList reorders rows.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the char code of the row's first sort letter, in the case it is stored. With the
	 * split on, owners give -2 and managers -1; any other object type gives 27. The sort letters
	 * must be non-empty or charAt(0) throws.
	 */
	public int getSectionForPosition(int position) {
		Object obj = items.get(position);
		if (obj instanceof User) {
			return ((User) obj).getSortLetters().charAt(0);
		}else if (obj instanceof GroupUser) {
			if(splitGroupOwnerAndManager) {
				GroupUser temp = (GroupUser) obj;
				if("group_owner".equals(temp.getGroupRole())) {
					return -2;
				}
				if("group_manager".equals(temp.getGroupRole())) {
					return -1;
				}
				return temp.getSortLetters().charAt(0);
			}else {
				return ((GroupUser) obj).getSortLetters().charAt(0);
			}
		}
		return 27;
	}
	
	/**
	 * Scans linearly for the first row whose upper-cased first sort letter equals the upper-cased
	 * section, so 'b' (98) and 'B' (66) share a section; returns -1 when no row matches. With the
	 * split on, owner and manager rows are skipped. getView calls it once per row, so drawing a
	 * row costs a pass over the list.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = null;
			Object obj = items.get(i);
			if (obj instanceof User) {
				sortStr = ((User) obj).getSortLetters();
			}else if(obj instanceof GroupUser){
				GroupUser temp = (GroupUser) obj;
				if(splitGroupOwnerAndManager) {
					if("group_owner".equals(temp.getGroupRole()) || "group_manager".equals(temp.getGroupRole())) {
						continue;
					}
				}
				sortStr = temp.getSortLetters();
			}
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == Character.toUpperCase(section)) {
				return i;
			}
		}
		return -1;
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}
	
	/**
	 * Matches names exactly and case-sensitively; a null list or null user is never forbidden.
	 */
	private boolean isForbidden(User user) {
		if(forbidden == null || user == null)
			return false;
		for(int i=0; i<forbidden.size(); i++) {
			if(user.getName().equals(forbidden.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Child views looked up once at inflation and reused through the row's tag.
	 */
	static class ContactViewHolder {
		TextView nameText;
		TextView alphabetText;
		LinearLayout sectionLayout;
		TextView remarkText;
		ImageView headImage;
		ImageView securityImage;
		ImageView dividerImage;
		TextView userCountText;
	}
	
	class ContactSelectViewHolder {
		TextView nameText;
		TextView alphabetText;
		LinearLayout sectionLayout;
		TextView remarkText;
		ImageView headImage;
		ImageView securityImage;
		ImageView selectImage;
	}
	
}
