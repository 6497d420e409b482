/*
 * Shows a list of group members for a vote in one of three views chosen by the "purpose" extra:
 * everyone who voted, the group members who did not vote, or, by default, the voters of one option
 * fetched from the server. initViews reads the vote id, option index and group name from the
 * intent, loads the cached vote info and the group from GroupManager, and finishes early if the
 * group cannot be found. The views build a VoteDetailAdapter from a member list and an optional
 * list of feedback items. In the all-voters and option views, clicking a member opens the voter
 * screen through AkeyChatUtils. The option query runs on an io thread and delivers to the main
 * thread while a progress dialog is shown.
 */
package ak.im.ui.activity;

import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.VoteDetailAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ak.rx.SafeObserver;

public class VoteDetailActivity extends SwipeBackActivity {

    private TextView titleBtn;

    private TextView opNameView;

    private TextView opCountView;

    private RecyclerView listView;

    private View mainHead;

    /**
     * Stays -1 when the "vote_id" extra is absent.
     */
    private long voteId = -1L;

    /**
     * Stays -1 when the "vote_op_index" extra is absent; it is sent in the option query and used
     * to pick the option label.
     */
    private int optionIndex = -1;

    /**
     * Loaded from GroupManager by vote id. All three views call methods on it without a null
     * check, so a vote that is not cached cannot be shown.
     */
    Akeychat.MucVoteInfo voteInfo;

    private String purpose;

    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_op_detail_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        purpose = intent.getStringExtra("purpose");
        titleBtn = (TextView) findViewById(R.id.title_back_btn);
        opNameView = (TextView) findViewById(R.id.tv_vote_op_name);
        opCountView = (TextView) findViewById(R.id.tv_vote_op_count);
        listView = (RecyclerView) findViewById(R.id.rv_vote_op_list);
        mainHead = findViewById(R.id.main_head);

        titleBtn.setOnClickListener(view -> {
            finish();
        });

        optionIndex = intent.getIntExtra("vote_op_index", -1);
        voteId = intent.getLongExtra("vote_id", -1L);
        voteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
        String aimGroup = intent.getStringExtra("aim_group");
        group = GroupManager.getInstance().getGroupBySimpleName(aimGroup);
        // Returning here keeps the display methods, which all dereference group, from running
        // after finish().
        if (group == null) {
            AppLogger.w("VoteDetailActivity", "group is null finish activity.");
            finish();
            return;
        }
        // Any other purpose, including a missing one, falls through to the per-option server
        // query.
        if ("view_all_voter".equals(purpose)) {
            showAllVoters();
        } else if ("view_all_unvoter".equals(purpose)) {
            titleBtn.setText(getString(R.string.unvote_detail));
            showAllUnvoters();
        } else {
            queryOptionDetail();
        }
    }

    private void showAllVoters() {
        Akeychat.MucVoteResult result = voteInfo.getResult();
        if (result == null) {
            AppLogger.w("VoteDetailActivity", "result is null");
            return;
        }
        ArrayList<GroupUser> voters = new ArrayList<>();
        List<Akeychat.UserMucVoteResult> userVoteResultListList = result.getUserVoteResultListList();
        ArrayList<VoteDetailAdapter.VoteFeedbackItem> feedbackItems = new ArrayList<>();
        if (userVoteResultListList != null) {
            // Voters who are not found in the group are dropped from both the list and the count.
            // Feedback is added only for found members with non-empty feedback. For example, five
            // results where one voter has left the group and two members left feedback give a
            // count of 4 and two feedback items.
            for (Akeychat.UserMucVoteResult v : userVoteResultListList) {
                GroupUser u = group.getMemberByName(v.getVoter());
                if (u != null) {
                    if (v.hasFeedback() && !TextUtils.isEmpty(v.getFeedback())) {
                        VoteDetailAdapter.VoteFeedbackItem feedbackItem = new VoteDetailAdapter.VoteFeedbackItem();
                        feedbackItem.key = v.getVoter();
                        feedbackItem.title = u.getDisplayName();
                        feedbackItem.value = v.getFeedback();
                        feedbackItems.add(feedbackItem);
                    }
                }
                if (u != null)
                    voters.add(u);
            }
        }
        opNameView.setVisibility(View.GONE);
        // The count is the number of resolved members, not the raw number of vote results.
        opCountView.setText(String.format(getString(R.string.vote_total_count_x), voters.size()));
        VoteDetailAdapter adapter = new VoteDetailAdapter(this, voters, feedbackItems);
        adapter.setClickListener(view -> {
            GroupUser u = (GroupUser) view.getTag();
            AkeyChatUtils.startVoterActivity(this, voteId, u, group.getSimpleName());
        });
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void showAllUnvoters() {
        Akeychat.MucVoteResult result = voteInfo.getResult();
        if (result == null) {
            AppLogger.w("VoteDetailActivity", "result is null");
            return;
        }
        ArrayList<String> voterStrings = new ArrayList<>();
        List<Akeychat.UserMucVoteResult> userVoteResultListList = result.getUserVoteResultListList();
        if (userVoteResultListList != null) {
            for (Akeychat.UserMucVoteResult v : userVoteResultListList) {
                voterStrings.add(v.getVoter());
            }
        }
        // The names of everyone who voted are passed to group.getSomeGroupUser, and the list it
        // returns is shown as the non-voters.
        ArrayList<GroupUser> unVoters = group.getSomeGroupUser(voterStrings);
        opNameView.setVisibility(View.GONE);
        opCountView.setText(String.format(getString(R.string.unvote_total_count_x), unVoters.size()));
        // Passes no feedback items, since members who did not vote have none.
        VoteDetailAdapter adapter = new VoteDetailAdapter(this, unVoters, null);
        adapter.setClickListener(view -> {
            GroupUser u = (GroupUser) view.getTag();
        });
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(receiver, filter);

    }

    @Override
    public void onResume() {
        super.onResume();
        updateTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTheme();
        }
    };


    private void updateTheme() {

        if (group != null && group.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showQueryDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    private void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void queryOptionDetail() {
        showQueryDialog();
        // The query carries the group's simple name, the vote id and the option index. Both onNext
        // and onError dismiss the progress dialog, so it closes whichever way the request ends.
        GroupManager.getInstance().queryMucVoteOptionDetail(group.getSimpleName(), voteId, optionIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.MucVoteOptionResultResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        dismissQueryDialog();
                        if (e != null)
                            e.printStackTrace();
                        // Only IQException goes to the shared handler; other errors are just
                        // printed and the list stays empty.
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteOptionResultResponse response) {
                        dismissQueryDialog();
                        showOptionVoters(response);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void showOptionVoters(Akeychat.MucVoteOptionResultResponse response) {
        // n is the server's voter count, so the count shown can exceed the rows listed. If the
        // server reports 3 voters and one is no longer a member, the header shows 3 but only 2
        // rows appear.
        int n = response.getVoterListCount();
        List<String> voters = response.getVoterListList();
        ArrayList<GroupUser> users = new ArrayList<>();
        if (voters != null) {
            for (String v : voters) {
                GroupUser member = group.getMemberByName(v);
                if (member != null)
                    users.add(member);
            }
        }
        // optionIndex must be a valid index into the vote's option list, since the label is read
        // from it directly.
        opNameView.setText(String.format(getString(R.string.vote_op_str_x), voteInfo.getOptionListList().get(optionIndex)));

        List<Akeychat.UserMucVoteResult> userVoteResultListList = voteInfo.getResult().getUserVoteResultListList();
        ArrayList<VoteDetailAdapter.VoteFeedbackItem> feedbackItems = new ArrayList<>();
        if (userVoteResultListList != null) {
            for (Akeychat.UserMucVoteResult v : userVoteResultListList) {
                GroupUser u = group.getMemberByName(v.getVoter());
                // Feedback is limited to members who voted for this option, by checking each voter
                // against the server's list for the option.
                if (u != null && v.hasFeedback() && !TextUtils.isEmpty(v.getFeedback()) && voters != null && voters.contains(v.getVoter())) {
                    VoteDetailAdapter.VoteFeedbackItem feedbackItem = new VoteDetailAdapter.VoteFeedbackItem();
                    feedbackItem.key = v.getVoter();
                    feedbackItem.title = u.getDisplayName();
                    feedbackItem.value = v.getFeedback();
                    feedbackItems.add(feedbackItem);
                }
            }
        }

        opCountView.setText(String.format(getString(R.string.vote_this_x_x), n));
        VoteDetailAdapter adapter = new VoteDetailAdapter(this, users, feedbackItems);

        adapter.setClickListener(view -> {
            GroupUser u = (GroupUser) view.getTag();
            AkeyChatUtils.startVoterActivity(this, voteId, u, group.getSimpleName());
        });
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

}
