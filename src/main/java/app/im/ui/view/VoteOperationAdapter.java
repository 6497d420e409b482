/*
 * Shows the options of a group vote, either as a checkbox list for casting a vote or as a
 * read-only view of one voter's choices and the tallies. The constructor works out who may see
 * voters and results from the current user, the group and the vote's visibility setting. It also
 * decides whether options can still be selected, then builds one VoteOption per option string.
 * onBindViewHolder turns those flags and the voted indexes into checkbox, tick and ticket-count
 * states. The shared click listener either toggles selection within maxSelect or opens the voter
 * list for an option.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.VoteDetailActivity;
import ak.im.ui.activity.VoteInfoActivity;
import ak.event.ToastEvent;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

public class VoteOperationAdapter extends RecyclerView.Adapter<VoteOperationAdapter.OptionViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private boolean selectable;
    /**
     * Option indexes chosen by currentVoterName; stays null when there is no result or no matching
     * voter.
     */
    private List<Integer> myVotedIndexes;
    private List<VoteOption> options;
    private String TAG = "VoteOperationAdapter";
    /**
     * True when the viewed voter chose nothing. Unchecked marks are then GONE rather than
     * INVISIBLE, so the mark column collapses.
     */
    private boolean emptySelection;
    private String currentVoterName;
    private int maxSelect;
    /**
     * When set, clicks are ignored, and unselected options lose their checkbox and ticket count.
     */
    private boolean checkVoter = false;
    private Akeychat.MucVoteInfo voteInfo;
    private Akeychat.MucVoteResult voteResult;
    private boolean votedByVoter;
    private List<Integer> optionCounts;
    private boolean canSeeResults = false;
    private boolean canViewVoters = false;
    private Group group;
    /**
     * Every row shares this listener and reads its VoteOption from the row tag. In selectable mode
     * the context must be a VoteInfoActivity, because the feedback button and the hint are toggled
     * on it.
     */
    private View.OnClickListener itemClickListener = view -> {
        if (checkVoter) return;
        VoteOption voteOption = (VoteOption) view.getTag();
        if (selectable) {
            // Single choice behaves like radio buttons: clear everything, then select the tapped
            // option.
            if (maxSelect == 1) {
                clearSelection();
                voteOption.selected = true;
                ((VoteInfoActivity) context).enableVoteFeedbackBtn();
                ((VoteInfoActivity) context).displayFeedbackVisibleRangeHint();
            } else {
                int selected = getSelectedCount();
                // Deselecting is always allowed; selecting works only while fewer than maxSelect
                // options are chosen. With maxSelect 3 and three selected, tapping a fourth shows
                // the toast and leaves the state unchanged.
                if (voteOption.selected || selected != maxSelect) {
                    voteOption.selected = !voteOption.selected;
                    if (getSelectedCount() > 0) {
                        ((VoteInfoActivity) context).enableVoteFeedbackBtn();
                        ((VoteInfoActivity) context).displayFeedbackVisibleRangeHint();
                    } else {
                        ((VoteInfoActivity) context).disableVoteFeedbackBtn();
                        ((VoteInfoActivity) context).hideFeedbackVisibleRangeHint();
                    }
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(context.getString(
                            R.string.vote_op_too_much_x),
                            maxSelect)));
                    return;
                }
            }
            notifyDataSetChanged();
        } else if (canViewVoters) {
            Intent intent = new Intent(context, VoteDetailActivity.class);
            intent.putExtra("vote_op_index",
                    voteOption.index);
            intent.putExtra("purpose",
                    "view_option_voter");
            intent.putExtra("aim_group", voteInfo.getMucroomname());
            intent.putExtra("vote_id", voteInfo.getMucVoteId());
            context.startActivity(intent);
        }
    };

    public void setCheckVoter(boolean checkVoter) {
        this.checkVoter = checkVoter;
    }

    public VoteOperationAdapter(Context context,
                                Akeychat.MucVoteInfo voteInfo,
                                int maxSelect,
                                String currentVoterName,
                                Group group) {
        this.context = context;
        this.maxSelect = maxSelect;
        this.voteInfo = voteInfo;
        this.currentVoterName = currentVoterName;
        this.voteResult = voteInfo.getResult();
        this.group = group;
        String me = AppConfigManager.getInstance().getUsername();
        Akeychat.VisiblePersonnel visiblePersonnel = voteInfo.getVisiblePersonnel();

        boolean isOwnerOrManager = false;
        if (group != null) {
            isOwnerOrManager = group.isOwnerOrManager(me);
        }
        // canViewVoters is the OR of three grants. The user started the vote; or the user owns or
        // manages the group and visibility is owners and administrators; or visibility is
        // everyone. The non-short-circuit | accumulates them.
        canViewVoters = (AppConfigManager.getInstance().getUsername()
                .equals(voteInfo.getOriginator())) | canViewVoters;
        canViewVoters = (isOwnerOrManager &&
                Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR ==
                        visiblePersonnel) | canViewVoters;
        canViewVoters = Akeychat.VisiblePersonnel.ALL == visiblePersonnel |
                canViewVoters;
        // Results are also visible to anyone who has cast a vote.
        canSeeResults = canViewVoters | voteInfo.getResult()
                .hasMyVotedResult();
        // A closed vote is never selectable. Otherwise, a user who may see results can select only
        // if the viewed voter has not voted, and any other user only if they have not voted
        // themselves. votedByVoter is computed only here, so on a closed vote it stays false.
        if (Akeychat.TaskStatus.Closed == voteInfo.getStatus()) {
            selectable = false;
        } else {
            votedByVoter = hasVoterVoted(currentVoterName);
            if (canSeeResults) {
                selectable = !votedByVoter;
            } else {
                if (voteResult != null) {
                    selectable = !voteResult
                            .hasMyVotedResult();
                }
            }
        }
        setOptions(voteInfo.getOptionListList());
    }

    /**
     * Without result visibility, or when the voter is the current user, the answer comes from the
     * user's own result. Otherwise the voter's name is searched in the per-user results.
     */
    private boolean hasVoterVoted(String voterName) {
        if (voteResult == null) return false;
        if (!canSeeResults) {
            return voteInfo.getResult().hasMyVotedResult();
        }
        String me = AppConfigManager.getInstance().getUsername();
        if (me.equals(voterName)) {
            return voteInfo.getResult().hasMyVotedResult();
        }
        List<Akeychat.UserMucVoteResult> userVoteResultListList = voteResult
                .getUserVoteResultListList();
        if (userVoteResultListList == null) return false;
        for (Akeychat.UserMucVoteResult userMucVoteResult : userVoteResultListList) {
            if (userMucVoteResult.getVoter()
                    .equals(voterName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each option starts unselected; its index is filled in later by onBindViewHolder.
     */
    private void setOptions(List<String> options) {
        int size = options.size();
        this.options = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            VoteOption voteOption = new VoteOption();
            voteOption.selected = false;
            voteOption.text = options.get(i);
            this.options.add(voteOption);
        }
        inflater = LayoutInflater.from(context);
        Akeychat.MucVoteResult voteResult = this.voteInfo.getResult();
        if (voteResult == null) return;
        optionCounts = voteResult.getOptionCountList();
        String me = AppConfigManager.getInstance().getUsername();
        // Another voter's choices come from the per-user result list, and the current user's from
        // the my-voted-result field.
        if (!me.equals(currentVoterName)) {
            List<Akeychat.UserMucVoteResult> userVoteResultListList = voteResult
                    .getUserVoteResultListList();
            for (Akeychat.UserMucVoteResult muc : userVoteResultListList) {
                String voter = muc.getVoter();
                if (voter.equals(currentVoterName)) {
                    myVotedIndexes = muc.getOptionIndexList();
                    break;
                }
            }
        } else {
            myVotedIndexes = voteResult
                    .getMyVotedResult().getOptionIndexList();
        }
        emptySelection = myVotedIndexes == null || myVotedIndexes.size() == 0;
    }

    @Override
    public VoteOperationAdapter.OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoteOperationAdapter.OptionViewHolder(
                inflater.inflate(R.layout.vote_type_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VoteOperationAdapter.OptionViewHolder holder, int position) {
        VoteOption voteOption = options.get(position);
        voteOption.index = position;
        holder.descView.setText(voteOption.text);
        // Selectable mode: chosen options show a focused box. In checkVoter mode unchosen options
        // lose their box; otherwise they show an empty one.
        if (selectable) {
            holder.checkView.setVisibility(View.VISIBLE);
            if (canSeeResults) {
                holder.ticketView.setVisibility(View.VISIBLE);
            } else {
                holder.ticketView.setVisibility(View.INVISIBLE);
            }
            if (voteOption.selected) {
                holder.checkView.setImageResource(R.drawable.content_checkbox_focused);
            } else if (checkVoter) {
                if (emptySelection) {
                    holder.checkView.setVisibility(View.GONE);
                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);
                }
                holder.ticketView.setVisibility(View.GONE);
            } else {
                holder.ticketView.setVisibility(View.VISIBLE);
                holder.checkView.setVisibility(View.VISIBLE);
                holder.checkView.setImageResource(R.drawable.content_checkbox_empty);
            }
        } else {
            // Read-only mode: a tick marks each option the viewed voter chose.
            if (isOptionVoted(position)) {
                holder.checkView.setVisibility(View.VISIBLE);
                holder.checkView.setImageResource(R.drawable.ic_had_select);
            } else {
                if (emptySelection) {
                    holder.checkView.setVisibility(View.GONE);
                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);
                }
            }
        }
        // && binds tighter than ||. Tickets therefore show only outside checkVoter mode, and only
        // when the viewed voter has voted and voters are visible, or the current user started the
        // vote. This overrides the ticket visibility set above; on a closed vote, only the
        // originator sees counts.
        if (checkVoter || !(votedByVoter && canViewVoters) &&
                !voteInfo.getOriginator()
                        .equals(AppConfigManager.getInstance().getUsername())) {
            holder.ticketView.setVisibility(View.GONE);
        } else {
            holder.ticketView.setVisibility(View.VISIBLE);
            // A missing count for this position is shown as 0 tickets.
            if (optionCounts != null && optionCounts.size() > position) {
                holder.ticketView.setText(String.format(context.getString(R.string.x_ticket),
                        optionCounts.get(position)));
            } else {
                holder.ticketView.setText(String.format(context.getString(R.string.x_ticket), 0));
            }
        }
        holder.itemView.setTag(voteOption);
        holder.itemView.setOnClickListener(itemClickListener);
    }

    private int getSelectedCount() {
        int count = 0;
        for (VoteOption voteOption : options) {
            if (voteOption.selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the zero-based positions of selected options in list order; with options 0 and 2
     * selected it gives [0, 2].
     */
    public List<Integer> getSelectedOptionsIndex() {
        int size = getItemCount();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            VoteOption voteOption = options.get(i);
            if (voteOption.selected) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public List<VoteOption> getSelectedOptions() {
        List<VoteOption> selectedOptions = new ArrayList<>();
        for (VoteOption voteOption : options) {
            if (voteOption.selected) {
                selectedOptions.add(voteOption);
            }
        }
        return selectedOptions;
    }

    private void clearSelection() {
        for (VoteOption voteOption : options) {
            voteOption.selected = false;
        }
    }

    /**
     * False when no voted indexes were found; otherwise checks the zero-based position against
     * them.
     */
    private boolean isOptionVoted(int index) {
        if (myVotedIndexes == null) {
            return false;
        } else {
            boolean contains = myVotedIndexes.contains(index);
            AppLogger.i(TAG, "is list contain:" + index + contains + ",list size:" +
                    myVotedIndexes
                            .size
                                    ());
            return contains;
        }
    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView descView;
        TextView ticketView;
        ImageView checkView;
        View itemView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            descView = (TextView) itemView.findViewById(R.id.tv_vote_type_des);
            ticketView = (TextView) itemView.findViewById(R.id.tv_vote_x_ticket);
            checkView = (ImageView) itemView.findViewById(R.id.iv_vote_type_select);
            this.itemView = itemView;
        }
    }

    /**
     * index is the adapter position, set at bind time and sent as the vote_op_index extra.
     */
    public static class VoteOption {
        public String text;
        boolean selected;
        int index;
    }
}
