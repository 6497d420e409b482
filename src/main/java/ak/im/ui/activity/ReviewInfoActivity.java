/*
 * Shows one group review fetched from the server by group and review id, and lets the current user
 * score its items, submit or change feedback and, for the originator, delete, close, export or
 * forward it. handleIntent reads the intent, binds views and listeners, resolves the group, then
 * calls loadReviewInfo. loadReviewInfo queries the review on an io thread and hands it to
 * bindReviewInfo on the main thread. bindReviewInfo then drives bindReviewItems, bindMyResult,
 * setReviewerVisible and setReviewResultVisible. The last bound review is kept in reviewInfo,
 * which the popup menu, the text watcher and the submit paths all read, so they depend on a query
 * having finished. After a successful submit, modify or close, the review is queried again without
 * a dialog so the screen matches the server.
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
import app.im.module.ReviewIndexItem;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.adapter.ReviewInfoIndexAdapter;
import app.im.ui.view.MaxHeightListView;
import ak.im.ui.view.contract.RecyclerHintView;
import app.im.ui.view.FileTransmissionAdapter;
import app.im.ui.view.VoterAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.ScreenUtils;
import ak.rx.SafeObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing RecyclerHintView lets the attachment presenter push its adapter, toasts and hint
 * dialogs back into this screen.
 */
public class ReviewInfoActivity extends SwipeBackActivity implements RecyclerHintView {
    private String comeFrom;
    private EditText feedbackEditText;
    private TextView reviewSubjectView;
    private TextView visibleRangeView;
    /**
     * Last review passed to bindReviewInfo; it stays null until the first query's onNext runs.
     */
    private Akeychat.MucReviewInfo reviewInfo;
    private Group group;
    private RecyclerView reviewedMemberView;
    private RecyclerView unreviewedMemberView;
    private View unreviewedLayoutView;
    private View reviewedLayoutView;
    private MaxHeightListView reviewListView;
    private View attachTitleView;
    private View feedbackTitleView;
    private View reviewerDetailHintView;
    private RecyclerView attachRecyclerView;
    private AttachmentDownloadView attachmentDisplay;
    private NestedScrollView reviewInfoLayout;
    private ImageView moreOpButton;
    /**
     * Stays -1 when the intent has no "review_id" extra; it is passed unchanged to every server
     * call below.
     */
    private long reviewId = -1;
    private TextView titleBackButton;
    private TextView groupReviewEntryView;
    private Button reviewButton;
    private View mainHeadView;
    private View emptyAreaView;
    private TextView indexTitleView;
    private RecyclerView indexRecyclerView;
    /**
     * Created on the first bind that has score items and reused afterwards through refreshData.
     * While it is null, submitReview has no scores to validate and treats feedback as mandatory.
     */
    private ReviewInfoIndexAdapter reviewScoreAdapter;
    /**
     * Re-applies the header colours when the status broadcast arrives; it is registered in onStart
     * and unregistered in onStop, so it only runs while the screen is visible.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };
    private TextView feedbackVisibleRangeHintView;
    /**
     * Set in onNewIntent just before the new intent is handled.
     */
    boolean newIntentReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_info_layout);
        // All view lookup and the first server query happen in handleIntent, so the same setup can
        // be repeated for a new intent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The whole setup runs again with the new extras: views are looked up again, listeners are
        // reattached and a fresh query starts, so one instance can switch to another review.
        newIntentReceived = true;
        handleIntent(intent);
    }

    /**
     * Reads "come_from", "review_id" and "aim_group" from the intent. Content stays hidden until
     * the asynchronous query returns. If the group cannot be resolved it finishes and returns
     * before any server call, so later code can assume group is non-null.
     */
    private void handleIntent(Intent intent) {
        comeFrom = intent.getStringExtra("come_from");
        reviewId = intent.getLongExtra("review_id", -1);
        titleBackButton = findViewById(R.id.title_back_btn);
        moreOpButton = findViewById(R.id.iv_more_op);
        reviewSubjectView = findViewById(R.id.tv_review_subject);
        visibleRangeView = findViewById(R.id.tv_visual_range);
        feedbackEditText = findViewById(R.id.ev_review_feedback);
        reviewButton = findViewById(R.id.btn_review);
        reviewInfoLayout = findViewById(R.id.review_info_layout);
        feedbackVisibleRangeHintView = findViewById(R.id.tv_feedback_visible_range_hint);
        // The visibility hint starts hidden; the text watcher shows it only once the user types.
        feedbackVisibleRangeHintView.setVisibility(View.GONE);
        reviewedMemberView = findViewById(R.id.gv_reviewed_member);
        unreviewedMemberView = findViewById(R.id.gv_un_reviewed_member);
        reviewedLayoutView = findViewById(R.id.ll_review_view);
        unreviewedLayoutView = findViewById(R.id.ll_unreview_view);
        reviewListView = findViewById(R.id.reviews);
        attachTitleView = findViewById(R.id.attach_title);
        attachRecyclerView = findViewById(R.id.review_attach_view);
        feedbackTitleView = findViewById(R.id.feedback_title);
        reviewerDetailHintView = findViewById(R.id.tv_reviewer_detail_hint);

        reviewButton.setOnClickListener(v -> {
            submitReview();
        });

        moreOpButton.setOnClickListener(view -> {
            showMoreMenu();
        });

        mainHeadView = findViewById(R.id.main_head);
        emptyAreaView = findViewById(R.id.empty_area);

        titleBackButton.setOnClickListener(view -> finish());
        // The "aim_group" extra is turned into the group's simple name, which is the key every
        // GroupManager call in this class uses.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group")));
        if (group == null) {
            AppLogger.w(ReviewInfoActivity.class.getSimpleName(), "group is null finish activity." );
            finish();
            return;
        }
        // Loading state: only the empty placeholder shows. bindReviewInfo hides the placeholder
        // and turns the review button and the menu button back on only where the review allows
        // them.
        emptyAreaView.setVisibility(View.VISIBLE);
        reviewInfoLayout.setVisibility(View.GONE);
        reviewButton.setVisibility(View.GONE);
        moreOpButton.setVisibility(View.GONE);
        //这里对软键盘进行了一些设置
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
        // The presenter gets this activity both as Context and as the RecyclerHintView it calls
        // back, for example through inflateRecyclerView.
        attachmentDisplay = new AttachDownloadPresenterImpl(this, this);
        indexTitleView = findViewById(R.id.tv_review_index_title);
        groupReviewEntryView = findViewById(R.id.tv_1);
        groupReviewEntryView.setOnClickListener(view -> {
            AkeyChatUtils.startGroupReviewActivity(getIBaseActivity(), group.getSimpleName());
        });
        indexRecyclerView = findViewById(R.id.rv_index);
        // The query is asynchronous, so its result is bound after this method returns. By then the
        // watcher below is attached, and the setText calls in bindMyResult will fire it.
        loadReviewInfo(true);
        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint appears only while the user has no submitted result and the field is
                // non-empty. A first-time reviewer typing "ok" sees it; someone editing feedback
                // they already sent does not. This reads reviewInfo, which only exists after a
                // query has been bound.
                if (!reviewInfo.getResult().hasMyReviewResult() && s.length() > 0) {
                    displayFeedbackVisibleRangeHint();
                }else {
                    hideFeedbackVisibleRangeHint();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Only this one status action is received.
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each resume so the header matches the group's current isSecurity flag
        // after the user returns from another screen.
        updateTitleStyle();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, balancing the registration in onStart.
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void inflateRecyclerView(FileTransmissionAdapter baseAdapter) {
        // Attachments are laid out as a vertical list using the adapter built by the presenter.
        attachRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        attachRecyclerView.setAdapter(baseAdapter);
    }

    @Override
    public void showToast(int strId) {
        // Resolves the string id and delegates to the String overload.
        showToast(getString(strId));
    }

    private void showMoreMenu() {
        // The popup is cached by the base activity and is only built and wired when none exists
        // yet. So the export button's visibility reflects reviewInfo as it was when the popup was
        // first built.
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if (popupWindow == null) {
            // The popup covers the full screen below the status bar, so a tap anywhere outside the
            // buttons lands on its layout and dismisses it.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View popupMenuLayout = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
            popupWindow = new PopupWindow(popupMenuLayout, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(popupMenuLayout, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button deleteButton = popupMenuLayout.findViewById(R.id.btn_do);
            Button exportCsvButton = popupMenuLayout.findViewById(R.id.btn_export_csv);
            // CSV export is offered only when the review defines at least one score item.
            if (reviewInfo.getMucReviewItemListCount() > 0) {
                exportCsvButton.setVisibility(View.VISIBLE);
                exportCsvButton.setOnClickListener(view -> exportCsv());
            }else {
                exportCsvButton.setVisibility(View.GONE);
            }
            deleteButton.setText(R.string.delete_review);
            popupMenuLayout.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
            });
            // Tapping the popup's background, not a button, closes it like Cancel.
            popupMenuLayout.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
            });
            deleteButton.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // The menu button only becomes visible after a bind, but the handler still checks
                // reviewInfo before acting.
                if (reviewInfo != null) {
                    deleteReview();
                }
            });
            Button closeMucReviewBtn = popupMenuLayout.findViewById(R.id.btn_close_vote);
            closeMucReviewBtn.setText(R.string.end_review);
            closeMucReviewBtn.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (reviewInfo != null) {
                    closeReview();
                }
            });
            Button transmitBtn = popupMenuLayout.findViewById(R.id.btn_transmit_feedback);
            transmitBtn.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (reviewInfo != null) {
                    // Forwards the review's feedback using the current group and bound review.
                    AkeyChatUtils.transmitReviewFeedback(group, reviewInfo, ReviewInfoActivity.this);
                }
            });
        }
        // Animation style 0 turns off the popup's enter and exit animation.
        popupWindow.setAnimationStyle(0);
        int height = mainHeadView.getHeight();
        // showAsDropDown places the popup below the anchor; the negative offset of one header
        // height moves it up by that amount.
        popupWindow.showAsDropDown(moreOpButton, 0, -1 * height);
    }

    private void exportCsv() {
        getIBaseActivity().dismissPopup();
        // Export uses the review as last bound, so it reflects the most recent query.
        AkeyChatUtils.exportCSV(group, reviewInfo, getIBaseActivity());
    }

    private void updateTitleStyle() {
        // Security groups get the sec palette; a normal group, or a null group, gets the unsec
        // palette.
        if (group != null && group.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            groupReviewEntryView.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            groupReviewEntryView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showQueryingDialog() {
        // Used only for the first load, when loadReviewInfo is called with showDialog true.
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    private void dismissProgressDialog() {
        // Also called after reloads that showed no dialog.
        getIBaseActivity().dismissPGDialog();
    }

    private void bindReviewInfo(Akeychat.MucReviewInfo reviewInfo) {
        // The field is assigned first because helpers such as bindReviewerGrid and bindMyResult
        // read this.reviewInfo instead of their parameter.
        this.reviewInfo = reviewInfo;
        String originatorName = reviewInfo.getOriginator();
        GroupUser originator = group.getMemberByName(originatorName);
        TextView user = findViewById(R.id.tv_review_launcher);
        // Falls back to the raw account name when the originator is no longer a group member.
        user.setText(originator != null ? originator.getDisplayName() : originatorName);
        ImageView avatar = findViewById(R.id.iv_review_launcher);
        AvatarImageManager.getInstance().displayUserAvatar(originatorName, avatar);
        Akeychat.TaskStatus runningStatus = reviewInfo.getStatus();
        ImageView statusView = findViewById(R.id.tv_review_running_status);
        reviewSubjectView.setText(reviewInfo.getSubject());
        Akeychat.VisiblePersonnel visiblePersonnel = reviewInfo.getVisiblePersonnel();
        // Any value other than ALL or MUCOWNER_AND_ADMINISTRATOR is shown as "only myself".
        if (visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
            visibleRangeView.setText(R.string.review_visible_all);
        } else if (visiblePersonnel == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            visibleRangeView.setText(R.string.review_visible_manager);
        } else {
            visibleRangeView.setText(R.string.review_visible_only_myself);
        }
        boolean hasAttachList = reviewInfo.getAttachmentListCount() > 0;
        if (hasAttachList) {
            setAttachmentVisible(true);
            // Local paths already stored for this review id go in with the attachment list, so the
            // presenter can match attachments to downloaded files.
            JSONArray attachPathList = MessageManager.getAttachPathList(reviewInfo.getMucReviewId());
            attachmentDisplay.inflateData(reviewInfo.getAttachmentListList(), attachPathList);
        } else {
            setAttachmentVisible(false);
        }
        Akeychat.MucReviewResult result = reviewInfo.getResult();
        String currentUserName = AppConfigManager.getInstance().getUsername();
        // True when the current user is the group owner or a manager; it decides access to
        // manager-only reviews.
        boolean hasPM = group.isOwnerOrManager(currentUserName);
        boolean isStarter = currentUserName.equals(originatorName);
        // Score items are bound before the visibility branch, so they show whatever the viewer's
        // access is.
        bindReviewItems(reviewInfo);
        // Everyone except the originator gets the entry to the group's review list.
        if (!isStarter) {
            groupReviewEntryView.setVisibility(View.VISIBLE);
        }
        // Restricted branch. A non-originator lands here unless the range is ALL, or the range is
        // MUCOWNER_AND_ADMINISTRATOR and the user is a manager. Example: ONESELF with a plain
        // member goes here; MUCOWNER_AND_ADMINISTRATOR with an owner takes the else branch. Here
        // the range text, the reviewer grid and the feedback list are hidden.
        if (!isStarter
                && !(Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePersonnel && hasPM)
                && visiblePersonnel != Akeychat.VisiblePersonnel.ALL
                ) {
            visibleRangeView.setVisibility(View.GONE);
            setReviewerVisible(false, reviewInfo);
            if (result != null) {
                // The viewer still sees and edits their own feedback through bindMyResult, but not
                // others'.
                bindMyResult(result);
                setReviewResultVisible(false, result);
            } else {
                feedbackEditText.setVisibility(View.GONE);
                setAttachmentVisible(false);
                setReviewResultVisible(false, result);
                setReviewerVisible(false, reviewInfo);
            }
        } else {
            // Only the originator gets the more-operations menu (delete, close, export, forward).
            if (isStarter) {
                moreOpButton.setVisibility(View.VISIBLE);
            }
            // Full view: reviewer avatars, the viewer's own feedback and the list of all feedback.
            setReviewerVisible(true, reviewInfo);
            bindMyResult(result);
            setReviewResultVisible(true, result);
        }
        // A running review keeps the submit button. Otherwise the stop icon shows, the button
        // goes, and the feedback field stays only if the user already has a result, so a closed
        // review shows only what was sent.
        if (Akeychat.TaskStatus.Running == runningStatus) {
            statusView.setImageResource(R.drawable.ic_task_running);
            reviewButton.setVisibility(View.VISIBLE);
        }else {
            statusView.setImageResource(R.drawable.ic_task_stop);
            if (!result.hasMyReviewResult()) {
                feedbackEditText.setVisibility(View.GONE);
            }
            reviewButton.setVisibility(View.GONE);
        }
        // Content is ready, so the loading placeholder is hidden last.
        emptyAreaView.setVisibility(View.GONE);
    }

    private void bindMyResult(Akeychat.MucReviewResult result) {
        // The field is always made visible here; bindReviewInfo hides it afterwards for closed
        // reviews the user never answered.
        Akeychat.UserMucReviewResult myResult = result.getMyReviewResult();
        feedbackEditText.setVisibility(View.VISIBLE);
        if (result.hasMyReviewResult()) {
            //我已经反馈过，显示反馈内容
            if (myResult.hasFeedback()) {
                feedbackEditText.setText(myResult.getFeedback());
                // Puts the cursor after the existing feedback so editing continues at the end.
                feedbackEditText.setSelection(myResult.getFeedback().length());
            } else {
                feedbackEditText.setText("");
            }
            if (Akeychat.TaskStatus.Closed == reviewInfo.getStatus()) {
                // A closed review makes sent feedback read-only. loadReviewInfo re-enables the
                // field before each bind, so reopening is reflected on the next query.
                feedbackEditText.setEnabled(false);
            }
            reviewButton.setText(getString(R.string.modify_feedback));
            // Once a result exists, the same button sends only a feedback change through
            // modifyFeedback instead of a full submission.
            reviewButton.setOnClickListener(view -> {
                modifyFeedback(myResult);
            });
        } else {
            reviewButton.setOnClickListener(view -> {
                submitReview();
            });
        }
    }

    private void setAttachmentVisible(boolean visible) {
        if (visible) {
            attachTitleView.setVisibility(View.VISIBLE);
            attachRecyclerView.setVisibility(View.VISIBLE);
        } else {
            attachTitleView.setVisibility(View.GONE);
            attachRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputed on every bind. It is true when the user has a result and the review defines any
     * items, and it switches the score adapter to read-only.
     */
    boolean hasMyReviewItems = false;
    /**
     * 绑定评分项内容
     */
    private void bindReviewItems(Akeychat.MucReviewInfo reviewInfo) {
        // Builds one ReviewIndexItem per review item with its name, max-score range and the user's
        // score, or "" when not scored.
        List<Akeychat.MucReviewItem> mucReviewItemList = reviewInfo.getMucReviewItemListList();
        List<Akeychat.MucReviewItem> myReviewItemList = null;
        hasMyReviewItems = false;
        if (reviewInfo.getResult().hasMyReviewResult()) {
            myReviewItemList = reviewInfo.getResult().getMyReviewResult().getMucReviewItemListList();
            hasMyReviewItems = !mucReviewItemList.isEmpty();
        }
        if (mucReviewItemList != null && mucReviewItemList.size() != 0) {
            indexTitleView.setVisibility(View.VISIBLE);
            indexRecyclerView.setVisibility(View.VISIBLE);
            int myIndex = 0;
            List<ReviewIndexItem> dataList = new ArrayList<>(mucReviewItemList.size());
            for (Akeychat.MucReviewItem item : mucReviewItemList) {
                String score = "";
                if (myReviewItemList != null && myReviewItemList.size() > 0) {
                    boolean isMine = false;
                    for (Akeychat.MucReviewItem i : myReviewItemList) {
                        // An item counts as the user's when its id appears in the user's own item
                        // list.
                        if (i.getItemId() == item.getItemId()) {
                            isMine = true;
                            break;
                        }
                    }
                    if (isMine) {
                        // myIndex takes the user's entries in sequence. Example: review items 1,
                        // 2, 3 and user items [1, 3]: item 1 gets entry 0, item 2 gets "", item 3
                        // gets entry 1.
                        score = myReviewItemList.get(myIndex).getCurrentScore();
                        myIndex++;
                    }
                }
                dataList.add(new ReviewIndexItem(item.getItemId(), item.getName(), item.getMaxScore(), score));
            }
            // The adapter and layout manager are set up once; later binds only swap data.
            if (reviewScoreAdapter == null) {
                reviewScoreAdapter = new ReviewInfoIndexAdapter(this, dataList);
                reviewScoreAdapter.setMakeItemLRPaddingZero(true);
                indexRecyclerView.setAdapter(reviewScoreAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setAutoMeasureEnabled(true);
                indexRecyclerView.setLayoutManager(layoutManager);
                // Nested scrolling is off so the list scrolls with the outer NestedScrollView
                // instead of on its own.
                indexRecyclerView.setHasFixedSize(true);
                indexRecyclerView.setNestedScrollingEnabled(false);
            }else {
                reviewScoreAdapter.refreshData(dataList);
            }
            // Grading is allowed only while the user has no scored result, so submitted scores
            // appear read-only.
            reviewScoreAdapter.setAllowGrade(!hasMyReviewItems);
            reviewScoreAdapter.notifyDataSetChanged();
        }else {
            indexTitleView.setVisibility(View.GONE);
            indexRecyclerView.setVisibility(View.GONE);
        }
    }

    private void setReviewerVisible(boolean visible, Akeychat.MucReviewInfo reviewInfo) {
        // Showing the reviewer area also fills the avatar rows; hiding it leaves the adapters as
        // they were.
        if (visible) {
            reviewerDetailHintView.setVisibility(View.VISIBLE);
            reviewedMemberView.setVisibility(View.VISIBLE);
            unreviewedMemberView.setVisibility(View.VISIBLE);
            bindReviewerGrid(reviewInfo);
        } else {
            reviewerDetailHintView.setVisibility(View.GONE);
            reviewedMemberView.setVisibility(View.GONE);
            unreviewedMemberView.setVisibility(View.GONE);
        }
    }

    private void setReviewResultVisible(boolean visible, Akeychat.MucReviewResult reviewResult) {
        if (visible) {
            // When the server sends no per-user list, the user's own result becomes the only row,
            // so a viewer at least sees their own feedback. The argument is not read when visible
            // is false.
            List<Akeychat.UserMucReviewResult> results = reviewResult.getUserReviewResultListList();
            if (results == null || results.size() < 1) {
                results = new ArrayList<>();
                results.add(reviewResult.getMyReviewResult());
            }
            bindReviewerList(results);
            reviewListView.setVisibility(View.VISIBLE);
            feedbackTitleView.setVisibility(View.VISIBLE);
        } else {
            reviewListView.setVisibility(View.GONE);
            feedbackTitleView.setVisibility(View.GONE);
        }
    }

    private void bindReviewerList(List<Akeychat.UserMucReviewResult> reviewList) {
        // Each row is "display name : feedback", or just the feedback when the reviewer is not a
        // member or has an empty display name.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.review_item);
        for (Akeychat.UserMucReviewResult result : reviewList) {
            String mucNickname = null;
            GroupUser mucUser = group.getMemberByName(result.getReviewer());
            if (mucUser != null) {
                mucNickname = mucUser.getDisplayName();
            }
            if (TextUtils.isEmpty(mucNickname)) {
                arrayAdapter.add(result.getFeedback());
            } else {
                arrayAdapter.add(mucNickname + " : " + result.getFeedback());
            }
        }
        reviewListView.setAdapter(arrayAdapter);
        // The list sits inside a scroll view, so its height is set to fit all rows instead of
        // scrolling on its own.
        setListViewHeightBasedOnChildren(reviewListView, arrayAdapter);
    }

    /**
     * Measures each row with unspecified size (measure(0, 0)), adds the heights, adds 10 px and
     * one divider between each pair of rows. Example: 3 rows of 40 px with 2 px dividers gives 120
     * + 10 + 2 * 2 = 134 px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, ArrayAdapter listAdapter) {
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        totalHeight += 10;
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * 绑定评分用户列表
     */
    private void bindReviewerGrid(Akeychat.MucReviewInfo reviewInfo) {
        // No review or no result hides both avatar rows and binds nothing.
        if (reviewInfo == null) {
            reviewedLayoutView.setVisibility(View.GONE);
            unreviewedLayoutView.setVisibility(View.GONE);
            return;
        }
        Akeychat.MucReviewResult res = reviewInfo.getResult();
        if (res == null) {
            reviewedLayoutView.setVisibility(View.GONE);
            unreviewedLayoutView.setVisibility(View.GONE);
            return;
        }
        Akeychat.VisiblePersonnel visiblePersonnel = reviewInfo.getVisiblePersonnel();
        String myNickname = AppConfigManager.getInstance().getUsername();
        // Reads the field, not the parameter; this works because bindReviewInfo assigns the field
        // before this method runs.
        boolean isStarter = myNickname.equals(this.reviewInfo.getOriginator());
        List<Akeychat.UserMucReviewResult> userReviewResultsList = res.getUserReviewResultListList();
        // Shown when (originator or range not ONESELF) and (owner/manager or range not
        // MUCOWNER_AND_ADMINISTRATOR). Example: a plain member who started a ONESELF review
        // passes; a plain member who started a MUCOWNER_AND_ADMINISTRATOR review fails the second
        // test.
        if ((isStarter || visiblePersonnel != Akeychat.VisiblePersonnel.ONESELF)
                && (group.isOwnerOrManager(myNickname) || (visiblePersonnel != Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR))) {
            visibleRangeView.setVisibility(View.VISIBLE);
            if (visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
                visibleRangeView.setText(R.string.review_visible_all);
            } else if (visiblePersonnel == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                visibleRangeView.setText(R.string.review_visible_manager);
            } else {
                visibleRangeView.setText(R.string.review_visible_only_myself);
            }
            GroupManager.getInstance().generateReview(reviewInfo);
            ArrayList<GroupUser> users = new ArrayList<>();
            ArrayList<String> showedReviewer = new ArrayList<>();
            int memberReviewerCount = 0;
            if (userReviewResultsList != null) {
                for (Akeychat.UserMucReviewResult result : userReviewResultsList) {
                    GroupUser user = group.getMemberByName(result.getReviewer());
                    // At most 5 reviewed members are shown as avatars, but every reviewer name is
                    // collected for the unreviewed lookup. The unreviewed count takes only reviewers
                    // who are still members.
                    if (user != null) memberReviewerCount++;
                    if (user != null && users.size() < 5) {
                        users.add(user);
                    }
                    // Every reviewer name is collected, including ones no longer in the group, so
                    // none of them comes back in the unreviewed lookup.
                    showedReviewer.add(result.getReviewer());
                }
            }
            ArrayList<GroupUser> unreviewedUsers = group.getSomeGroupUser(showedReviewer, 5);
            // A placeholder GroupUser whose nickname is the count label is added as the last cell.
            // The count is every result: 7 results, two from former members, gives label 7 with at
            // most 5 avatars.
            if (users.size() >= 1) {
                GroupUser groupUser = new GroupUser(new User());
                groupUser.setmNickname(String.format(getString(R.string.had_review_x_x), userReviewResultsList.size()));
                users.add(groupUser);
                VoterAdapter voterAdapter = new VoterAdapter(this, users);
                reviewedMemberView.setAdapter(voterAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                reviewedMemberView.setLayoutManager(layoutManager);
                // Frozen layout stops scrolling and layout changes, so each row is a fixed
                // preview.
                reviewedMemberView.setLayoutFrozen(true);
                reviewedLayoutView.setVisibility(View.VISIBLE);
            } else {
                reviewedLayoutView.setVisibility(View.GONE);
            }
            if (unreviewedUsers != null && unreviewedUsers.size() >= 1) {
                GroupUser groupUser = new GroupUser(new User());
                // Members minus reviewers still in the group. Example: 20 members and 7 results of
                // which 5 are members gives 15.
                groupUser.setmNickname(String.format(getString(R.string.unreview_x_x),
                        group.getRealGroupMemberCount() - memberReviewerCount));
                unreviewedUsers.add(groupUser);
                VoterAdapter voterAdapter = new VoterAdapter(this, unreviewedUsers);
                unreviewedMemberView.setAdapter(voterAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                unreviewedMemberView.setLayoutManager(layoutManager);
                unreviewedMemberView.setLayoutFrozen(true);
                unreviewedLayoutView.setVisibility(View.VISIBLE);
            } else {
                unreviewedLayoutView.setVisibility(View.GONE);
            }
        } else {
            reviewedLayoutView.setVisibility(View.GONE);
            unreviewedLayoutView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the detail screen listing everyone who reviewed; does nothing until a review is
     * loaded.
     */
    public void reviewViewClick(View view) {
        if (reviewInfo == null) {
            return;
        }
        Intent intent = new Intent(ReviewInfoActivity.this, ReviewDetailActivity.class);
        intent.putExtra("purpose", "view_all_viewer");
        intent.putExtra("review_id", reviewInfo.getMucReviewId());
        intent.putExtra("aim_group", group.getSimpleName());
        startActivity(intent);
    }

    /**
     * Same as reviewViewClick but with the purpose that lists members who have not reviewed.
     */
    public void unReviewViewClick(View view) {
        if (reviewInfo == null) {
            return;
        }
        Intent intent = new Intent(ReviewInfoActivity.this, ReviewDetailActivity.class);
        intent.putExtra("purpose", "view_all_unviewer");
        intent.putExtra("review_id", reviewInfo.getMucReviewId());
        intent.putExtra("aim_group", group.getSimpleName());
        startActivity(intent);
    }

    private void showProgressDialog(String msg) {
        getIBaseActivity().showPGDialog(msg);
    }

    private void submitReview() {
        // Each score row's max-score text is split on "-" into two bounds that are either both
        // letters or both numbers; any row that fails checking stops the whole submission with a
        // toast.
        List<Akeychat.MucReviewItem> mucReviewItems = null;
        boolean feedbackRequired = false;//没有评分项时必须填写反馈，直接提交
        if (reviewScoreAdapter != null){
            for (ReviewIndexItem o : reviewScoreAdapter.getMList()) {
                String userScore = o.getCurScore();
                String systemScore = o.getMaxScore();
                String[] systemScoreSp = systemScore.split("-");
                //判断该输入方式匹配系统定义
                boolean isABCDS = systemScoreSp[0].matches("[a-z,A-Z]") && systemScoreSp[1].matches("[a-z,A-Z]");//是字母评分
                boolean isNumberS = (!systemScoreSp[0].matches("[a-z,A-Z]")) && (!systemScoreSp[1].matches("[a-z,A-Z]"));//是数字评分
                if (isABCDS) {
                    if (TextUtils.isEmpty(userScore)) {
                        getIBaseActivity().showToast(R.string.grade_warn2);
                        return;
                    }
                    String targetStr;
                    // Letter bounds are put in order to build a character class: "E-A" and "A-E"
                    // both give "[A-E]", so "C" passes and "F" fails.
                    if (systemScoreSp[0].compareTo(systemScoreSp[1]) > 0) {
                        targetStr = "[" + systemScoreSp[1] + "-" + systemScoreSp[0] + "]";
                    } else {
                        targetStr = "[" + systemScoreSp[0] + "-" + systemScoreSp[1] + "]";
                    }
                    if (!userScore.matches(targetStr)) {
                        getIBaseActivity().showToast(getString(R.string.review_index_score_limit_hint3));
                        return;
                    }
                } else if (isNumberS) {
                    if (TextUtils.isEmpty(o.getCurScore())) {
                        getIBaseActivity().showToast(R.string.grade_warn2);
                        return;
                    }
                    // Numeric bounds are inclusive: with "0-10", "10" passes and "11" or "x" is
                    // rejected.
                    long minScore = Long.parseLong(systemScoreSp[0]);
                    long maxScore = Long.parseLong(systemScoreSp[1]);
                    try {
                        long curScore = Long.parseLong(o.getCurScore());
                        if (curScore < minScore || curScore > maxScore) {
                            getIBaseActivity().showToast(getString(R.string.review_index_score_limit_hint3));
                            return;
                        }
                    }catch (NumberFormatException e) {
                        getIBaseActivity().showToast(getString(R.string.review_index_score_limit_hint3));
                        e.printStackTrace();
                        return;
                    }
                } else {
                    getIBaseActivity().showToast(R.string.review_index_score_limit_hint3);
                    return;
                }
            }
            // Proto score items are built only after every row has passed checking.
            mucReviewItems = reviewScoreAdapter.getProtoReviewItemList();
        }
        String feedback = feedbackEditText.getText().toString().trim();
        // Without score items the submission is just the trimmed feedback, so it must be
        // non-empty.
        if (mucReviewItems == null || mucReviewItems.size() == 0) {
            if (TextUtils.isEmpty(feedback)) {
                showToast(getString(R.string.feedback_empty_hint));
                return;
            }
            feedbackRequired = true;
        }
        // The limit applies after trimming: 300 characters pass, 301 are rejected and the toast
        // shows the length.
        if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
            return;
        }
        // An effectively final copy so the dialog lambda can capture it.
        List<Akeychat.MucReviewItem> finalMucReviewItems = mucReviewItems;
        if (feedbackRequired) {
            doSubmitReview(feedback, finalMucReviewItems);
        }else {
            // Scored submissions ask for confirmation first; doSubmitReview runs only from the
            // dialog's confirm button.
            getIBaseActivity().showAlertDialog(getString(R.string.do_review_hint), v -> {
                getIBaseActivity().dismissAlertDialog();
                doSubmitReview(feedback, finalMucReviewItems);
            });
        }
    }

    private void doSubmitReview(String feedback, List<Akeychat.MucReviewItem> mucReviewItems) {
        showProgressDialog(getString(R.string.do_reviewing));
        // The request runs on an io thread and its callbacks run on the main thread, where views
        // may be touched.
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId, feedback, mucReviewItems).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucReviewResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e != null) {
                    e.printStackTrace();
                }
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                AppLogger.w(ReviewInfoActivity.class.getSimpleName(), "vote excp");
            }

            @Override
            public void onNext(Akeychat.MucReviewResponse mucReviewResponse) {
                getIBaseActivity().dismissPGDialog();
                feedbackEditText.clearFocus();
                Akeychat.OpBaseResult opBaseResult = mucReviewResponse.getResult();
                // Return code 0 is success. Any other code shows the server's description; 20303
                // also closes the screen instead of reloading.
                if (opBaseResult.getReturnCode() == 0) {
                    getIBaseActivity().showToast(R.string.review_success);
                } else {
                    getIBaseActivity().showToast(opBaseResult.getDescription());
                    if (opBaseResult.getReturnCode() == 20303) {
                        finish();
                        getIBaseActivity().closeInput();
                        return;
                    }
                }
                // Reloading rebinds the screen, which switches the button to "modify" once a
                // result exists.
                loadReviewInfo(false);
                getIBaseActivity().closeInput();
            }
        });
    }

    private void modifyFeedback(Akeychat.UserMucReviewResult feedbackToModify) {
        // Only text can change here: doReview gets null items, so scores already sent are not sent
        // again.
        String feedback = feedbackEditText.getText().toString().trim();
        Akeychat.MucReviewResult res = reviewInfo.getResult();
        String existedFeedback = null;
        if (res != null) {
            Akeychat.UserMucReviewResult myResult = res.getMyReviewResult();
            existedFeedback = myResult != null ? myResult.getFeedback() : null;
        }
        // The unchanged check comes first. Clearing the field when the stored feedback is "" gives
        // the "not changed" toast, not the empty-feedback hint.
        if (feedback.equals(existedFeedback)) {
            showToast(R.string.feedback_not_changed);
            return;
        }
        if (TextUtils.isEmpty(feedback)) {
            showToast(getString(R.string.feedback_empty_hint));
            return;
        }
        // Same 300-character limit as a first submission, checked after trimming.
        if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgressDialog(getString(R.string.modifying_feedback));
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId, feedback, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucReviewResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e != null) {
                    e.printStackTrace();
                }
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                AppLogger.w(ReviewInfoActivity.class.getSimpleName(), "vote excp");
            }

            @Override
            public void onNext(Akeychat.MucReviewResponse mucReviewResponse) {
                getIBaseActivity().dismissPGDialog();
                Akeychat.OpBaseResult opBaseResult = mucReviewResponse.getResult();
                if (opBaseResult.getReturnCode() == 0) {
                    showToast(R.string.modify_success);
                } else {
                    getIBaseActivity().showToast(opBaseResult.getDescription());
                }
                getIBaseActivity().closeInput();
                feedbackEditText.clearFocus();
                // The reload rebinds the field with the server's stored feedback.
                loadReviewInfo(false);
            }
        });
    }

    private void deleteReview() {
        showProgressDialog(getString(R.string.vote_deleting));
        // The screen finishes on any response, without checking its result code; errors only
        // dismiss the dialog and report IQExceptions.
        GroupManager.getInstance().deleteMucReview(group.getSimpleName(), reviewId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucReviewDeleteResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onNext(Akeychat.MucReviewDeleteResponse mucReviewDeleteResponse) {
                getIBaseActivity().dismissPGDialog();
                finish();
            }
        });
    }

    private void showClosingDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.closing_review_pls_wait));
    }

    /**
     * Closing reloads the review, so the stopped status hides the submit button and bindMyResult
     * makes sent feedback read-only.
     */
    private void closeReview() {
        showClosingDialog();
        GroupManager.getInstance().closeMucReview(group.getSimpleName(), reviewId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucReviewCloseResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onNext(Akeychat.MucReviewCloseResponse mucReviewCloseResponse) {
                getIBaseActivity().dismissPGDialog();
                loadReviewInfo(false);
            }
        });
    }

    private void loadReviewInfo(boolean showDialog) {
        // Only the first load shows a dialog; reloads after an action refresh silently.
        if (showDialog) {
            showQueryingDialog();
        }
        GroupManager.getInstance().queryMucReviewInfo(group.getSimpleName(), reviewId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.MucReviewInfoQueryResponse>() {
            @Override
            public void onError(Throwable e) {
                // A failed first load leaves the placeholder and hides the content and bottom bar.
                // A failed reload only logs and keeps the previous content.
                if (showDialog) {
                    dismissProgressDialog();
                    if (e instanceof IQException) {
                        AkeyChatUtils.handleIQException((IQException) e);
                    }
                    if (e != null) {
                        e.printStackTrace();
                    }
                    emptyAreaView.setVisibility(View.VISIBLE);
                    reviewInfoLayout.setVisibility(View.GONE);
                    findViewById(R.id.ll_bottom_layout).setVisibility(View.GONE);
                }
                AppLogger.w(ReviewInfoActivity.class.getSimpleName(), "query vote info error");
            }

            @Override
            public void onNext(Akeychat.MucReviewInfoQueryResponse queryResponse) {
                reviewInfoLayout.setVisibility(View.VISIBLE);
                dismissProgressDialog();
                Akeychat.MucReviewInfo input = queryResponse.getMucReviewInfo();
                // generateReview gets the same object here and again in bindReviewerGrid.
                GroupManager.getInstance().generateReview(input);
                // The field is made editable again before each bind, because bindMyResult only
                // ever disables it.
                feedbackEditText.setEnabled(true);
                feedbackEditText.setFocusable(true);
                feedbackEditText.setFocusableInTouchMode(true);
                bindReviewInfo(input);
            }
        });
    }

    @Override
    public void showHintDialog(String hint) {
        getIBaseActivity().showHintDialog(hint);
    }

    /**
     * 显示评分反馈可见性说明
     */
    public void displayFeedbackVisibleRangeHint() {
        // Does nothing before a review is loaded. The text follows the visible range, and any
        // value other than ALL or MUCOWNER_AND_ADMINISTRATOR is described as visible to the
        // launcher only.
        if (reviewInfo != null) {
            Akeychat.VisiblePersonnel visiblePersonnel = reviewInfo.getVisiblePersonnel();
            feedbackVisibleRangeHintView.setVisibility(View.VISIBLE);
            if (visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
                feedbackVisibleRangeHintView.setText(R.string.review_feedback_hint_all);
            } else if (visiblePersonnel == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                feedbackVisibleRangeHintView.setText(R.string.review_feedback_hint_manager);
            } else {
                feedbackVisibleRangeHintView.setText(R.string.review_feedback_hint_only_launcher);
            }
        }
    }

    /**
     * 隐藏评分反馈可见性说明
     */
    public void hideFeedbackVisibleRangeHint() {
        // Called by the text watcher whenever the field is emptied or the user already has a
        // result.
        feedbackVisibleRangeHintView.setVisibility(View.GONE);
    }
}
