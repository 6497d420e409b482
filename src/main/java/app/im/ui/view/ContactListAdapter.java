/*
 * Renders a tree list with two row kinds. A node whose extra is set is drawn as a user, with name,
 * avatar, binding marker and duty/org line. Any other node is drawn as an org, with its name, an
 * optional child count and an optional icon. Each branch reuses convertView only when its tag
 * holds that branch's holder type, and inflates a fresh row otherwise. ListView long-clicks are
 * forwarded to a plain View.OnLongClickListener with the row view.
 */
package app.im.ui.view;

import app.R;
import app.im.module.TreeNode;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ContactListAdapter<T> extends TreeAdapter<T> {
    private View.OnLongClickListener longClickListener;
    private Context context;
    private ListView listView;

    public ContactListAdapter(ListView listView, Context context, List<T> dataSource, int listImgWidth) throws IllegalArgumentException, IllegalAccessException {
        super(listView, context, dataSource, listImgWidth);
        this.context = context;
        this.listView = listView;
    }

    /**
     * 根据节点的类型设置不同的CONVERTVIEW
     */
    @Override
    public View getConvertView(TreeNode node, int position, View convertView, ViewGroup parent) {
        if (node.extra != null) {
            ContactAdapter.ContactViewHolder viewHolder;
            // The tag check keeps an org row's view from being reused as a user row.
            if (convertView != null && convertView.getTag() instanceof ContactAdapter.ContactViewHolder) {
                viewHolder = (ContactAdapter.ContactViewHolder) convertView.getTag();
            } else {
                viewHolder = new ContactAdapter.ContactViewHolder();
                convertView = inflater.inflate(R.layout.contact_expand_item, null);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.contact_name_txt);
                viewHolder.dividerImage = (ImageView) convertView.findViewById(R.id.alphabetic_divide_img);
                viewHolder.remarkText = (TextView) convertView.findViewById(R.id.contact_remark_txt);
                viewHolder.headImage = (ImageView) convertView.findViewById(R.id.contact_head_img);
                viewHolder.securityImage = (ImageView) convertView.findViewById(R.id.security_img);
                viewHolder.userCountText = (TextView) convertView.findViewById(R.id.group_user_number);
                convertView.setTag(viewHolder);
            }

            // A non-null extra must be a User, or this cast throws ClassCastException.
            User u = (User) node.extra;
            String displayName = u.getDisplayNameWithoutOrgAndGroup();

            // Falls back to getName only on null; an empty display name is still shown as is.
            if (displayName != null) {
                viewHolder.nameText.setText(displayName);
            } else
                viewHolder.nameText.setText(u.getName());

            viewHolder.nameText.setTag(u);
            AvatarImageManager.getInstance().displayUserAvatar(u, viewHolder.headImage, viewHolder.nameText);

            // INVISIBLE rather than GONE keeps the marker's space, so names line up whether or not
            // it shows.
            if (u.getBindingID() != null && u.getBindingID().length() > 0) {
                viewHolder.securityImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.securityImage.setVisibility(View.INVISIBLE);
            }
            String workingName = u.getDutyOrgDisplayName(true);
            // With no duty/org name the remark line collapses entirely.
            if (TextUtils.isEmpty(workingName)) {
                viewHolder.remarkText.setVisibility(View.GONE);
            } else {
                viewHolder.remarkText.setText(workingName);
                viewHolder.remarkText.setVisibility(View.VISIBLE);
            }
        } else {
            OrgViewHolder viewHolder;
            if (convertView != null && convertView.getTag() instanceof OrgViewHolder) {
                viewHolder = (OrgViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.select_org_item, parent, false);
                viewHolder = new OrgViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.count = (TextView) convertView.findViewById(R.id.count);
                convertView.setTag(viewHolder);
            }
            UserManager um = UserManager.getInstance();
            // Only nodes known to UserManager as orgs get the name and getAllChildCount formatted
            // through the bracket string resource. Other nodes show the bare name.
            if (um.getOrgNode(node.getId()) != null)
                viewHolder.name.setText(context.getString(R.string.str_left_bracket_number_right_bracket, node.getName(), Long.valueOf(node.getAllChildCount())));
            else
                viewHolder.name.setText(node.getName());

            if (node.getIcon() != -1) {
                Drawable drawable;
                // From Lollipop the theme-aware overload is used; older levels have only the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getResources().getDrawable(node.getIcon(), null);
                } else {
                    drawable = context.getResources().getDrawable(node.getIcon());
                }
                // setCompoundDrawables does not size the drawable, so bounds are set from its
                // minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                viewHolder.count.setCompoundDrawables(null, null, drawable, null);
            } else {
                // An icon of -1 means none. It is cleared because a recycled row may still show
                // the last node's icon.
                viewHolder.count.setCompoundDrawables(null, null, null, null);
            }
        }
        return convertView;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener l) {
        this.longClickListener = l;
        // Replaces any earlier item long-click listener on the ListView. Returning true consumes
        // the event, so no item click follows.
        listView.setOnItemLongClickListener((parentView, v, pos, id) -> {
            longClickListener.onLongClick(v);
            return true;
        });
    }

    /**
     * 部门和人员两种布局
     */
    @Override
    public int getViewTypeCount() {
        // One type for user rows and one for org rows, matching the two holder classes.
        return 2;
    }

    public static class OrgViewHolder {
        TextView name;
        TextView count;
    }
}
