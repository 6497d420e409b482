/*
 * Shows one group's votes and lets the user open the screen for starting a new vote. onCreate
 * resolves the group from the "aim_group" extra and closes the screen if no group matches. Each
 * onResume reloads the vote list on a background thread and updates the views on the main thread,
 * reusing the adapter once it exists. A receiver active between onStart and onStop repaints the
 * title bar on the status-update action, and onResume repaints it too.
 */
package ak.im.ui.activity;

import ak.rx.SafeObserver;
import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import ak.im.ui.adapter.VoteAdapter;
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

public class GroupVoteActivity extends SwipeBackActivity {

    private TextView titleBackBtn;
    /**
     * The title text and the button both open the launch screen; unlike the review screen, no
     * ban-mode check hides them.
     */
    private TextView launchVoteView;
    private Button launchVoteButton;
    private Group group;
    private View mainHead;
    private View emptyArea;

    private VoteAdapter voteAdapter;
    private RecyclerView recyclerView;

    /**
     * Only the action is logged; any matching broadcast simply reapplies the title colors.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.i("GroupVoteActivity","recv action:" + intent.getAction());
                updateTitleColor();
        }
    };

    /**
     * 用于判断是否第一次恢复
     */
    private boolean isFirstResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Exceptions from super.onCreate, layout inflation or initViews are printed and the
        // activity is closed, so it does not continue with unset fields.
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_group_vote_layout);
            initViews();
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    private void initViews(){
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        launchVoteView = (TextView) findViewById(R.id.tv_launch_vote);
        launchVoteButton = (Button) findViewById(R.id.btn_launch_vote);
        launchVoteView.setOnClickListener(v -> openLaunchVote());
        launchVoteButton.setOnClickListener(v -> openLaunchVote());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mainHead = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        titleBackBtn.setOnClickListener(v -> {
            finish();
        });
        // The extra's group name is mapped to a simple name, and that simple name selects the
        // cached Group.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance()
                .getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        if(group == null){
            AppLogger.w("GroupVoteActivity","group is null finish activity.");
            finish();
            // The return ends initViews; finish() only schedules closing and does not stop the
            // lifecycle calls already queued.
            return;
        }
    }

    private void openLaunchVote(){
        Intent intent = new Intent(this,LaunchVoteActivity.class);
        // Passes on the raw extra this activity received, not the resolved simple name.
        intent.putExtra("aim_group",getIntent().getStringExtra("aim_group"));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Paired with the unregister in onStop, so the receiver listens only while the activity is
        // started.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag starts false and becomes true after the first resume, so !isFirstResume shows
        // the dialog only on the first load: true on opening, false when coming back from the
        // launch screen.
        loadVoteList(!isFirstResume);
        isFirstResume = true;
        updateTitleColor();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop mirrors the registration in onStart.
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null group falls into the unsecured branch.
     */
    private void updateTitleColor(){
        if(group != null && group.isSecurity()){
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            launchVoteView.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            launchVoteView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoading(){
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_vote_info));
    }

    private void dismissLoading(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * The query runs on the io scheduler, and results are delivered on the main thread so views
     * can be changed safely from the callbacks.
     */
    private void loadVoteList(boolean showDialog){
        if(showDialog)
            showLoading();
        GroupManager.getInstance().queryMucVoteList(this.group.getSimpleName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.MucVoteInfoListResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Every error is printed, but the dialog dismissal, IQException handling
                        // and switch to the empty area happen only on the first, dialog-showing
                        // load; a silent refresh keeps the current list.
                        if(e != null)
                            e.printStackTrace();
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

                    // All UI work happens in onNext and onError, so completion needs no action.
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteInfoListResponse res) {
                        // Runs even when no dialog was shown, for example on later resumes.
                        dismissLoading();
                        List<Akeychat.MucVoteInfo> dataList = res.getMucVoteListList();
                        if(dataList.size()>0){
                            AppLogger.i("GroupVoteActivity","size > 0,there's some data");
                            // generateVoteData gets the whole list at once, and only when it is
                            // non-empty.
                            GroupManager.getInstance().generateVoteData(dataList);
                            // The adapter and layout manager are created once; later loads hand
                            // the new list to refreshData on the existing adapter.
                            if(voteAdapter == null){
                                voteAdapter = new VoteAdapter(GroupVoteActivity.this,group,dataList);
                                recyclerView.setLayoutManager(new LinearLayoutManager(GroupVoteActivity.this));
                                recyclerView.setAdapter(voteAdapter);
                            }else {
                                voteAdapter.refreshData(dataList);
                            }
                            emptyArea.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }else {
                            AppLogger.i("GroupVoteActivity","size == 0,there's nothing data");
                            recyclerView.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
