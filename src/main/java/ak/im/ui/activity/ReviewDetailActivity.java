/*
 * Builds one list screen from a review result that GroupManager already holds. onCreate resolves
 * the group and the review from the intent, then fills a count label and a RecyclerView. It shows
 * either the matched reviewers with their feedback, or the members that getSomeGroupUser returns
 * for the reviewer names. The header colours follow the group's security flag and are reapplied on
 * each resume and on each status broadcast while the screen is started.
 */
package ak.im.ui.activity;

import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.VoteDetailAdapter;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of a group review, by the "purpose" extra: "view_all_viewer" those who have
 * reviewed (with their feedback), "view_all_unviewer" the members who have not. The review
 * ("review_id") is the one the review screen has loaded; "aim_group" names the group.
 */
public class ReviewDetailActivity extends SwipeBackActivity {
    private static final String TAG = "ReviewDetailActivity";

    private TextView titleBtn;
    private TextView countView;
    private RecyclerView listView;
    private View mainHead;
    /**
     * Resolved once in onCreate and read by the list builders and by updateTheme; it stays null
     * when the intent names no known group.
     */
    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_op_detail_layout);
        titleBtn = findViewById(R.id.title_back_btn);
        countView = findViewById(R.id.tv_vote_op_count);
        listView = findViewById(R.id.rv_vote_op_list);
        mainHead = findViewById(R.id.main_head);
        findViewById(R.id.tv_vote_op_name).setVisibility(View.GONE);
        titleBtn.setOnClickListener(v -> finish());

        Intent intent = getIntent();
        group = GroupManager.getInstance().getGroupBySimpleName(intent.getStringExtra("aim_group"));
        Akeychat.MucReviewInfo reviewInfo = GroupManager.getInstance()
                .getMucReviewResultByVoteId(intent.getLongExtra("review_id", -1L));
        // Finishing here ends the screen before any list is built; the null check in updateTheme
        // covers the group being null.
        if (group == null || reviewInfo == null) {
            AppLogger.w(TAG, "group or review is missing, finish activity.");
            finish();
            return;
        }
        List<Akeychat.UserMucReviewResult> results = reviewInfo.getResult().getUserReviewResultListList();
        // Any other purpose, a missing one included, falls through to the reviewer list.
        if ("view_all_unviewer".equals(intent.getStringExtra("purpose"))) {
            showUnreviewers(results);
        } else {
            showReviewers(results);
        }
    }

    private void showReviewers(List<Akeychat.UserMucReviewResult> results) {
        ArrayList<GroupUser> reviewers = new ArrayList<>();
        ArrayList<VoteDetailAdapter.VoteFeedbackItem> feedbackItems = new ArrayList<>();
        if (results != null) {
            for (Akeychat.UserMucReviewResult r : results) {
                // A reviewer who is not a member of the group is skipped, so it is neither counted
                // nor given a feedback row.
                GroupUser u = group.getMemberByName(r.getReviewer());
                if (u == null) {
                    continue;
                }
                reviewers.add(u);
                // Only non-empty feedback gets a row, so three reviewers of whom one wrote
                // feedback give a count of 3 and one feedback item keyed by that reviewer's name.
                if (!TextUtils.isEmpty(r.getFeedback())) {
                    VoteDetailAdapter.VoteFeedbackItem item = new VoteDetailAdapter.VoteFeedbackItem();
                    item.key = r.getReviewer();
                    item.title = u.getDisplayName();
                    item.value = r.getFeedback();
                    feedbackItems.add(item);
                }
            }
        }
        countView.setText(String.format(getString(R.string.had_review_x_x), reviewers.size()));
        listView.setAdapter(new VoteDetailAdapter(this, reviewers, feedbackItems));
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void showUnreviewers(List<Akeychat.UserMucReviewResult> results) {
        ArrayList<String> reviewerNames = new ArrayList<>();
        if (results != null) {
            for (Akeychat.UserMucReviewResult r : results) {
                // Every reviewer name goes in, whether or not that user is still a member; the
                // group lookup below decides which members are listed.
                reviewerNames.add(r.getReviewer());
            }
        }
        ArrayList<GroupUser> unreviewers = group.getSomeGroupUser(reviewerNames);
        countView.setText(String.format(getString(R.string.unreview_x_x), unreviewers.size()));
        // No feedback list is passed, as these members have none.
        listView.setAdapter(new VoteDetailAdapter(this, unreviewers, null));
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reapplies the header whenever the status broadcast arrives while the receiver is registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTheme();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so broadcasts are only handled while
        // the screen is started; onResume then catches changes made while it was stopped.
        registerReceiver(receiver, new IntentFilter(Constants.AUKEY_STATUS_UPDATE));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTheme();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    /** The header follows the group's own security flag. */
    private void updateTheme() {
        // A null group takes the ordinary colours.
        if (group != null && group.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
