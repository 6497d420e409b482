/*
 * Shows each MucVoteInfo of a group as a vote_item row with its subject and originator, fading
 * closed votes to half opacity. refreshData swaps the list and redraws every row; a tap starts
 * VoteInfoActivity with the vote's id and the group's simple name as the extras "vote_id" and
 * "aim_group".
 */
package ak.im.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.List;

import ak.im.ui.activity.VoteInfoActivity;
import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;

/**
 * The votes of a group (layout vote_item: subject and originator); a closed vote is dimmed.
 * A tap opens the vote.
 */
public class VoteAdapter extends RecyclerView.Adapter<VoteAdapter.VoteHolder> {

    private final Activity activity;
    private final Group group;
    private List<Akeychat.MucVoteInfo> votes;

    public VoteAdapter(Activity activity, Group group, List<Akeychat.MucVoteInfo> votes) {
        this.activity = activity;
        this.group = group;
        // May be null; getItemCount then reports 0, so no row is bound.
        this.votes = votes;
    }

    public void refreshData(List<Akeychat.MucVoteInfo> votes) {
        this.votes = votes;
        notifyDataSetChanged();
    }

    @Override
    public VoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoteHolder(LayoutInflater.from(activity).inflate(R.layout.vote_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VoteHolder holder, int position) {
        final Akeychat.MucVoteInfo vote = votes.get(position);
        holder.subject.setText(vote.getSubject());
        // The originator is shown by display name when the group has that member, otherwise as the
        // raw originator string.
        GroupUser originator = group.getMemberByJID(vote.getOriginator());
        holder.originator.setText(originator != null ? originator.getDisplayName() : vote.getOriginator());
        // Alpha is set for every vote, not only closed ones, so a recycled faded row goes back to
        // 1.
        holder.itemView.setAlpha(vote.getStatus() == Akeychat.TaskStatus.Closed ? 0.5f : 1f);
        // The listener captures this position's vote, so each bind replaces the one a recycled row
        // carried.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, VoteInfoActivity.class);
            intent.putExtra("vote_id", vote.getMucVoteId());
            intent.putExtra("aim_group", group.getSimpleName());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return votes == null ? 0 : votes.size();
    }

    static class VoteHolder extends RecyclerView.ViewHolder {
        final TextView subject;
        final TextView originator;

        VoteHolder(View v) {
            super(v);
            subject = (TextView) v.findViewById(R.id.tv_vote_subject);
            originator = (TextView) v.findViewById(R.id.tv_vote_originator);
        }
    }
}
