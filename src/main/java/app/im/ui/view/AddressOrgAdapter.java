/*
 * Shows a department tree flattened into one RecyclerView list that mixes User rows, Department
 * rows and LoadStatusItem rows, with the view type picked from each item's runtime class.
 * Indentation comes from each node's level times indentPx, unless bit 1 of mode is set. Callers
 * expand a department with insertData right after its row and updateLoadStatus to put a load row
 * after its subtree, and collapse it with closeOrgNode. The counting helpers scan forward from an
 * index and rely on that order: a department's rows follow it directly until a sibling or
 * parent-level row. Every row gets the same click listener, and the bound item is read back from a
 * view tag.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Department;
import app.im.module.LoadStatusItem;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.util.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddressOrgAdapter extends RecyclerView.Adapter<AddressOrgAdapter.BaseOrgViewHolder> {

    /**
     * Log tag used by the warnings in insertData.
     */
    private String tag = "AddressOrgAdapter";

    /**
     * Flattened tree that all mutating methods change in place. It may be null for getItemCount
     * and insertData, but the lookup methods index it without a null check.
     */
    List<Object> items;

    /**
     * Chooses between the full display name and the name without org and group for user rows.
     */
    boolean showOrgName = true;

    /**
     * One indentation step per tree level: 23dp converted to pixels once, when the class loads.
     */
    public static final int indentPx = DensityUtils.dip2px(23);

    /**
     * Bit flags. When bit 1 is set, user and load-status rows are not indented; department rows
     * always are.
     */
    int mode = 0;

    private LayoutInflater inflater;

    private Context context;

    private View.OnClickListener clickListener;

    public AddressOrgAdapter(Context context, List<Object> items, boolean showOrgName) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.showOrgName = showOrgName;
    }

    /**
     * Bits are ORed in, so flags accumulate and cannot be cleared here. For example, setMode(1)
     * then setMode(2) leaves mode at 3.
     */
    public void setMode(int mode) {
        this.mode = this.mode | mode;
    }

    public void setOnClickListener(View.OnClickListener mClickListener) {
        this.clickListener = mClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        Object data = items.get(position);
        return data instanceof User ? 0 : data instanceof Department ? 1 : 2;
    }

    @Override
    public BaseOrgViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == 1) {
            View view = inflater.inflate(R.layout.select_org_item, parent, false);
            return new OrgViewHolder(view, type);
        } else if (type == 0) {
            View view = inflater.inflate(R.layout.contact_expand_item, parent, false);
            return new ContactViewHolder(view, type);
        } else {
            View view = inflater.inflate(R.layout.address_load_status, parent, false);
            return new LoadStatusViewHolder(view, type);
        }
    }

    @Override
    public void onBindViewHolder(BaseOrgViewHolder holder, int position) {
        Object obj = items.get(position);
        if (holder.viewType == 0) {
            final ContactViewHolder h = (ContactViewHolder) holder;
            User user = (User) obj;

            // Users whose name is a contact key get the friend marker appended to their name.
            boolean regex = UserManager.getInstance().contactersContainsKey(user.getName());
            String marker = regex ? context.getString(R.string.friend_flag) : StringUtils.getEmptyString();

            if (showOrgName) {
                h.nameText.setText(user.getDisplayName() + marker);
            } else {
                h.nameText.setText(user.getDisplayNameWithoutOrgAndGroup() + marker);
            }
            h.nameText.setTag(user);
            AvatarImageManager.getInstance().displayUserAvatar(user, h.avatarImage, h.nameText);
            h.securityImage.setVisibility(View.GONE);

            String dutyOrgDisplayName = user.getDutyOrgDisplayName(true);
            if (TextUtils.isEmpty(dutyOrgDisplayName)) {
                h.remarkText.setVisibility(View.GONE);
            } else {
                h.remarkText.setText(dutyOrgDisplayName);
                h.remarkText.setVisibility(View.VISIBLE);
            }

            // Concatenating the empty string turns the department id into the String key the
            // lookup expects.
            Department orgNode = OrganizationManager.getInstance().getOrganizationById(user.getmDepartment() + StringUtils.getEmptyString());
            int extraPadding = 0;
            // Users sit one step deeper than their department. A department at level 2 gives 3 *
            // indentPx. Users of an unknown department, or all users when mode bit 1 is set, get
            // no indent.
            if (orgNode != null && (mode & 1) == 0) {
                extraPadding = (orgNode.getLevel() + 1) * indentPx;
            }
            // Padding is set on every bind because holders are recycled and could keep another
            // row's indent.
            h.rootView.setPadding(extraPadding, 0, 0, 0);

            h.rootView.setOnClickListener(clickListener);
            h.groupNumberText.setVisibility(View.GONE);
        } else if (holder.viewType == 1) {
            OrgViewHolder t = (OrgViewHolder) holder;
            Department dp = (Department) obj;
            if (!TextUtils.isEmpty(dp.departmentName)) {
                t.nameText.setText(dp.departmentName);
            } else {
                t.nameText.setText(context.getString(R.string.org_un_set));
            }
            t.countText.setText(context.getString(R.string.number, dp.count));

            Drawable icon;
            if (dp.isExpanded()) {
                // On API 21 and later the themed overload is used with no theme; older versions
                // only have the one-argument form.
                if (Build.VERSION.SDK_INT >= 21) {
                    icon = context.getResources().getDrawable(R.drawable.arrow_down, null);
                } else {
                    icon = context.getResources().getDrawable(R.drawable.arrow_down);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    icon = context.getResources().getDrawable(R.drawable.arrow_right, null);
                } else {
                    icon = context.getResources().getDrawable(R.drawable.arrow_right);
                }
            }
            // setCompoundDrawables uses the drawable's own bounds, so without this line the arrow
            // would have zero size and not show.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            t.countText.setCompoundDrawables(null, null, icon, null);
            // A department indents by its own level, which puts its users (level + 1) exactly one
            // step below it.
            t.rootView.setPadding(dp.getLevel() * indentPx, 0, 0, 0);
            t.nameText.setTag(dp);
            t.rootView.setOnClickListener(clickListener);
        } else {
            final LoadStatusItem s = (LoadStatusItem) obj;
            LoadStatusViewHolder h = (LoadStatusViewHolder) holder;
            // Status 0 asks for a tap to load, 2 means complete, and any other value shows
            // loading.
            int status = s.getStatus();
            if (status == 0) {
                h.statusText.setText(R.string.load_after_click);
            } else if (status == 2) {
                h.statusText.setText(R.string.load_complete);
            } else {
                h.statusText.setText(R.string.loading);
            }

            // A level-0 load row gets no indent at all, not one step. Level 1 gets 2 * indentPx,
            // which matches a user of a level-1 department.
            if ((mode & 1) == 0) {
                if (s.getLevel() > 0) {
                    h.rootView.setPadding((s.getLevel() + 1) * indentPx, 0, 0, 0);
                } else {
                    h.rootView.setPadding(0, 0, 0, 0);
                }
            } else {
                h.rootView.setPadding(0, 0, 0, 0);
            }
            h.rootView.setOnClickListener(clickListener);
            h.statusText.setTag(s);
        }
    }

    @Override
    public int getItemCount() {
        // Null-safe, so an adapter built without a list shows nothing.
        return items == null ? 0 : items.size();
    }

    public void remove(int position) {
        // Out-of-range positions are silently ignored.
        if (position >= 0 && position < getItemCount()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Collapses a department. Its own row stays, and every row that belongs under it is removed:
     * child departments, its users, and the load row whose id equals orgId. The whole list is
     * scanned, not just the rows after the node. Each removed child department id is then
     * collapsed recursively, so grandchildren go too, and each call redraws the list.
     */
    public void closeOrgNode(String orgId) {
        if (items == null || orgId == null) return;
        ArrayList<String> needRemoveIds = null;
        // Removal goes through the iterator so the list can shrink while it is being walked.
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof Department) {
                Department orgNode = (Department) obj;
                if (orgNode.getmParentId().equals(orgId)) {
                    it.remove();
                    if (needRemoveIds == null) needRemoveIds = new ArrayList<>();
                    needRemoveIds.add(orgNode.getmId());
                }
            } else if (obj instanceof User) {
                User user = (User) obj;
                if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(orgId)) it.remove();
            } else if (obj instanceof LoadStatusItem) {
                LoadStatusItem status = (LoadStatusItem) obj;
                if (status.getId().equals(orgId)) it.remove();
            }
        }

        if (needRemoveIds != null) for (String id : needRemoveIds) {
            closeOrgNode(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Position may equal the current size, which appends. A list passed in while items is null
     * becomes the backing list itself.
     */
    public void insertData(List<Object> data, int position) {
        if (data == null || position < 0) {
            AppLogger.w(tag, "illegal p:" + position);
            return;
        }
        if (items == null) {
            items = data;
            notifyItemRangeInserted(position, data.size());
        } else {
            if (items.size() < position) {
                AppLogger.w(tag, "insert p is illegal:" + position + "," + items.size());
                return;
            }
            items.addAll(position, data);
            notifyItemRangeInserted(position, data.size());
        }
    }

    public void updateLoadStatus(LoadStatusItem statusItem, Department orgNode) {
        if (statusItem == null) return;
        String id = statusItem.getId();
        // indexOf uses equals. A load row already in the list only needs rebinding to show its new
        // status text.
        int index = items.indexOf(statusItem);
        if (index == -1) {
            // Id "0" is the root load row, which always goes at the very end.
            if ("0".equals(id)) {
                items.add(statusItem);
                notifyItemInserted(items.size() - 1);
            } else {
                // The row goes right after the department and all its descendant rows. For a
                // department at index 4 with 3 rows under it, it is inserted at 4 + 3 + 1 = 8.
                int i = getOrgPosition(orgNode);
                int count = getOrgNodeChildCount(i + 1, orgNode);
                i += count + 1;
                items.add(i, statusItem);
                notifyItemInserted(i);
            }

        } else {
            notifyItemChanged(index);
        }
    }

    /**
     * Counts how many consecutive rows from start belong to orgNode's subtree, nested levels
     * included. The scan stops at the end of the list, at a user of the parent department, at a
     * sibling department (same parent id), or at a load row of another node. For start 0 with a
     * null node it returns the whole list size. For example, a user of the node, then the node's
     * load row, then a sibling department gives 2.
     */
    public int getOrgNodeChildCount(int start, Department orgNode) {
        if (start == 0 && orgNode == null) return items.size();
        int count = 0;
        boolean stop = false;
        while (true) {
            if (start >= items.size()) break;
            Object obj = items.get(start);
            if (obj instanceof User) {
                User user = (User) obj;
                if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(orgNode.departmentId)) {
                    count++;
                } else if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(orgNode.parentDepartmentId)) {
                    break;
                }
            } else if (obj instanceof Department) {
                Department tmpNode = (Department) obj;
                if (tmpNode.getmParentId().equals(orgNode.departmentId)) {
                    count++;
                    // also count the rows shown under this child node
                    int childCount = getOrgNodeChildCount(start + 1, tmpNode);
                    count += childCount;
                    // The scan skips past the counted subtree so the loop's own step lands on the
                    // next row not yet seen.
                    start += childCount;
                } else if (tmpNode.getmParentId().equals(orgNode.getmParentId())) {// sibling reached, children end here
                    break;
                }
            } else if (obj instanceof LoadStatusItem) {
                LoadStatusItem s = (LoadStatusItem) obj;
                if (s.getId().equals(orgNode.getmId())) {
                    count++;
                } else {
                    // A load row for another node ends the subtree, and the loop breaks before
                    // advancing.
                    stop = true;
                }
            }
            if (stop) break;
            start++;
        }
        return count;
    }

    /**
     * Same scan as getOrgNodeChildCount but counts only direct members: users, child departments
     * and the node's own load row. Deeper rows match nothing and are stepped over rather than
     * counted, and a load row of another node does not stop the scan.
     */
    public int getOrgNodeDirectChildCount(int start, Department orgNode) {
        if (start == 0 && orgNode == null) return items.size();
        int count = 0;
        while (true) {
            if (start >= items.size()) break;
            Object obj = items.get(start);
            if (obj instanceof User) {
                User user = (User) obj;
                if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(orgNode.departmentId)) {
                    count++;
                } else if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(orgNode.parentDepartmentId)) {
                    break;
                }
            } else if (obj instanceof Department) {
                Department tmpNode = (Department) obj;
                if (tmpNode.getmParentId().equals(orgNode.departmentId)) {
                    count++;
                } else if (tmpNode.getmParentId().equals(orgNode.getmParentId())) {
                    break;
                }
            } else if (obj instanceof LoadStatusItem) {
                LoadStatusItem s = (LoadStatusItem) obj;
                if (s.getId().equals(orgNode.getmId())) {
                    count++;
                }
            }
            start++;
        }
        return count;
    }

    public Object getObject(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * get orgNode position
     *
     * @param orgNode orgNode
     * @return position,-1 will be return when not found.
     */
    public int getOrgPosition(Department orgNode) {
        // Tries equals first, then falls back to matching by getmId, so a different Department
        // instance for the same department is still found.
        int index = items.indexOf(orgNode);
        if (index != -1) return index;
        for (Object obj : items) {
            if (obj instanceof Department && ((Department) obj).getmId().equals(orgNode.getmId())) {
                return items.indexOf(obj);
            }
        }
        return -1;
    }

    /**
     * Keeps the type chosen at creation so binding can cast without looking at the item again.
     */
    public abstract static class BaseOrgViewHolder extends RecyclerView.ViewHolder {

        int viewType;

        public BaseOrgViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }

    }

    /**
     * The whole row takes the click listener, and statusText carries the LoadStatusItem tag for
     * it.
     */
    public static class LoadStatusViewHolder extends BaseOrgViewHolder {

        TextView statusText;

        View rootView;

        public LoadStatusViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            this.rootView = itemView;
            this.statusText = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Binding always hides securityImage and groupNumberText. nameText carries the User tag that
     * the shared click listener reads.
     */
    public static class ContactViewHolder extends BaseOrgViewHolder {
        TextView nameText;

        ImageView divideImage;

        TextView remarkText;

        ImageView avatarImage, securityImage;

        View rootView;

        TextView groupNumberText;

        public ContactViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            this.rootView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.contact_name_txt);
            this.divideImage = (ImageView) itemView.findViewById(R.id.alphabetic_divide_img);
            this.remarkText = (TextView) itemView.findViewById(R.id.contact_remark_txt);
            this.avatarImage = (ImageView) itemView.findViewById(R.id.contact_head_img);
            this.securityImage = (ImageView) itemView.findViewById(R.id.security_img);
            this.groupNumberText = (TextView) itemView.findViewById(R.id.group_user_number);
        }
    }

    /**
     * countText shows both the member count and the expand arrow, and nameText carries the
     * Department tag.
     */
    public static class OrgViewHolder extends BaseOrgViewHolder {
        TextView nameText;

        TextView countText;

        View rootView;

        public OrgViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            this.rootView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.name);
            this.countText = (TextView) itemView.findViewById(R.id.count);
        }
    }
}
