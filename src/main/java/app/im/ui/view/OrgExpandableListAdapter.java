/*
 * Adapts a flat list of mixed objects (User, Group, Department) to an ExpandableListView, and
 * viewMode decides how rows are built. Mode 3 renders an organization tree: Department rows get a
 * name, a member count, an expand arrow and left indentation by level, while User rows use the
 * contact row layout. Modes 0 and 1 treat every item as a Group. childrenMap maps a departmentId
 * to that department's child list, but getChildrenCount returns 0 in modes 0, 1 and 3. All rows
 * share the listener set through setOnClickListener, and the bound object is tagged on each row's
 * name view.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Department;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.util.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrgExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Used only as the log tag for the warnings below.
	 */
	private String TAG = "SecondLevelOrgAdapter";

	private LayoutInflater inflater;
	// 列表的内容 organization
	List<Object> items;
	// member
	private ConcurrentHashMap<String, Object> childrenMap;

	/**
	 * Modes 0, 1 and 3 are rendered by getGroupView; any other value makes it log a warning and
	 * bind nothing.
	 */
	int viewMode;
	/**
	 * Chooses between getDisplayName and getDisplayNameWithoutOrgAndGroup for user rows.
	 */
	boolean showFullName;

	private View.OnClickListener clickListener;
	private Context context;

	public void setOnClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public OrgExpandableListAdapter(Context context, List<Object> items, int viewMode,
			ConcurrentHashMap<String, Object> children, boolean showFullName) {
		this.items = items;
		this.viewMode = viewMode;
		this.childrenMap = children;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.showFullName = showFullName;

	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {

		// Type 1 is returned only for a Department whose childrenMap entry is an ArrayList; a
		// missing entry, a User or a Group gives 0, and any other object gets the base class's
		// type.
		Object obj = items.get(groupPosition);
		if (obj instanceof User) {
			return 0;
		} else if (obj instanceof Group){
            return 0;
		}else if (obj instanceof Department) {
			Department dept = (Department) obj;

			Object child = childrenMap.get(dept.departmentId);

			if (child instanceof ArrayList) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return super.getChildType(groupPosition, childPosition);
		}
	}

	@Override
	public int getChildTypeCount() {
		// Must cover every value getChildType returns, which is 0 and 1.
		return 2;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		// Precondition: the item at groupPosition is a Department and its map entry is an
		// ArrayList, otherwise the casts throw ClassCastException.
		Department dept = (Department) items.get(groupPosition);

		Object child = childrenMap.get(dept.departmentId);

		if (child != null) {
			return ((ArrayList) child).get(childPosition);
		} else {
			AppLogger.w(TAG, "error state,pls check it");
			// With no map entry this returns a boxed Integer 0, not null.
			return 0;
		} 
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		    return null;		
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// These three modes never show children, so the map lookup below runs only in other modes.
		if (viewMode == 1 || viewMode == 0 || viewMode == 3) {
			return 0;
		}
		Object obj = items.get(groupPosition);
		if (obj instanceof User) {
			return 0;
		} else {
			// In other modes, every non-User item is expected to be a Department, and its child
			// count is the size of its mapped list.
			Department dept = (Department) obj;

			Object child = childrenMap.get(dept.departmentId);
			if (child != null) {
				return ((ArrayList) child).size();
			} else {
				AppLogger.w(TAG, "error data,in child count,pls check it");
				return 0;
			}

		}
	}

	@Override
	public TitledList getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public static class GroupViewHolder {
		TextView nameTxt;
		TextView remarkTxt;
		ImageView headImg;
		ImageView securityImg;
		TextView memberCountTxt;
		Group group;
	}

	public static class OrgViewHolder {
		TextView titleTxt;
		TextView countTxt;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// User rows are type 1 and everything else type 0; the list view hands back only
		// convertViews of the same type, which the tag casts in getGroupView rely on.
		return items.get(groupPosition) instanceof User ? 1 : 0;
	}

	@Override
	public int getGroupTypeCount() {
		// Must match the two values getGroupType returns.
		return 2;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		OrgViewHolder holder_org = null;
		ContactExpandableListAdapter.ContactViewHolder holder_contact = null;
		View view = convertView;
		// Mode 3: a User row and a Department row use different layouts and different holders.
		if (viewMode == 3) { // organization tree with users

			Object obj = items.get(groupPosition);
			if (convertView == null) {

				if (!(obj instanceof User)) {
					view = inflater.inflate(R.layout.select_org_item, null);
					holder_org = new OrgViewHolder();

					holder_org.titleTxt = (TextView) view.findViewById(R.id.name);
					holder_org.countTxt = (TextView) view.findViewById(R.id.count);
					view.setTag(holder_org);
				} else {
					view = inflater.inflate(R.layout.contact_expand_item, null);
					holder_contact = new ContactExpandableListAdapter.ContactViewHolder();
					holder_contact.nameTxt = (TextView) view.findViewById(R.id.contact_name_txt);
					holder_contact.alphabeticDivideImg = (ImageView) view.findViewById(R.id.alphabetic_divide_img);
					holder_contact.remarkTxt = (TextView) view.findViewById(R.id.contact_remark_txt);
					holder_contact.headImg = (ImageView) view.findViewById(R.id.contact_head_img);
					holder_contact.securityImg = (ImageView) view.findViewById(R.id.security_img);
					holder_contact.memberCountTxt = (TextView) view.findViewById(R.id.group_user_number);
					view.setTag(holder_contact);
				}

			} else {
				// Safe to cast by the item's class because the convertView was recycled from a row
				// of the same group type.
				if (!(obj instanceof User)) {
					holder_org = (OrgViewHolder) view.getTag();
				} else {
					holder_contact = (ContactExpandableListAdapter.ContactViewHolder) view.getTag();
				}
			}
			if (obj instanceof User) {
				User user = (User) obj;

				// A user found in the contacts gets the friend flag string appended to the name;
				// any other user gets an empty suffix.
				boolean isContacter = UserManager.getInstance().contactersContainsKey(user.getName());
				String friendFlag = StringUtils.getEmptyString();
				if (isContacter) {
					friendFlag = context.getString(R.string.friend_flag);
				}
				if (showFullName) {
					holder_contact.nameTxt.setText(user.getDisplayName() + friendFlag);
				} else {
					holder_contact.nameTxt.setText(user.getDisplayNameWithoutOrgAndGroup() + friendFlag);
				}
				holder_contact.nameTxt.setTag(user);

				AvatarImageManager.getInstance().displayUserAvatar(user, holder_contact.headImg, holder_contact.nameTxt);

				// 显示是否是安全用户
				holder_contact.securityImg.setVisibility(View.GONE);

				// A null or whitespace-only mGroup hides the remark line, and any other value is
				// shown as the remark.
				if (user.getmGroup() == null || user.getmGroup().trim().length() == 0) {
					holder_contact.remarkTxt.setVisibility(View.GONE);
				} else {
					holder_contact.remarkTxt.setText(user.getmGroup());
					holder_contact.remarkTxt.setVisibility(View.VISIBLE);
				}
				view.setOnClickListener(clickListener);
				holder_contact.memberCountTxt.setVisibility(View.GONE);
			} else {
				Department dept = (Department) obj;
				if (!TextUtils.isEmpty(dept.departmentName)) {
					holder_org.titleTxt.setText(dept.departmentName);
				} else {
					holder_org.titleTxt.setText(context.getString(R.string.org_un_set));
				}

				// The count is the Department's own count field, not the size of its child list.
				holder_org.countTxt.setText(String.valueOf(dept.count));

				Drawable drawable;

				// The arrow follows the Department's own isExpanded state, not the isExpanded
				// argument of this method.
				if (dept.isExpanded()) {
					// getDrawable(int, Theme) exists only from API 21; older versions use the
					// one-argument form.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						drawable = context.getResources().getDrawable(R.drawable.arrow_down, null);
					} else {
						drawable = context.getResources().getDrawable(R.drawable.arrow_down);
					}
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						drawable = context.getResources().getDrawable(R.drawable.arrow_right, null);
					} else {
						drawable = context.getResources().getDrawable(R.drawable.arrow_right);
					}
				}
				// setCompoundDrawables draws with the drawable's current bounds, so they must be
				// set first or the arrow has no size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder_org.countTxt.setCompoundDrawables(null, null, drawable, null);
				// Indents by tree depth: if DensityUtils.dip2px returns 54 for 27, a level-2
				// department gets 108 px of left padding and level 0 gets none.
				view.setPadding(dept.getLevel() * DensityUtils.dip2px(27.0F), 0, 0, 0);
				// The listener reads the Department back from this tag.
				holder_org.titleTxt.setTag(dept);
				view.setOnClickListener(clickListener);
			}
		} else if (viewMode == 0 || viewMode == 1) {
			// Modes 0 and 1 expect every item to be a Group, so any other type throws here.
			Group group = (Group) items.get(groupPosition);
			GroupViewHolder holder_group;
			if (convertView == null) {
				view = inflater.inflate(R.layout.contact_expand_item, null);
				holder_group = new GroupViewHolder();
				view.setTag(holder_group);
				holder_group.nameTxt = (TextView) view.findViewById(R.id.contact_name_txt);
				holder_group.remarkTxt = (TextView) view.findViewById(R.id.contact_remark_txt);
				holder_group.headImg = (ImageView) view.findViewById(R.id.contact_head_img);
				holder_group.securityImg = (ImageView) view.findViewById(R.id.security_img);
				holder_group.memberCountTxt = (TextView) view.findViewById(R.id.group_user_number);
			} else {
				holder_group = (GroupViewHolder) view.getTag();
			}
			holder_group.nameTxt.setText(group.getNickName());
			if (group.isSecurity()) {
				holder_group.securityImg.setImageResource(R.drawable.ic_hollow_s_shield);
				holder_group.securityImg.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space, so names line up whether or not the group is
				// secure.
				holder_group.securityImg.setVisibility(View.INVISIBLE);
			}
			holder_group.nameTxt.setTag(group);
			
			holder_group.remarkTxt.setVisibility(View.GONE);
			// When the group hides its members, the count is hidden; otherwise it shows the real
			// count followed by the x_p string.
			if(GroupManager.getInstance().isLimitedByMemberHideProperty(group.getSimpleName())){
				holder_group.memberCountTxt.setVisibility(View.GONE);
			}else{
				holder_group.memberCountTxt.setText(group.getRealGroupMemberCount() + context.getString(R.string.x_p));
				holder_group.memberCountTxt.setVisibility(View.VISIBLE);
			}
			view.setOnClickListener(clickListener);
			// Stored so that notifyGroupAvatarChanged can match a visible row to a group by name.
			holder_group.group = group;

			AvatarImageManager.getInstance().displayGroupAvatar(group, holder_group.headImg);
		} else {
			AppLogger.w(TAG, "should not be here");
		}
		return view;
	}
	
	/**
	 * Refreshes only rows currently attached to mList and built with a GroupViewHolder, comparing
	 * group names. It stops at the first match, and a null group or name only logs a warning.
	 */
	public void notifyGroupAvatarChanged(Group g,FullHeightExpandableListView mList) {
		if (g == null||g.getName()==null) {
			AppLogger.w(TAG, "g is null or name is null:"+g);
			return;
		}
		int count = mList.getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = mList.getChildAt(i);
			Object obj=childView.getTag();
			if (obj instanceof GroupViewHolder) {
				GroupViewHolder holder=(GroupViewHolder) obj;
				if (holder.group.getName().equals(g.getName())) {
					AvatarImageManager.getInstance().displayGroupAvatar(g, holder.headImg);
					return;
				}
			}
		}
     }

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void setOnLongClickListener(View.OnLongClickListener c) {
		// do nothing
	}

}
