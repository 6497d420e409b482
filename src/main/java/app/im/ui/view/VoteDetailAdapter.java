/*
 * Lists a vote's users followed by its feedback entries in a single RecyclerView. getItemViewType
 * splits positions at the user count. Earlier positions bind a user row with avatar and nickname.
 * Later positions bind a feedback row, indexed from the end of the user list. Only the first
 * feedback row shows the hint view, so the feedback section gets a single heading.
 */
package app.im.ui.view;

import app.R;
import app.im.module.GroupUser;
import app.im.sdk.manager.AvatarImageManager;
import app.chat.utils.DensityUtils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;

public class VoteDetailAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GroupUser> users;
    private List<VoteFeedbackItem> feedbacks;
    private LayoutInflater inflater;
    /**
     * Shared by every user row and read at bind time, so it must be set before rows are bound; the
     * row's tag holds its GroupUser.
     */
    private View.OnClickListener clickListener;

    public VoteDetailAdapter(Context context, ArrayList<GroupUser> users,
                             ArrayList<VoteFeedbackItem> feedbacks) {
        this.context = context;
        this.users = users;
        this.feedbacks = feedbacks;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a user row and type 2 a feedback row. With 3 users, positions 0 to 2 are type
        // 1 and position 3 onward is type 2.
        return position < users.size() ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new UserViewHolder(inflater.inflate(R.layout.simple_user_item, parent, false));
        } else {
            return new FeedbackViewHolder(inflater.inflate(R.layout.vote_op_detail_feedback_item,
                    parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            GroupUser user = users.get(position);
            userViewHolder.nickView.setText(user.getDisplayName());
            AvatarImageManager.getInstance().displayUserAvatar(user.getName(), userViewHolder
                    .avatarView);
            userViewHolder.itemView.setTag(user);
            userViewHolder.itemView.setOnClickListener(clickListener);
        } else {
            FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder) holder;
            // The first feedback row, whose position equals the user count, gets a 48dp hint.
            // Every other feedback row sets height 0. The height must be reset on each bind
            // because holders are recycled between positions.
            if (position == users.size()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout
                        .LayoutParams) feedbackViewHolder
                        .hintView
                        .getLayoutParams();
                layoutParams.height = DensityUtils.dip2px(48.0F);
                feedbackViewHolder
                        .hintView
                        .setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout
                        .LayoutParams) feedbackViewHolder
                        .hintView
                        .getLayoutParams();
                layoutParams.height = 0;
                feedbackViewHolder
                        .hintView
                        .setLayoutParams(layoutParams);
            }
            // Subtracting the user count gives the feedback index; with 3 users, position 4 reads
            // feedbacks.get(1).
            VoteFeedbackItem voteFeedbackItem = feedbacks.get(position - users.size());
            feedbackViewHolder.feedbackText.setText(voteFeedbackItem.title + " : " +
                    voteFeedbackItem.value);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // A null user list yields zero items even when feedbacks exist, since feedback positions
        // are offset by users.size().
        if (users != null) {
            count += users.size();
            count += feedbacks != null ? feedbacks.size() : 0;
        }
        return count;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nickView;
        ImageView avatarView;
        View itemView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nickView = (TextView) itemView.findViewById(R.id.tv_nick);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            this.itemView = itemView;
        }
    }

    public static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView feedbackText;
        View hintView;
        View itemView;

        public FeedbackViewHolder(View itemView) {
            super(itemView);
            feedbackText = (ExpandableTextView) itemView.findViewById(R.id
                    .tv_feedback);
            hintView = itemView.findViewById(R.id.tv_hint);
            this.itemView = itemView;

        }
    }

    /**
     * Holds one feedback line. Only title and value are displayed, joined as "title : value".
     */
    public static class VoteFeedbackItem {
        public String key;
        public String title;
        public String value;
    }
}
