/*
 * Lists the followed channels from ChannelManager sorted by nickname, with a letter side bar that
 * jumps to the first channel under a letter. loadChannels fetches the list on an io thread and
 * updates the views on the main thread. It creates the adapter on the first non-empty result and
 * refreshes that adapter afterwards, and tapping a row opens that channel's chat. The list reloads
 * without a dialog when the page resumes after being stopped and on every LabelPair EventBus
 * event. The title colors follow AUKEY_STATUS_UPDATE broadcasts received between onStart and
 * onStop.
 */
package ak.im.ui.activity;

import ak.event.LabelPair;
import app.Constants;
import app.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ChannelManager;
import app.im.ui.view.ChannelListAdapter;
import app.im.ui.view.SideBar;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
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

public class ChannelListActivity extends SwipeBackActivity {

    TextView backText;
    ImageView moreImage;
    RecyclerView recyclerView;
    RelativeLayout headLayout;
    View emptyView;
    /**
     * Stays null until the first non-empty load, which is why the side bar listener checks it.
     */
    ChannelListAdapter adapter;
    private TextView alphabetText;
    /**
     * Set in onStop, so onResume reloads only after the page has been hidden and not on the first
     * resume after creation, which already loaded.
     */
    boolean needRefresh;
    private SideBar sideBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and the page is closed, so it never runs with
        // views that were not bound.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_channel_list_layout);
            initViews();
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        backText = findViewById(R.id.tv_back);
        backText.setOnClickListener(view -> finish());
        recyclerView = findViewById(R.id.rv);
        headLayout = findViewById(R.id.main_head);
        moreImage = findViewById(R.id.iv_more);
        emptyView = findViewById(R.id.tv_empty);
        sideBar = findViewById(R.id.sidebar_view);
        alphabetText = findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabetText);
        sideBar.setOnTouchingLetterChangedListener(s -> {
            //该字母首次出现的位置
            if (adapter == null) {
                return;
            }
            // The first character of the touched letter is mapped to the adapter position where
            // that letter starts. A result of -1 means no channel falls under it, so the list
            // stays put.
            int position = adapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                recyclerView.scrollToPosition(position);
            }
        });
        moreImage.setOnClickListener(view -> {
            // Opens the search screen with the "l_c_search" argument.
            AkeyChatUtils.startSearchActivity(this, "l_c_search");
        });
        loadChannels(true);
        EventBusUtils.register(this);
    }

    /**
     * Passing true shows the loading dialog for the initial load; refreshes pass false and update
     * silently.
     */
    private void loadChannels(boolean hasLoadingProcess) {
        if (hasLoadingProcess) {
            showLoading();
        }
        // Fetched on the io scheduler and delivered on the main thread, so the callbacks can touch
        // views directly.
        ChannelManager.getSingleton().getSortedChannelListByNickname()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<ArrayList<ChannelInfo>>() {
                    @Override
                    public void onComplete() {
                        AppLogger.i("ChannelListActivity", "load complete");
                        // Dismissed on both completion and error. When no dialog was shown the
                        // dismiss call is still made.
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ArrayList<ChannelInfo> channels) {
                        // An empty or null list hides the list and side bar and shows the empty
                        // text, leaving any existing adapter as it was.
                        if (channels == null || channels.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            sideBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        sideBar.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        ChannelListActivity activity = ChannelListActivity.this;
                        // The first non-empty result creates the adapter and layout manager; later
                        // results go through refreshData.
                        if (adapter == null) {
                            adapter = new ChannelListAdapter(activity, channels);
                            adapter.setClickListener(view -> {
                                // Each row's tag holds its ChannelInfo, whose name selects the
                                // chat to open.
                                ChannelInfo channel = (ChannelInfo) view.getTag();
                                AkeyChatUtils.startChannelChatActivity(ChannelListActivity.this, channel.name,null,null);
                            });
                            recyclerView.setAdapter(adapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(ChannelListActivity.this));
                        } else {
                            adapter.refreshData(channels);
                        }
                    }

                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Paired with unregisterReceiver in onStop, so broadcasts are received only while the page
        // is visible.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            loadChannels(false);
        }
        // Repainted on every resume to pick up status changes broadcast while the receiver was
        // unregistered.
        updateTitleBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
        // Flags the next onResume to reload, since channels may change while the page is hidden.
        needRefresh = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBackground();
        }
    };

    private void updateTitleBackground() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            moreImage.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            moreImage.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoading(){
        // Shows a progress dialog with no title and the loading text.
        getIBaseActivity().showPGDialog(null, getString(R.string.loading));
    }

    private void dismissLoading(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Any LabelPair, whatever its content, triggers a silent reload of the whole list.
     */
    public void onEventMainThread(LabelPair labelPair) {
        loadChannels(false);
    }
}
