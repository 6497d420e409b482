/*
 * Shows contacts as a fixed outer expandable list in which each section has exactly one child, and
 * that child is a whole nested list: section 0 holds joined groups, section 1 owned groups, and
 * any later section the organization tree. Each nested list is built on first request and cached
 * in a field, so getChildView hands back the same view every time and ignores convertView. setData
 * must run before any nested list is built, because building reads groups.get(0) and
 * groups.get(1). The click and long-click listeners are captured when a nested list is built, so
 * set them first. notifyDataSetChanged refreshes every nested list that exists;
 * notifyDataChangedByChild refreshes only the one picked by its groupID.
 */
package app.im.ui.view;

import app.R;
import app.im.module.ContactEntry;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.UserInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 联系人adapter
 */
public class ContactGroupAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holder of whichever section header was bound last; getGroupView overwrites it on each call.
     */
    GroupViewHolder groupHolder = null;
    /**
     * Read by position: entry 0 feeds the joined-group list, entry 1 the owned-group list, and
     * every entry's title labels its section header.
     */
    private List<TitledList> groups;
    /**
     * Each of these three fields stays null until its generate method first succeeds.
     */
    private FullHeightExpandableListView joinedGroupListView;
    private FullHeightExpandableListView ownedGroupListView;
    private ListView orgListView;
    private View.OnLongClickListener longClickListener;


    /**
     * Only the reference is replaced and nothing is notified; nested lists that already exist were
     * built from the previous entries and are not rebuilt here.
     */
    public void setData(List<TitledList> ls) {
        groups = ls;
    }

    public ContactGroupAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 生成加入的群列表视图
     *
     * @return joinedGroupListView
     */
    public View generateJoinedGroupExpandListView() {
        // Later calls return the cached list, so the same view object is reused each time the
        // section is rebound.
        if (joinedGroupListView == null) {
            FullHeightExpandableListView list = new FullHeightExpandableListView(context);

            // A transparent 1-pixel divider spaces the rows without drawing a visible line.
            list.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            list.setDividerHeight(1);
            // The current clickListener is handed over at this point, so a listener set after the
            // first build never reaches this list.
            OrgExpandableListAdapter adapter = new OrgExpandableListAdapter(context, groups.get(0).items, 0, null, true);
            adapter.setOnClickListener(clickListener);

            list.setAdapter(adapter);
            list.setGroupIndicator(null);
            joinedGroupListView = list;
        }
        return joinedGroupListView;
    }


    /**
     * 生成管理的群列表视图
     *
     * @return ownedGroupListView
     */
    public View generateOwnedGroupExpandListView() {
        if (ownedGroupListView == null) {
            FullHeightExpandableListView list = new FullHeightExpandableListView(context);
            list.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            list.setDividerHeight(1);
            // Same as the joined-group list, but fed from section 1 and given index 1.
            OrgExpandableListAdapter adapter = new OrgExpandableListAdapter(context, groups.get(1).items, 1, null, true);
            adapter.setOnClickListener(clickListener);

            list.setAdapter(adapter);
            list.setGroupIndicator(null);
            ownedGroupListView = list;
        }
        return ownedGroupListView;
    }

    /**
     * 生成组织机构列表视图
     *
     * @return orgListView
     */
    public View generateOrgExpandListView() {
        if (orgListView == null) {
            MaxHeightListView list = new MaxHeightListView(context);
            list.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            // Stays null if building the adapter throws.
            ContactListAdapter adapter = null;
            try {
                // If loading the org list throws IllegalAccessException, the list is not cached,
                // so the next call builds it again.
                adapter = new ContactListAdapter<>(list, context, UserManager.getInstance().getAllOrgList(), 0);
                // Only nodes whose extra is a User open UserInfoActivity, with the user's JID
                // passed under "aim_user"; a tap on any other node does nothing here.
                adapter.setOnTreeNodeClickListener((node, position) -> {
                    if (node.extra instanceof User) {
                        User u = (User) node.extra;
                        Intent intent = new Intent();
                        intent.putExtra("aim_user", u.getJID());
                        intent.setClass(context, UserInfoActivity.class);
                        context.startActivity(intent);
                    }
                });
                // Captured now, so setOnLongClickListener has to be called before the org list is
                // first built.
                adapter.setOnItemLongClickListener(this.longClickListener);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            list.setAdapter(adapter);
            if (adapter == null) {
                return list;
            }
            orgListView = list;
        }
        return orgListView;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    private View.OnClickListener clickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (this.joinedGroupListView != null) {
            BaseExpandableListAdapter joinedGroupAdapter = ((BaseExpandableListAdapter) this.joinedGroupListView.getExpandableListAdapter());
            if (joinedGroupAdapter != null) {
                joinedGroupAdapter.notifyDataSetChanged();
            }
        }

        if (this.ownedGroupListView != null) {
            BaseExpandableListAdapter ownedGroupAdapter = ((BaseExpandableListAdapter) this.ownedGroupListView.getExpandableListAdapter());
            if (ownedGroupAdapter != null) {
                ownedGroupAdapter.notifyDataSetChanged();
            }
        }

        if (this.orgListView != null) {
            ContactListAdapter contactListAdapter = ((ContactListAdapter) orgListView.getAdapter());
            if (contactListAdapter != null)
                contactListAdapter.refreshData(UserManager.getInstance().getAllOrgList());
        }
    }


    /**
     * groupID 0 or 1 refreshes the joined or owned group list, and children is ignored for those;
     * 2 replaces the org list's data with children; any other value does nothing.
     */
    public void notifyDataChangedByChild(int groupID, List<ContactEntry> children) {
        if (this.joinedGroupListView != null && groupID == 0) {
            BaseExpandableListAdapter joinedGroupAdapter = ((BaseExpandableListAdapter) this.joinedGroupListView.getExpandableListAdapter());
            if (joinedGroupAdapter != null) {
                joinedGroupAdapter.notifyDataSetChanged();
            }
        }

        if (this.ownedGroupListView != null && groupID == 1) {
            BaseExpandableListAdapter ownedGroupAdapter = ((BaseExpandableListAdapter) this.ownedGroupListView.getExpandableListAdapter());
            if (ownedGroupAdapter != null) {
                ownedGroupAdapter.notifyDataSetChanged();
            }
        }

        if (this.orgListView != null && groupID == 2) {
            ContactListAdapter contactListAdapter = ((ContactListAdapter) orgListView.getAdapter());
            if (contactListAdapter != null)
                contactListAdapter.refreshData(children);
        }
    }


    /**
     * 群头像改变时通知adapter
     */
    public void notifyGroupAvatarChanged(Group g) {
        if (this.joinedGroupListView != null) {
            ExpandableListAdapter adapter = joinedGroupListView.getExpandableListAdapter();
            if (adapter != null && adapter instanceof OrgExpandableListAdapter) {
                ((OrgExpandableListAdapter) adapter).notifyGroupAvatarChanged(g, joinedGroupListView);
            }
        }
        if (this.ownedGroupListView != null) {
            ExpandableListAdapter adapter = ownedGroupListView.getExpandableListAdapter();
            if (adapter != null && adapter instanceof OrgExpandableListAdapter) {
                ((OrgExpandableListAdapter) adapter).notifyGroupAvatarChanged(g, ownedGroupListView);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is a generated view rather than a data item, so its position serves as both
        // the child object and its id.
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getGroupTypeCount() {
        return groups.size();
    }

    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Positions 0 and 1 map to the group lists; 2 and above all map to the one cached org
        // list.
        if (groupPosition == 0) {
            return generateJoinedGroupExpandListView();
        } else if (groupPosition == 1) {
            return generateOwnedGroupExpandListView();
        } else {
            return generateOrgExpandListView();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each section's only child is its nested list view.
        return 1;
    }

    @Override
    public TitledList getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TitledList group = getGroup(groupPosition);
        if (convertView == null) {
            groupHolder = new GroupViewHolder();
            // The row is inflated once, and the looked-up views are kept in the tag so recycled
            // rows skip findViewById.
            convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
            groupHolder.indicatorImage = (ImageView) convertView.findViewById(R.id.indicator);
            groupHolder.titleText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        groupHolder.titleText.setText(group.title);
        // An expanded section shows the expand-more icon; a collapsed one shows the right chevron.
        if (isExpanded) {
            groupHolder.indicatorImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            groupHolder.indicatorImage.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and what each position shows is fixed (0 joined, 1 owned, the rest
        // the org tree), so they stay stable.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class ChildViewHolder {
        TextView nameText;
        ImageView avatarImage;
        TextView descText;
        ImageView badgeImage;
        ImageView arrowImage;
        TextView countText;


    }

    public static class GroupViewHolder {
        ImageView indicatorImage;
        TextView titleText;

    }
}
