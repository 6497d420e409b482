/*
 * Lists bots sorted by nickname, with an alphabet sidebar for jumping to a letter and a search
 * entry. Bots load on an io thread through RxJava and reach the main thread, where the first
 * non-empty result creates the adapter and later results refresh it. Only the first load shows the
 * loading dialog. Later quiet reloads run on each BotEvent and on each resume after the screen has
 * been stopped. The status broadcast receiver is registered only between onStart and onStop and
 * recolors the title bar.
 */
package ak.im.ui.activity;

import ak.event.BotEvent;
import app.Constants;
import app.R;
import app.im.module.BotInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.BotManager;
import app.im.ui.view.BotListAdapter;
import app.im.ui.view.SideBar;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import ak.rx.SafeObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BotListActivity extends SwipeBackActivity {
    private SideBar sideBar;
    private TextView letterHintView;
    TextView backView;
    ImageView moreView;
    RelativeLayout headLayout;
    RecyclerView recyclerView;
    BotListAdapter adapter;
    View emptyView;
    /**
     * Set in onStop and never cleared, so after the first stop every resume reloads the list.
     */
    boolean needRefresh;
    private BroadcastReceiver botReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSecurityTheme();
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any setup exception is logged and the screen is closed, so it never runs partly set up.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_bot_list_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.tv_back);
        backView.setOnClickListener((View v) -> {
            finish();
        });
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        headLayout = (RelativeLayout) findViewById(R.id.main_head);
        moreView = (ImageView) findViewById(R.id.iv_more);
        emptyView = findViewById(R.id.tv_empty);
        letterHintView = (TextView) findViewById(R.id.alphabetic_txt);
        sideBar = (SideBar) findViewById(R.id.sidebar_view);
        sideBar.setTextView(letterHintView);
        sideBar.setOnTouchingLetterChangedListener(str -> {
            // Letters touched before the adapter exists are ignored.
            if (adapter == null)
                return;
            int position = adapter.getPositionForSection(str.charAt(0));
            // -1 means no bot falls under that letter, so the list stays where it is.
            if (position != -1)
                recyclerView.scrollToPosition(position);
        });
        moreView.setOnClickListener((View v) -> {
            AkeyChatUtils.startSearchActivity(this, "l_b_search");
        });
        // The first load shows the loading dialog, which onComplete or onError dismisses.
        loadBots(true);
        EventBusUtils.register(this);
    }

    private void loadBots(boolean needLoading) {
        if (needLoading) {
            showLoadingDialog();
        }
        // Fetches on an io thread and delivers on the main thread, so onNext may change views
        // directly.
        BotManager.getSingleton().getSortedBotListByNickname().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<ArrayList<BotInfo>>() {
                    @Override
                    public void onComplete() {
                        AppLogger.i("BotListActivity", "load complete");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ArrayList<BotInfo> botList) {
                        AppLogger.i("BotListActivity", "onNext");
                        // A null or empty list hides the list and sidebar and shows the empty text
                        // instead.
                        if (null == botList || botList.size() == 0) {
                            AppLogger.i("BotListActivity", "size = 0");
                            recyclerView.setVisibility(View.GONE);
                            sideBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            sideBar.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            // Adapter and layout manager are set up on the first non-empty result;
                            // later results only replace the adapter's data.
                            if (adapter == null) {
                                AppLogger.i("BotListActivity", "mAdapter == null");
                                adapter = new BotListAdapter(BotListActivity.this, botList);
                                adapter.setClickListener((View view) -> {
                                    // Each row's tag holds its BotInfo, whose name selects the bot
                                    // chat to open.
                                    BotInfo robot = (BotInfo) view.getTag();
                                    AkeyChatUtils.startBotChatActivity(BotListActivity.this, robot.name, null, null);
                                });
                                recyclerView.setAdapter(adapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(BotListActivity.this));
                            } else {
                                AppLogger.i("BotListActivity", "refreshData");
                                adapter.refreshData(botList);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Paired with unregisterReceiver in onStop, so broadcasts are handled only while the
        // screen is started.
        registerReceiver(botReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recoloring here catches status changes broadcast while the receiver was unregistered.
        updateSecurityTheme();
        if (needRefresh) {
            loadBots(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(botReceiver);
        super.onStop();
        // Marks the list as possibly stale once the screen leaves the foreground.
        needRefresh = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    private void updateSecurityTheme() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
            moreView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoadingDialog() {
        getIBaseActivity().showPGDialog(null, getString(R.string.loading));
    }

    private void dismissLoadingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    public void onEventMainThread(BotEvent botEvent) {
        // Any BotEvent triggers a quiet reload without the loading dialog.
        loadBots(false);
    }

}
