/*
 * Shows one group's review entries and lets the user open the screen for launching a new review.
 * The group comes from the "aim_group" intent extra, which onCreate resolves through GroupManager
 * while it wires up the views. Each onResume queries the review list on a background thread, then
 * switches the main thread between the list and an empty area. A receiver registered in onStart
 * and removed in onStop repaints the title bar when the status-update action arrives, and onResume
 * repaints it as well.
 */
package ak.im.ui.activity;

import ak.rx.SafeObserver;
import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.ReviewInfoAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 功能：查看群规
 *
 */
public class GroupReviewActivity extends SwipeBackActivity {
    /**
     * Both the title text and the button open the same launch screen, and they are hidden together
     * when the group is in ban mode.
     */
    private TextView titleBackBtn;
    private TextView launchReviewView;
    private Button launchReviewButton;

    private Group group;

    private View mainHead;
    private View emptyArea;

    private RecyclerView recyclerView;
    private ReviewInfoAdapter reviewAdapter;

    /**
     * Only the action is logged; the broadcast's contents are not read, and any matching broadcast
     * just reapplies the title colors for the current group.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.i("GroupReviewActivity","recv action:" + intent.getAction());
            updateTitleColor();
        }
    };

    /**
     * 是否第一次恢复
     */
    private boolean isFirstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the window feature must come before any content is set, so it runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_review_layout);
        initViews();
    }

    private void initViews(){
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        launchReviewView = (TextView) findViewById(R.id.tv_launch_review);
        launchReviewButton = (Button) findViewById(R.id.btn_launch_review);
        launchReviewView.setOnClickListener(v -> openLaunchReview());
        launchReviewButton.setOnClickListener(v -> openLaunchReview());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mainHead = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        titleBackBtn.setOnClickListener(v -> {
            finish();
        });
        // The lookup has two steps: the extra's group name is converted to a simple name, and that
        // simple name selects the cached Group.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance()
                .getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        // finish() only schedules closing, so execution goes on past this block, which is why the
        // following check tests for null again.
        if(group == null){
            AppLogger.w("GroupReviewActivity","group is null finish activity.");
            finish();
        }
        //禁言了就不能发起规范。
        if(group == null || GroupManager.getInstance().isLimitedInBanMode(group.getSimpleName())){
            // Both entry points are hidden together because either one would open the launch
            // screen.
            launchReviewButton.setVisibility(View.GONE);
            launchReviewView.setVisibility(View.GONE);
        }
    }

    private void openLaunchReview(){
        // The launch screen receives the same raw aim_group extra this activity got, not the
        // resolved simple name.
        Intent intent = new Intent(this,LaunchReviewActivity.class);
        intent.putExtra("aim_group",getIntent().getStringExtra("aim_group"));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Paired with the unregister in onStop, so the receiver is only active while the activity
        // is started.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing the flag before clearing it means only the first resume shows the progress
        // dialog; for example, returning from the launch screen refreshes the list silently.
        loadReviewList(isFirstResume);
        isFirstResume = false;
        updateTitleColor();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void showLoading(){
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_review_info));
    }

    private void dismissLoading(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * A null group takes the unsecured branch, so the title always gets one of the two color sets.
     */
    private void updateTitleColor(){
        if(group != null && group.isSecurity()){
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            launchReviewView.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            launchReviewView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * The query runs on the io scheduler and results arrive on the main thread, where views may be
     * changed. showDialog also gates error handling: on a silent refresh, a failure leaves
     * whatever list is already on screen.
     */
    private void loadReviewList(boolean showDialog){
        if(showDialog)
            showLoading();
        GroupManager.getInstance().queryMucReviewList(this.group.getSimpleName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.MucReviewInfoListResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        if (showDialog) {
                            dismissLoading();
                            if(e != null)
                                e.printStackTrace();
                            if(e instanceof IQException)
                                AkeyChatUtils.handleIQException((IQException) e);
                            recyclerView.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewInfoListResponse res) {
                        // Called even on silent refreshes when no dialog was shown.
                        dismissLoading();
                        List<Akeychat.MucReviewInfo> dataList = res.getMucReviewListList();
                        for(Akeychat.MucReviewInfo reviewInfo : dataList){
                            // Every entry is passed to generateReview before it reaches the
                            // adapter.
                            GroupManager.getInstance().generateReview(reviewInfo);
                        }
                        if(dataList.size() > 0){
                            // Each non-empty result builds a new adapter and layout manager,
                            // replacing the previous ones instead of updating them.
                            reviewAdapter = new ReviewInfoAdapter(dataList,GroupReviewActivity.this, group);
                            recyclerView.setAdapter(reviewAdapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(GroupReviewActivity.this));
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyArea.setVisibility(View.GONE);
                        }else {
                            // An empty response hides the list and shows the empty area, just as
                            // an error does on the first load.
                            recyclerView.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
