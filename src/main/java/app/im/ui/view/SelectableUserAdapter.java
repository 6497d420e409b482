/*
 * Shows a list of users as selectable rows, each with a display name, an avatar and a selected or
 * unselected icon. Selection lives in a boolean array indexed by row position. The adapter writes
 * to the caller's own array, so the caller sees every toggle. Each row carries its position as a
 * tag, which a click listener can pass to handleItemClick to flip that row's flag and redraw it.
 * getSelectedNameList and getSelectedCount read the same array.
 */
package app.im.ui.view;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectableUserAdapter extends RecyclerView.Adapter {
    /**
     * Entries are used as user names, both for the user-info lookup and for loading the avatar.
     */
    private List<String> userIds;
    /**
     * One flag per position, parallel to userIds.
     */
    private boolean[] selectedFlags;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private Context context;

    public SelectableUserAdapter(Context context, ArrayList<String> list, boolean[] selectedFlags) {
        this.context = context;
        // The list and the array are stored as references, not copies.
        this.userIds = list;
        this.selectedFlags = selectedFlags;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // getItemCount equals the list size, so every bound position gets type 1.
        // onCreateViewHolder inflates the same layout for either type.
        if (position < userIds.size()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(inflater.inflate(R.layout.simple_user_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder vh = (UserViewHolder) holder;
        String username = userIds.get(position);

        // When no user info is found, the text is set to empty so a recycled row does not keep the
        // previous user's name.
        User entity = UserManager.getInstance().getUserInfoByName(username);
        if (entity != null) {
            vh.nickText.setText(entity.getDisplayName());
        } else {
            vh.nickText.setText("");
        }

        AvatarImageManager.getInstance().displayUserAvatar(username, vh.avatarView);


        // Both branches set an icon because a recycled holder may still show the last row's state.
        if (isSelected(position)) {
            vh.selectIcon.setImageResource(R.drawable.ic_select_selected);
        } else {
            vh.selectIcon.setImageResource(R.drawable.ic_select_unselect);
        }

        vh.selectIcon.setVisibility(View.VISIBLE);
        // The tag is the position at bind time, so one shared listener can tell which row was
        // tapped.
        vh.rootView.setTag(position);
        vh.rootView.setOnClickListener(clickListener);
    }

    /**
     * Returns false when there is no array or the position is past its end. For example, an array
     * of length 3 gives false for position 5.
     */
    public boolean isSelected(int pos) {
        if (selectedFlags == null) {
            return false;
        }

        if (selectedFlags.length <= pos) {
            return false;
        }

        return selectedFlags[pos];
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void handleItemClick(int position) {
        // 当前登录用户的选中状态不可切换
        if (userIds != null && userIds.size() > position && userIds.get(position).equals(AppConfigManager.getInstance().getUsername())) {
            return;
        }

        if (selectedFlags != null && selectedFlags.length > position) {
            // The flag flips in place, for example false becomes true. notifyItemChanged then
            // rebinds only this row, and onBindViewHolder swaps the icon.
            selectedFlags[position] = !selectedFlags[position];
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return userIds == null ? 0 : userIds.size();
    }

    /**
     * Names are collected in position order. A null array gives an empty list.
     */
    public ArrayList<String> getSelectedNameList() {
        ArrayList<String> list = new ArrayList<>();
        if (selectedFlags == null) {
            return list;
        }
        int len = selectedFlags.length;
        for (int i = 0; i < len; i++) {
            if (selectedFlags[i]) {
                list.add(userIds.get(i));
            }
        }
        return list;
    }

    public int getSelectedCount() {
        int count = 0;
        int len = selectedFlags.length;
        for (int i = 0; i < len; i++) {
            if (selectedFlags[i]) {
                count++;
            }
        }
        return count;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nickText;
        ImageView selectIcon;
        ImageView avatarView;

        /**
         * The whole inflated item view, which receives the position tag and the click listener.
         */
        View rootView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nickText = (TextView) itemView.findViewById(R.id.tv_nick);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);

            rootView = itemView;
        }
    }
}
