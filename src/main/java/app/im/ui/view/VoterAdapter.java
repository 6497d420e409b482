/*
 * Shows the voters of a vote as avatars, with the last entry rendered as text instead.
 * onBindViewHolder checks whether the position is the final one. That row hides the avatar and
 * shows the entry's nickname. Every other row loads the user's avatar and keeps the GroupUser as
 * its tag.
 */
package app.im.ui.view;

import app.R;
import app.im.module.GroupUser;
import app.im.sdk.manager.AvatarImageManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VoterAdapter extends RecyclerView.Adapter<VoterAdapter.VoterViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<GroupUser> voters;
    private String TAG = VoterAdapter.class.getSimpleName();

    public VoterAdapter(Context context, List<GroupUser> voters) {
        this.context = context;
        this.voters = voters;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public VoterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so RecyclerView supplies default layout params for each row.
        return new VoterViewHolder(inflater.inflate(R.layout
                .voter_item, null));
    }

    @Override
    public void onBindViewHolder(VoterViewHolder holder, int position) {
        GroupUser groupUser = voters.get(position);
        // The last GroupUser becomes a text row rather than an avatar; with four entries, three
        // avatars and one text row are shown.
        if (position == voters.size()-1) {
            holder.avatarView.setVisibility(View.GONE);
            holder.votedView.setVisibility(View.VISIBLE);
            holder.votedView.setText(groupUser.getmNickname());
        } else {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.votedView.setVisibility(View.GONE);
            AvatarImageManager.getInstance().displayUserAvatar(groupUser.getName(), holder
                    .avatarView);
            // Only avatar rows get a tag; the text row sets none.
            holder.itemView.setTag(groupUser);
        }
    }

    @Override
    public int getItemCount() {
        return voters == null ? 0 : voters.size();
    }

    public static class VoterViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView votedView;
        View itemView;

        public VoterViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            votedView = (TextView) itemView.findViewById(R.id.tv_had_voted);
            this.itemView = itemView;
        }
    }
}
