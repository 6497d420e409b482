/*
 * Shows the user's broadcast messages in a list and lets them start a new broadcast or delete all
 * of them. loadMessages fetches the messages on an IO thread, sorts them by time and inserts
 * timestamp header entries, then on the main thread either binds them to the RecyclerView or shows
 * the empty area. The title bar is recolored on every resume and, while the screen is started,
 * whenever the status-update broadcast arrives. A new broadcast begins with a user pick in
 * UserListActivity under request code 6; its result list is passed on to start the broadcast
 * screen.
 */
package ak.im.ui.activity;

import app.R;
import app.Constants;
import app.im.module.BotExtra;
import app.im.module.ChatMessageBuilder;
import app.im.module.IQException;
import app.im.module.MessageBase;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.BroadcastMessageAdapter;
import app.im.ui.view.DividerItemDecoration;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class BroadcastMessageActivity extends SwipeBackActivity {
    private TextView titleBackBtn;
    private Button newBroadcastBtn;

    private RecyclerView recyclerView;
    private BroadcastMessageAdapter adapter;
    /**
     * Set only from a successful user pick in onActivityResult, so it stays null until the first
     * pick returns.
     */
    private ArrayList<String> aimUserList;

    private View mainHead;

    private View emptyArea;

    private View moreOpButton;

    /**
     * Its only job is to recolor the title bar; onStart registers it and onStop unregisters it, so
     * it reacts only while the screen is started.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.i("BroadcastMessageActivity", "recv action:" + intent.getAction());
            updateTitleColor();
        }
    };
    /**
     * Stays false until the first onResume, so only the first load shows the progress dialog.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and not rethrown, so the activity stays open even
        // if initViews did not finish.
        try {
            // Android requires a window feature to be requested before content is added, hence
            // before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_broadcast_messsage_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        newBroadcastBtn = (Button) findViewById(R.id.btn_new_broadcast);
        newBroadcastBtn.setOnClickListener((v) -> openUserList());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mainHead = findViewById(R.id.main_head);

        emptyArea = findViewById(R.id.empty_area);
        titleBackBtn.setOnClickListener(v -> finish());
        // The list stays hidden until a load returns at least one message.
        recyclerView.setVisibility(View.GONE);

        moreOpButton = findViewById(R.id.iv_more_op);
        moreOpButton.setOnClickListener((v) -> showPopupMenu());
    }

    private void startNewBroadcast() {
        AkeyChatUtils.startNewBroadcastActivity(this, aimUserList);
    }


    private void openUserList() {
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("purpose", "broadcast");
        // Request code 6 must match the case handled in onActivityResult.
        startActivityForResult(intent, 6);
    }


    @Override
    protected void onStart() {
        super.onStart();
        //进行注册
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        //注册监听
        registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true on the first resume and false afterwards, so returning to this screen
        // reloads silently without a dialog.
        loadMessages(resumed ? false : true);
        resumed = true;
        updateTitleColor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver registered in onStart, keeping the two calls paired across each
        // start/stop cycle.
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The adapter exists only after a load returned data, so it can still be null here.
            adapter.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored; only an OK result carries the user list extra.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6:
                    this.aimUserList = data.getStringArrayListExtra("aim_user_list");
                    startNewBroadcast();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTitleColor() {
        // The security state chooses between two palettes, applied the same way to the header, the
        // back button and the more button.
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoading() {
        getIBaseActivity().showPGDialog(null, getString(R.string.loading_broadcast_message));
    }

    private void hideLoading() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * @param showDialog show dialog while loading message or not ? true : show, false : else.
     */
    private void loadMessages(boolean showDialog) {
        // When showDialog is false, no dialog is opened, and onError then leaves the current list
        // untouched.
        if (showDialog) {
            showLoading();
        }
        // The fetch and the header insertion run on an IO thread; the observer callbacks run on
        // the main thread, where views may be touched.
        MessageManager.getInstance().getBroadcastMessageListWithRx()
                .map((messageBases) -> {
                    // An empty list gets no header and goes straight to onNext, which shows the
                    // empty area.
                    if (messageBases.size() < 1) {
                        return messageBases;
                    }
                    // Sorts in place, oldest first, because the gap check below compares
                    // neighbours.
                    Collections.sort(messageBases, (messageBase1, messageBase2) -> Long.compare(messageBase1.getTimestamp(), messageBase2.getTimestamp()));
                    int size = messageBases.size();
                    MessageBase baseElement = messageBases.get(0);
                    // Keys are positions in the final list, headers included, and the
                    // LinkedHashMap keeps them in the ascending order they were added.
                    LinkedHashMap<Integer, BotExtra> temp = new LinkedHashMap<>();

                    // Timestamp headers go before the first message and wherever two
                    // consecutive messages are more than five minutes apart.
                    temp.put(0, new BotExtra(new ChatMessageBuilder().setTimestamp(baseElement.getTimestamp())));

                    for (int i = 0; i < size - 1; i++) {
                        long a = messageBases.get(i).getTimestamp();
                        long b = messageBases.get(i + 1).getTimestamp();
                        if (b - a > 300000L) {
                            // Adding temp.size() shifts the position past every header placed so
                            // far. Example: timestamps 0, 60000, 400000 and 1000000 give keys 0, 3
                            // (i=1 plus one earlier header) and 5 (i=2 plus two earlier headers),
                            // producing header, m0, m1, header, m2, header, m3. A gap of exactly
                            // 300000 gets no header.
                            temp.put(i + 1 + temp.size(), new BotExtra(new ChatMessageBuilder().setTimestamp(b)));
                        }
                    }
                    Set<Integer> keySet = temp.keySet();
                    for (int key : keySet) {
                        // The insertions must run in ascending key order, because each one shifts
                        // everything after it by one place.
                        messageBases.add(key, temp.get(key));
                    }
                    return messageBases;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<List<MessageBase>>() {
                    @Override
                    public void onError(Throwable e) {
                        // A failure only changes the screen on a load that showed the dialog; a
                        // silent reload keeps whatever is shown.
                        if (e != null) e.printStackTrace();
                        if (showDialog) {
                            hideLoading();
                            if (e != null) e.printStackTrace();
                            if (e instanceof IQException) {
                                AkeyChatUtils.handleIQException((IQException) e);
                            }
                            recyclerView.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(List<MessageBase> data) {
                        // Called even when no dialog was opened.
                        hideLoading();
                        AppLogger.i("BroadcastMessageActivity", "check data:" + (data == null ? null : data.toString()));
                        if (data.size() > 0) {
                            AppLogger.i("BroadcastMessageActivity", "size > 0,there's some data");
                            // The layout manager, divider and adapter are set up once; later loads
                            // only refresh the data, so item decorations do not pile up.
                            if (adapter == null) {
                                adapter = new BroadcastMessageAdapter(BroadcastMessageActivity.this, data);
                                recyclerView.setLayoutManager(new LinearLayoutManager(BroadcastMessageActivity.this));
                                recyclerView.addItemDecoration(new DividerItemDecoration(BroadcastMessageActivity.this, R.color.white_bg_divider_color));

                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.refreshData(data);
                            }
                            emptyArea.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The more button, which leads to delete-all, is shown only when there
                            // are messages.
                            moreOpButton.setVisibility(View.VISIBLE);
                        } else {
                            AppLogger.i("BroadcastMessageActivity", "size == 0,there's nothing data");
                            recyclerView.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                            moreOpButton.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void showPopupMenu() {
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        // A popup held by the base activity is reused as it is, so the view and its listeners
        // below are built only when none exists yet.
        if (popupWindow == null) {
            // The popup fills the screen below the status bar; a click on its background dismisses
            // it.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View view = getLayoutInflater().inflate(R.layout.broadcast_msg_popup_layout, null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(view, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // PopupWindow needs a background drawable on older Android versions before an outside
            // touch will dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button bt_del_all = (Button) view.findViewById(R.id.btn_delete_all);
            Button cancel = (Button) view.findViewById(R.id.btn_cancel);
            cancel.setOnClickListener((v) -> getIBaseActivity().dismissPopup());
            view.setOnClickListener((v) -> getIBaseActivity().dismissPopup());
            // After a successful delete, onNext reloads the list without a dialog; the popup is
            // dismissed on completion or on error.
            bt_del_all.setOnClickListener((v) -> MessageManager.getInstance().deleteAllBroadcastMessage()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<Boolean>() {

                        @Override
                        public void onComplete() {
                            getIBaseActivity().dismissPopup();
                        }

                        @Override
                        public void onError(Throwable e) {
                            getIBaseActivity().dismissPopup();
                        }

                        @Override
                        public void onNext(Boolean data) {
                            loadMessages(false);
                        }
                    }));
        }
        popupWindow.setAnimationStyle(0);
        // The negative offset of the button's height lines the popup's top up with the top of the
        // back button, so it covers the title bar.
        popupWindow.showAsDropDown(titleBackBtn, 0, -titleBackBtn.getHeight());
    }

    /**
     * Applies the same empty state as an empty load result, leaving the adapter as it is.
     */
    public void notifyEmpty() {
        recyclerView.setVisibility(View.GONE);
        moreOpButton.setVisibility(View.GONE);
        emptyArea.setVisibility(View.VISIBLE);
    }
}
