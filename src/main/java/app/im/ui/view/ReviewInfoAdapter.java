/*
 * Binds group review tasks to recycler rows showing the originator's avatar and name, the subject,
 * a running or closed icon, a total count and a check status text. The current user's own reviews
 * are told apart by comparing the originator with the configured username. One shared click
 * listener reads the review from the status view's tag and opens the review detail screen for it,
 * passing along the group given to the constructor.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.ReviewInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.List;

public class ReviewInfoAdapter extends RecyclerView.Adapter<ReviewInfoAdapter.ReviewViewHolder> {

    private Context context;
    private List<Akeychat.MucReviewInfo> reviews;
    private Group group;
    public ReviewInfoAdapter(List<Akeychat.MucReviewInfo> reviews, Context ctx, Group group) {
        this.reviews = reviews;
        this.context = ctx;
        this.group = group;
    }


    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReviewViewHolder holder = new ReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.group_review_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        Akeychat.MucReviewInfo bean = reviews.get(position);
        User user;
        boolean sentBySelf;
        // A matching name takes the record of the current user; any other originator is looked up
        // by name.
        if (AppConfigManager.getInstance().getUsername().equals(bean.getOriginator())) {
            user = UserManager.getInstance().getUserMe();
            sentBySelf = true;
        } else {
            user = UserManager.getInstance().getUserInfoByName(bean.getOriginator());
            sentBySelf = false;
        }
        holder.subjectView.setText(bean.getSubject());
        // Only Closed gets the stop icon; any other status counts as running.
        if (bean.getStatus() == Akeychat.TaskStatus.Closed) {
            holder.statusIconView.setImageResource(R.drawable.ic_task_stop);
        } else {
            holder.statusIconView.setImageResource(R.drawable.ic_task_running);
        }

        Akeychat.MucReviewResult result = bean.getResult();
        // Without a result, the originator sees a total of 0 and everyone else sees no total.
        if (result == null) {
            holder.checkStatusView.setText(context.getString(R.string.review_right_now));
            if (sentBySelf) {
                holder.totalView.setText(String.format(context.getString(R.string.review_total_x), 0));
                holder.totalView.setVisibility(View.VISIBLE);
            } else {
                holder.totalView.setVisibility(View.GONE);
            }
            holder.checkStatusView.setText(context.getString(R.string.review_right_now));
        } else if(result.hasMyReviewResult() == false){
            if (sentBySelf) {
                holder.totalView.setText(String.format(context.getString(R.string.review_total_x), result.getTotalCount()));
                holder.totalView.setVisibility(View.VISIBLE);
            } else {
                holder.totalView.setVisibility(View.GONE);
            }
            holder.checkStatusView.setText(context.getString(R.string.review_right_now));
        } else {
            holder.totalView.setText(String.format(context.getString(R.string.review_total_x), result.getTotalCount()));
            holder.totalView.setVisibility(View.VISIBLE);
            holder.checkStatusView.setText(context.getString(R.string.had_post_check_result));
        }
        // The tag is reset on each bind, so a click on a recycled holder opens the review now
        // shown rather than an earlier one.
        holder.checkStatusView.setTag(bean);
        holder.checkStatusView.setOnClickListener(clickListener);
        holder.nicknameView.setText(user.getDisplayNickName());
        AvatarImageManager.getInstance().displayUserAvatar(user.getName(), holder.avatarView);
    }

    @Override
    public int getItemCount() {
        return reviews == null ? 0 : reviews.size();
    }

    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView statusIconView;
        private TextView subjectView;
        private TextView totalView;
        private TextView checkStatusView;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            statusIconView = (ImageView) itemView.findViewById(R.id.tv_review_running_status);
            subjectView = (TextView) itemView.findViewById(R.id.tv_review_subject);
            totalView = (TextView) itemView.findViewById(R.id.tv_review_total);
            checkStatusView = (TextView) itemView.findViewById(R.id.tv_check_review_status);
        }
    }

    /**
     * One listener serves all rows and is created with the adapter. It acts only on the status
     * view, and only when that view's tag holds a review.
     */
    private View.OnClickListener clickListener = v->{
        Object tag = v.getTag();
        if (v.getId() == R.id.tv_check_review_status && tag instanceof Akeychat.MucReviewInfo) {
            Akeychat.MucReviewInfo bean = (Akeychat.MucReviewInfo) tag;
            Intent intent = new Intent(context, ReviewInfoActivity.class);
            // CLEAR_TOP brings forward an existing detail screen in the task and closes the
            // activities above it, instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extras carry the review id, a marker naming the review list as the source, and
            // the simple name of the constructor's group.
            intent.putExtra("review_id", bean.getMucReviewId());
            intent.putExtra("come_from", "come_from_review_list");
            intent.putExtra("aim_group", group.getSimpleName());
            context.startActivity(intent);
        }

    };
}
