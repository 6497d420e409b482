/*
 * Shows one group vote, loaded by the group name and vote id in the launching intent, and lets the
 * user vote, edit their feedback, or, as the vote's launcher, delete or close it or forward its
 * feedback. initViews resolves the group, hides all content and calls queryVoteInfo. A successful
 * query reaches showVoteInfo, which sets visibility from the vote status, the user's own ballot
 * and the vote's visibility rule, and calls updateVoterLists to build the voter and non-voter
 * rows. Each GroupManager request runs on the io scheduler and reports on the main thread. After a
 * vote, a feedback edit or a close, the page re-queries without a dialog; a delete ends the
 * activity.
 */
package ak.im.ui.activity;

import ak.f.presenter.AttachDownloadPresenterImpl;
import ak.presenter.AttachmentDownloadView;
import ak.im.listener.SoftKeyboardListener;
import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.contract.RecyclerHintView;
import app.im.ui.view.FileTransmissionAdapter;
import app.im.ui.view.VoteOperationAdapter;
import app.im.ui.view.VoteTypeAdapter;
import app.im.ui.view.VoterAdapter;
import app.chat.utils.AppLogger;
import app.chat.utils.ScreenUtils;
import app.chat.utils.AkeyChatUtils;
import ak.rx.SafeObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the view for the attachment presenter, which receives this activity in initViews,
 * so its toast, list and hint-dialog callbacks land here.
 */
public class VoteInfoActivity extends SwipeBackActivity implements RecyclerHintView {

    private static final String TAG = "VoteInfoActivity";

    private Group group;

    private TextView backButton;

    private ImageView moreOpView;

    private TextView voteSubjectView;

    private TextView visibleRangeView;

    private TextView feedbackVisibleRangeHintView;
    private EditText feedbackEditText;

    private Button voteButton;

    private View headView;

    private View emptyAreaView;

    private RecyclerView votedMemberList;
    private RecyclerView unvotedMemberList;


    private AttachmentDownloadView attachAdapter;

    // attachment components.
    private View attachInfoView;
    private RecyclerView attachRecyclerView;

    /**
     * Stays -1 when the intent has no "vote_id" extra, and that value is then sent unchanged in
     * every vote request.
     */
    private long voteId = -1L;

    //holds the vote option, used for vote.
    VoteOperationAdapter voteOptionAdapter;
    /**
     * Null until the first successful query; the popup actions and the voter-detail clicks check
     * it before doing anything.
     */
    private Akeychat.MucVoteInfo voteInfo;

    /**
     * Recolors the title bar when an AUKEY_STATUS_UPDATE broadcast arrives. It is registered in
     * onStart and unregistered in onStop, so it only listens while the page is visible.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBarColor();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and swallowed, so the activity can stay open with
        // a partly built screen.
        try {
            // The no-title feature has to be requested before setContentView, which is why it
            // comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_info_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////implements ui method
    @Override
    public void showToast(int msgId) {
        // Resolves the resource id to text and hands it to the String overload.
        showToast(getString(msgId));
    }

    @Override
    public void inflateRecyclerView(FileTransmissionAdapter recyclerViewAdapter) {
        // Gives the attachment list a vertical layout together with the adapter supplied by the
        // caller.
        attachRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        attachRecyclerView.setAdapter(recyclerViewAdapter);
    }
    //////////////////////////////////////////////////////info initialization....
    private void initViews() {
        Intent intent = getIntent();
        backButton = (TextView) findViewById(R.id.title_back_btn);
        moreOpView = (ImageView) findViewById(R.id.iv_more_op);
        voteSubjectView = (TextView) findViewById(R.id.tv_vote_subject);
        visibleRangeView = (TextView) findViewById(R.id.tv_visual_range);
        feedbackVisibleRangeHintView = (TextView) findViewById(R.id.tv_feedback_visible_range_hint);
        feedbackVisibleRangeHintView.setVisibility(View.GONE);
        feedbackEditText = (EditText) findViewById(R.id.ev_vote_feedback);
        voteButton = (Button) findViewById(R.id.btn_vote);
        votedMemberList = (RecyclerView) findViewById(R.id.gv_voted_member);
        unvotedMemberList = (RecyclerView) findViewById(R.id.gv_unvot_member);
        // showVoteInfo replaces this listener with a feedback-edit action once the user has
        // already voted.
        voteButton.setOnClickListener(submitView -> submitVote());
        moreOpView.setOnClickListener(v -> showMorePopup());
        headView = findViewById(R.id.main_head);
        emptyAreaView = findViewById(R.id.empty_area);
        backButton.setOnClickListener(v -> finish());
        // The "aim_group" extra is converted to a simple name first, and that simple name is used
        // to look up the group.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group")));
        voteId = intent.getLongExtra("vote_id", -1L);
        // Every later request needs the group's simple name, so setup stops here and the activity
        // closes when no group is found.
        if (group == null) {
            AppLogger.w(TAG, "group is null finish activity.");
            finish();
            return;
        }

        attachInfoView = findViewById(R.id.view_attach_info);
        attachRecyclerView = (RecyclerView) findViewById(R.id.vote_attach_view);


        // Starting state: only the empty area is shown. showVoteInfo reveals the content, the
        // attachments, the vote button and the feedback box once data arrives.
        emptyAreaView.setVisibility(View.VISIBLE);
        findViewById(R.id.vote_info_layout).setVisibility(View.GONE);
        attachInfoView.setVisibility(View.GONE);
        voteButton.setVisibility(View.GONE);
        moreOpView.setVisibility(View.GONE);
        feedbackEditText.setVisibility(View.GONE);
        // The presenter receives this activity twice, as the context and as the view it reports
        // back to.
        attachAdapter = new AttachDownloadPresenterImpl(this, this);
        // The feedback cursor is shown only while the soft keyboard is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardOpen() {
                feedbackEditText.setCursorVisible(true);
            }

            @Override
            public void softKeyboardClose() {
                feedbackEditText.setCursorVisible(false);
            }
        });
        // The first load shows a progress dialog. Passing true also makes a failure restore the
        // empty area and the bottom layout.
        queryVoteInfo(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Matching unregister happens in onStop, so register and unregister stay paired across
        // start and stop cycles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar is recolored on every resume as well as on each broadcast.
        updateTitleBarColor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregisters before the superclass stops the activity, balancing the registration made in
        // onStart.
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showMorePopup() {
        // The base activity keeps the popup. It is built and wired only when none exists yet, and
        // later taps reuse it. Each action first dismisses the popup and then runs only if a vote
        // has been loaded.
        PopupWindow pw = getIBaseActivity().getPopupWindow();
        if (pw == null) {
            // The popup is full width, and its height is the screen height minus the status bar.
            int contentHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View view = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
            pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, contentHeight, true);
            getIBaseActivity().initPopup(view, pw);
            pw.setTouchable(true);
            pw.setOutsideTouchable(true);
            // Setting a background drawable together with outside-touchable lets taps outside the
            // window dismiss it.
            pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button deleteBtn = (Button) view.findViewById(R.id.btn_do);
            deleteBtn.setText(R.string.delete_vote);
            Button cancelDeleteBtn = (Button) view.findViewById(R.id.btn_cancel);
            cancelDeleteBtn.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            // A tap on the popup's root view outside its buttons also dismisses it.
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            deleteBtn.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (voteInfo != null) {
                    deleteVote();
                }
            });
            Button closeVoteBtn = (Button) view.findViewById(R.id.btn_close_vote);
            closeVoteBtn.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (voteInfo != null) {
                    closeVote();
                }
            });
            Button transmitFeedbackBut = (Button) view.findViewById(R.id.btn_transmit_feedback);
            transmitFeedbackBut.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (voteInfo != null) {
                    transmitFeedback();
                }
            });
        }
        pw.setAnimationStyle(0);
        // showAsDropDown places the popup below the anchor. The negative y offset moves it up by
        // the header height; with a 56px header the popup starts 56px higher, at the top of the
        // header.
        pw.showAsDropDown(moreOpView, 0, -headView.getHeight());
    }

    private void updateTitleBarColor() {
        // A null group falls through to the unsecured colors.
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void transmitFeedback() {
        // Forwarding is entirely up to the utility, which receives the group, the loaded vote and
        // this activity.
        AkeyChatUtils.transmitVoteFeedback(group, voteInfo, this);
    }

    private void showQueryingDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    private void dismissProgressDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * showDialog is true only for the first load. Refreshes after an action pass false, so if one
     * of them fails it is only logged and the page keeps showing its earlier content.
     */
    private void queryVoteInfo(boolean showDialog) {
        if (showDialog)
            showQueryingDialog();

        // group is non-null here because initViews returns before reaching this call when the
        // lookup fails.
        GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(), voteId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucVoteInfoQueryResponse>() {
            @Override
            public void onError(Throwable e) {
                // Only the first load undoes the dialog and shows the empty area and the bottom
                // layout; IQExceptions are passed to the shared handler.
                if (showDialog) {
                    dismissProgressDialog();
                    if (e instanceof IQException) {
                        AkeyChatUtils.handleIQException((IQException) e);
                    }
                    emptyAreaView.setVisibility(View.VISIBLE);
                    // bottom layout;
                    findViewById(R.id.ll_bottom_layout).setVisibility(View.VISIBLE);
                }
                if (e != null) {
                    e.printStackTrace();
                }
                AppLogger.w(TAG, "query vote info error");

            }

            @Override
            public void onNext(Akeychat.MucVoteInfoQueryResponse voteInfo) {
                // Dismisses on every success, including refreshes where no dialog was shown.
                dismissProgressDialog();
                showVoteInfo(voteInfo.getMucVoteInfo());
            }
        });
    }

    private void showVoteInfo(Akeychat.MucVoteInfo voteInfo) {
        // Stored first so that popup actions, the detail clicks and the feedback edit all work on
        // the latest response.
        VoteInfoActivity.this.voteInfo = voteInfo;
        TextView voteLauncherNameTv = (TextView) findViewById(R.id.tv_vote_launcher);
        ImageView voteLauncherHeadView = (ImageView) findViewById(R.id.iv_vote_launcher);
        String voteLauncher = voteInfo.getOriginator();
        // Falls back to the raw originator name when that user is not a member of the group.
        GroupUser user = group.getMemberByName(voteLauncher);
        voteLauncherNameTv.setText(user != null ? user.getDisplayName() : voteLauncher);

        AvatarImageManager.getInstance().displayUserAvatar(voteLauncher, voteLauncherHeadView);

        Akeychat.TaskStatus taskStatus = voteInfo.getStatus();
        ImageView voteStatusImage = (ImageView) findViewById(R.id.iv_vote_running_status);

        voteSubjectView.setText(voteInfo.getSubject());

        // The vote is passed to GroupManager before the option adapter is built from it.
        GroupManager.getInstance().generateVoteData(voteInfo);
        // A running vote shows the vote button and the feedback box. The button starts disabled;
        // in this file only the already-voted branch below enables it.
        if (Akeychat.TaskStatus.Running == taskStatus) {
            voteStatusImage.setImageResource(R.drawable.ic_task_running);
            voteButton.setVisibility(View.VISIBLE);
            feedbackEditText.setVisibility(View.VISIBLE);
            // disable button method.
            disableVoteFeedbackBtn();
        } else {
            // A vote that is not running hides both the button and the feedback box, though the
            // already-voted branch below can show the box again as read-only.
            voteStatusImage.setImageResource(R.drawable.ic_task_stop);
            feedbackEditText.setVisibility(View.GONE);
            voteButton.setVisibility(View.GONE);
        }
        // Local paths looked up by vote id are passed along with the server's attachment list, so
        // the presenter can match the two.
        if (voteInfo.getAttachmentListCount() > 0) {
            JSONArray attachArray = MessageManager.getAttachPathList(voteInfo.getMucVoteId());
            attachAdapter.inflateData(voteInfo.getAttachmentListList(), attachArray);
            attachInfoView.setVisibility(View.VISIBLE);
        } else {
            attachInfoView.setVisibility(View.GONE);
        }
        TextView voteOptionTypeTv = (TextView) findViewById(R.id.tv_vote_option);
        // The maximum number of options a user may pick acts as the vote type, and the type label
        // is built from it and the option count.
        int voteType = voteInfo.getMaxUserOptionCount();
        voteOptionTypeTv.setText(VoteTypeAdapter.getDescriptionByVoteType(voteType, voteInfo.getOptionListCount()));
        RecyclerView voteOptionList = (RecyclerView) findViewById(R.id.rv_vote_op_list);
        // A new adapter is created on every refresh and replaces the old one, so any selections
        // made before a re-query are lost.
        voteOptionAdapter = new VoteOperationAdapter(this, voteInfo, voteType, AppConfigManager.getInstance().getUsername(), group);
        voteOptionList.setAdapter(voteOptionAdapter);
        voteOptionList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.vote_info_layout).setVisibility(View.VISIBLE);

        TextView ticketCountView = (TextView) findViewById(R.id.tv_total_ticket);
        Akeychat.MucVoteResult result = voteInfo.getResult();
        boolean hadFeedBack = false;

        if (result != null) {
            Akeychat.UserMucVoteResult myVotedResult = result.getMyVotedResult();
            // The user has already voted: the feedback box is shown (read-only when the vote is
            // closed), the button changes to "modify feedback" and is enabled. When the vote is
            // closed the button itself was hidden above, so only the text can be seen.
            if (result.hasMyVotedResult()) {
                feedbackEditText.setVisibility(View.VISIBLE);
                if (voteInfo.getStatus() == Akeychat.TaskStatus.Closed) {
                    feedbackEditText.setEnabled(false);
                }
                if (myVotedResult.hasFeedback()) {
                    feedbackEditText.setText(myVotedResult.getFeedback());
                    // Puts the cursor at the end of the existing feedback.
                    feedbackEditText.setSelection(myVotedResult.getFeedback().length());
                    hadFeedBack = true;
                } else {
                    feedbackEditText.setText("");
                }
                hideFeedbackVisibleRangeHint();
                voteButton.setText(getString(R.string.modify_feedback));
                // change listener.
                voteButton.setOnClickListener(v -> modifyVoteFeedback(myVotedResult));
                enableVoteFeedbackBtn();
            }
        }

        String userName = AppConfigManager.getInstance().getUsername();
        Akeychat.VisiblePersonnel visiblePersonnel = voteInfo.getVisiblePersonnel();
        boolean isManager = group.isOwnerOrManager(userName);
        boolean isLauncher = userName.equals(voteLauncher);
        // Full results are shown to the launcher always, to owners and managers when the rule is
        // MUCOWNER_AND_ADMINISTRATOR, and to everyone when the rule is ALL. Only the launcher gets
        // the more-options menu. A plain member under MUCOWNER_AND_ADMINISTRATOR takes the else
        // branch.
        if (isLauncher || (Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePersonnel && isManager) ||
                visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
            if (isLauncher) {
                moreOpView.setVisibility(View.VISIBLE);
            }
            visibleRangeView.setVisibility(View.VISIBLE);
            ticketCountView.setVisibility(View.VISIBLE);
            if (result == null) {
                ticketCountView.setText(String.format(getString(R.string.vote_total_x), 0));
            } else {
                ticketCountView.setText(String.format(getString(R.string.vote_total_x), result.getTotalCount()));
            }
            // The voter-detail hint appears only when the user's own ballot has feedback.
            if (hadFeedBack) {
                findViewById(R.id.tv_voter_detail_hint).setVisibility(View.VISIBLE);
            }
            updateVoterLists(voteInfo);
        } else {
            findViewById(R.id.tv_voter_detail_hint).setVisibility(View.GONE);
            if (result == null) {
                ticketCountView.setVisibility(View.GONE);
                visibleRangeView.setVisibility(View.GONE);
            } else {
                if (result.hasMyVotedResult()) {
                    updateVoterLists(voteInfo);
                    ticketCountView.setVisibility(View.VISIBLE);
                    ticketCountView.setText(String.format(getString(R.string.vote_total_x), result.getTotalCount()));
                } else {
                    ticketCountView.setVisibility(View.GONE);
                }
            }
            visibleRangeView.setVisibility(View.GONE);
            unvotedMemberList.setVisibility(View.GONE);
            votedMemberList.setVisibility(View.GONE);
        }

        // At this point content is ready, so the placeholder is removed.
        emptyAreaView.setVisibility(View.GONE);
    }

    /**
     * Shows the visibility label and two horizontal rows, one of up to five member voters and one
     * of non-voters. Each row ends with a summary item carrying a count.
     */
    private void updateVoterLists(Akeychat.MucVoteInfo voteInfo) {
        if (voteInfo == null) {
            votedMemberList.setVisibility(View.GONE);
            unvotedMemberList.setVisibility(View.GONE);
        } else {
            Akeychat.MucVoteResult mucVoteResult = voteInfo.getResult();
            if (mucVoteResult == null) {
                votedMemberList.setVisibility(View.GONE);
                unvotedMemberList.setVisibility(View.GONE);
                visibleRangeView.setVisibility(View.GONE);
            } else {
                emptyAreaView.setVisibility(View.GONE);
                Akeychat.VisiblePersonnel visiblePersonnel = voteInfo.getVisiblePersonnel();
                // Any rule other than ALL or MUCOWNER_AND_ADMINISTRATOR is labeled as visible only
                // to the launcher.
                if (visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
                    visibleRangeView.setText(R.string.vote_visible_all);
                } else if (visiblePersonnel == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                    visibleRangeView.setText(R.string.vote_visible_manager);
                } else {
                    visibleRangeView.setText(R.string.vote_visible_only_myself);
                }
                List<Akeychat.UserMucVoteResult> voterListsList = mucVoteResult.getUserVoteResultListList();
                // This early hide can be undone below if member voters are found.
                if (mucVoteResult.getMyVotedResult() == null &&
                        (voterListsList == null || voterListsList.size() == 0)) {
                    votedMemberList.setVisibility(View.GONE);
                }
                // get 5 person
                ArrayList<GroupUser> hadVotedList = new ArrayList<>();
                // Collects every voter name, including people no longer in the group. The whole
                // list is passed when fetching non-voters.
                ArrayList<String> voteNameList = new ArrayList<>();
                // Counts only voters who are still members; the non-voter total is derived from
                // it.
                int memberVoterCount = 0;
                if (voterListsList != null) {
                    for (Akeychat.UserMucVoteResult vote : voterListsList) {
                        GroupUser user = group.getMemberByName(vote.getVoter());
                        if (user != null) {
                            memberVoterCount++;
                            // At most five member avatars are kept, but the loop continues so the
                            // counts stay complete.
                            if (hadVotedList.size() < 5) {
                                hadVotedList.add(user);
                            }
                        }
                        voteNameList.add(vote.getVoter());
                    }
                }
                // The full voter-name list and the limit 5 are passed to group.getSomeGroupUser,
                // and the list it returns fills the non-voter row.
                ArrayList<GroupUser> unVotedList = group.getSomeGroupUser(voteNameList, 5);
                // The row is hidden when no voter is still a member, even if voters exist who have
                // left the group.
                if (hadVotedList.size() < 1) {
                    votedMemberList.setVisibility(View.GONE);
                    findViewById(R.id.ll_vote_view).setVisibility(View.GONE);
                } else {
                    // add extra item for point out how many people had vote
                    GroupUser user = new GroupUser(new User());
                    // The label counts every voter, including those who have left. With 7 voters
                    // of whom 2 have left, 5 avatars are shown and the label says 7.
                    user.setmNickname(String.format(getString(R.string.had_vote_x_x), voterListsList.size()));
                    hadVotedList.add(user);
                    VoterAdapter adapter = new VoterAdapter(this, hadVotedList);
                    votedMemberList.setAdapter(adapter);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    votedMemberList.setLayoutManager(linearLayoutManager);
                    // Freezing the layout keeps this short preview row from scrolling.
                    votedMemberList.setLayoutFrozen(true);
                    votedMemberList.setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_vote_view).setVisibility(View.VISIBLE);
                }

                if (unVotedList == null || unVotedList.size() < 1) {
                    findViewById(R.id.ll_unvote_view).setVisibility(View.GONE);
                    unvotedMemberList.setVisibility(View.GONE);
                } else {
                    GroupUser user = new GroupUser(new User());
                    // Count is real member count minus voters who are still members. For example,
                    // 20 members with 12 voters gives 8.
                    user.setmNickname(String.format(getString(R.string.unvote_x_x), group.getRealGroupMemberCount() - memberVoterCount));
                    // The summary item goes last, after the preview avatars.
                    unVotedList.add(user);
                    VoterAdapter adapter = new VoterAdapter(this, unVotedList);
                    unvotedMemberList.setAdapter(adapter);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    unvotedMemberList.setLayoutManager(linearLayoutManager);
                    unvotedMemberList.setLayoutFrozen(true);
                    unvotedMemberList.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Enabled state: white text on the positive button background; disableVoteFeedbackBtn reverses
     * all three settings.
     */
    public void enableVoteFeedbackBtn() {
        voteButton.setEnabled(true);
        AkeyChatUtils.setTextColor(voteButton, R.color.white);
        voteButton.setBackgroundResource(R.drawable.btn_positive_selector);
    }


    /**
     * Picks the feedback hint that matches the vote's visibility rule. Any rule other than ALL or
     * MUCOWNER_AND_ADMINISTRATOR gets the launcher-only hint, and nothing happens before a vote
     * has loaded.
     */
    public void displayFeedbackVisibleRangeHint() {
        if (voteInfo != null) {
            Akeychat.VisiblePersonnel visiblePersonnel = voteInfo.getVisiblePersonnel();
            feedbackVisibleRangeHintView.setVisibility(View.VISIBLE);
            if (visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
                feedbackVisibleRangeHintView.setText(R.string.vote_feedback_hint_all);
            } else if (visiblePersonnel == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                feedbackVisibleRangeHintView.setText(R.string.vote_feedback_hint_manager);
            } else {
                feedbackVisibleRangeHintView.setText(R.string.vote_feedback_hint_only_launcher);
            }
        }
    }

    public void hideFeedbackVisibleRangeHint() {
        feedbackVisibleRangeHintView.setVisibility(View.GONE);
    }

    /**
     * Disabled state: dark text on a gray background, in addition to ignoring taps.
     */
    public void disableVoteFeedbackBtn() {
        voteButton.setEnabled(false);
        AkeyChatUtils.setTextColor(voteButton, R.color.ak_theme_black);
        voteButton.setBackgroundResource(R.drawable.button_gray_pressed);
    }

    //view all
    public void voteViewClick(View v) {
        // Opens the full voter list. The id comes from the loaded vote, not the intent, and the
        // group is passed by its simple name.
        if (voteInfo != null) {
            Intent intent = new Intent(this, VoteDetailActivity.class);
            intent.putExtra("purpose", "view_all_voter");
            intent.putExtra("vote_id", voteInfo.getMucVoteId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }

    // unvote view
    public void unVoteViewClick(View v) {
        // Same as voteViewClick, but the purpose asks for the members who have not voted.
        if (voteInfo != null) {
            Intent intent = new Intent(this, VoteDetailActivity.class);
            intent.putExtra("purpose", "view_all_unvoter");
            intent.putExtra("vote_id", voteInfo.getMucVoteId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }
//////////////////////////////////////////////////feedback method////////////////////////////////////

    ////////////////////////////////////////////vote progress dialog////////////////////
    private void showProgressDialog(String title) {
        // Shares the base activity's single progress dialog, which each request callback
        // dismisses.
        getIBaseActivity().showPGDialog(title);
    }

    private void submitVote() {

        // Surrounding whitespace is trimmed before the length check and before sending.
        String feedback = feedbackEditText.getText().toString().trim();
        // The limit of 300 characters applies to the trimmed text; 301 characters shows the limit
        // toast with 301 and sends nothing.
        if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
            return;
        }

        showProgressDialog(getString(R.string.do_voting));

        // The option indexes come from the adapter that showVoteInfo built. The button that calls
        // this is only shown after that.
        GroupManager.getInstance().doVote(group.getSimpleName(), voteId,
                voteOptionAdapter.getSelectedOptionsIndex(), feedback)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.MucVoteResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null) {
                            e.printStackTrace();
                        }
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        feedbackEditText.clearFocus();
                        AppLogger.w(TAG, "vote excp");
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Akeychat.MucVoteResponse s) {
                        getIBaseActivity().dismissPGDialog();
                        Akeychat.OpBaseResult result = s.getResult();
                        // Return code 0 means success; otherwise the server's description is
                        // shown.
                        if (result.getReturnCode() == 0) {
                            getIBaseActivity().showToast(R.string.vote_success);
                        } else {
                            getIBaseActivity().showToast(result.getDescription());
                            // For return code 20303 the activity closes without re-querying.
                            if (result.getReturnCode() == 20303) {
                                finish();
                                getIBaseActivity().closeInput();
                                return;
                            }
                        }
                        // Every other outcome clears focus, re-queries quietly and hides the
                        // keyboard.
                        feedbackEditText.clearFocus();
                        queryVoteInfo(false);
                        getIBaseActivity().closeInput();
                    }
                });
    }

    private void modifyVoteFeedback(Akeychat.UserMucVoteResult result) {
        String feedback = feedbackEditText.getText().toString().trim();
        Akeychat.MucVoteResult mucVoteResult = voteInfo.getResult();
        Akeychat.UserMucVoteResult oriVoteInfo = null;
        if (mucVoteResult != null)
            oriVoteInfo = mucVoteResult.getMyVotedResult();
        // oriFeedback is null when there is no earlier ballot or feedback. Empty text then still
        // differs from it and is sent.
        String oriFeedback = oriVoteInfo != null ? oriVoteInfo.getFeedback() : null;
        // Trimmed text equal to the stored feedback is not sent; a toast says nothing changed.
        if (feedback.equals(oriFeedback)) {
            showToast(R.string.feedback_not_changed);
            return;
        }
        // The 300-character limit is checked only after the text is found to differ from the
        // stored feedback.
        if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgressDialog(getString(R.string.modifying_feedback));
        // Resends the earlier option indexes with the new feedback, so the choices themselves do
        // not change.
        GroupManager.getInstance().doVote(group.getSimpleName(), voteId, result.getOptionIndexList(), feedback)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucVoteResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e != null) {
                    e.printStackTrace();
                }
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                AppLogger.w(TAG, "vote excp");
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Akeychat.MucVoteResponse s) {
                getIBaseActivity().dismissPGDialog();
                feedbackEditText.clearFocus();
                Akeychat.OpBaseResult opResult = s.getResult();
                // A non-zero code shows the server's description, but the page re-queries in
                // either case.
                if (opResult.getReturnCode() == 0) {
                    showToast(R.string.modify_success);
                } else {
                    getIBaseActivity().showToast(opResult.getDescription());
                }
                getIBaseActivity().closeInput();
                queryVoteInfo(false);
            }
        });
    }

    // destroy followed functions
    private void deleteVote() {
        // Errors leave the page open; only success removes the local copy and finishes the
        // activity.
        showProgressDialog(getString(R.string.vote_deleting));
        GroupManager.getInstance().deleteMucVote(group.getSimpleName(), voteId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucVoteDeleteResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Akeychat.MucVoteDeleteResponse response) {
                getIBaseActivity().dismissPGDialog();
                // The cached local vote is dropped before leaving, so it is gone by the time the
                // activity closes.
                GroupManager.getInstance().removeLocalVoteInfo(voteId);
                finish();
            }
        });
    }

    private void closeVote() {
        // On success the page re-queries quietly, so the new status and hidden controls appear.
        showProgressDialog(getString(R.string.closing_vote_pls_wait));
        GroupManager.getInstance().closeMucVote(group.getSimpleName(), voteId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucVoteCloseResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Akeychat.MucVoteCloseResponse voteCloseResponse) {
                getIBaseActivity().dismissPGDialog();
                queryVoteInfo(false);
            }
        });
    }

    @Override
    public void showHintDialog(String title) {
        getIBaseActivity().showHintDialog(title);
    }
}
