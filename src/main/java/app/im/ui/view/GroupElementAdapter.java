/*
 * Fills a list-style widget with group member avatars and names from a mixed list of GroupUser
 * objects and fixed string ids. The id "invite_member" draws the invite-member image with no name.
 * The signed-in user's own entry is labelled with the me string instead of its display name. Each
 * avatar view stores its item in the tag keyed by the hash of "aim_user" and gets the shared click
 * listener, plus the long-click listener for members.
 */
package app.im.ui.view;

import app.AppContext;
import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GroupElementAdapter extends BaseAdapter {

    /**
     * Held by reference; refreshList swaps in the caller's list.
     */
    private ArrayList<Object> items;
    // 用于处理点击事件 String代表固定ItemId
    public View.OnClickListener clickListener;
    // 用于处理长按事件，String代表固定的ItemId
    public View.OnLongClickListener longClickListener;
    private String logTag = "GroupElementAdapter";

    public GroupElementAdapter(ArrayList<Object> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * items ends as the argument even when that is null, and getCount and getItem then treat null
     * as an empty list.
     */
    public void refreshList(ArrayList<Object> objectArrayList) {
        if (objectArrayList == null) {
            this.items = new ArrayList<Object>();
        }
        this.items = objectArrayList;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // A null entry gets no binding and its convertView is returned as passed in.
        if (item == null) {
            AppLogger.w(logTag, "item is null return");
            return convertView;
        }

        GroupElementViewHolder holder;
        if (convertView == null) {
            // Inflated with the application context from AppContext rather than the parent's
            // context.
            convertView = LayoutInflater.from(AppContext.get()).inflate(R.layout.circle_avatar_layout, parent, false);
            holder = new GroupElementViewHolder();
            holder.avatarView = convertView.findViewById(R.id.group_element_avatar_img);
            holder.nicknameText = convertView.findViewById(R.id.group_element_nickname);
            convertView.setTag(holder);
        } else {
            holder = (GroupElementViewHolder) convertView.getTag();
        }

        if (item instanceof GroupUser) {
            GroupUser groupUser = (GroupUser) item;
            User user = groupUser.getUser();
            // A member without a User returns the view with the holder in place but no avatar,
            // name, tag or listeners bound.
            if (user == null) {
                AppLogger.w(logTag, "some err happened,user is null");
                return convertView;
            }
            AvatarImageManager.getInstance().displayUserAvatar(user, holder.avatarView);
            // Compares JIDs to spot the signed-in user, whose row shows the me string rather than
            // a display name.
            if (UserManager.getInstance().getUserMe().getJID().equals(user.getJID())) {
                holder.nicknameText.setText(StringUtils2.getStrByResId(R.string.me));
            } else {
                String showName = groupUser.getDisplayName();
                holder.nicknameText.setText(showName);
            }
            // The tag key is "aim_user".hashCode(); code reading the tag must use the same key to
            // get the GroupUser or id back.
            holder.avatarView.setTag("aim_user".hashCode(), groupUser);
            // Long-press is attached only for members, never for the invite entry.
            if (longClickListener != null) {
                holder.avatarView.setOnLongClickListener(longClickListener);
            }
        } else if (item instanceof String) {
            String id = (String) item;
            if ("invite_member".equals(id)) {
                // 显示固定的邀请用户的标记位
                AvatarImageManager.getInstance().loadImageFromResource(holder.avatarView, R.drawable.invite_group_member);
                holder.nicknameText.setText(null);
                holder.avatarView.setTag("aim_user".hashCode(), id);
                convertView.setTag(holder);
            }
        }
        // The click listener goes on both member and invite entries, and only when it is not null.
        if (clickListener != null) {
            holder.avatarView.setOnClickListener(clickListener);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;

    }

    /**
     * Keeps one row's avatar and name views for reuse across getView calls.
     */
    private class GroupElementViewHolder {
        private ImageView avatarView;
        private TextView nicknameText;
    }
}
