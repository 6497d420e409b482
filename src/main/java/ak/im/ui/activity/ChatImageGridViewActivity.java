/*
 * Shows a grid of image URIs passed in the intent's "imageuri" list. Tapping a cell posts a
 * CountHolder with that cell's position on EventBus and closes the page, so a subscriber elsewhere
 * can act on the chosen index. While the page is open, a StringListHolder event replaces the grid
 * contents. When an unstable chat was active at creation, the page also closes on that call's
 * destroy broadcast. register in onCreate and unregister in onDestroy pair the EventBus
 * subscription with the optional receiver.
 */
package ak.im.ui.activity;

import ak.event.CountHolder;
import ak.event.StringListHolder;
import app.Constants;
import app.R;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.UnStableManager;
import app.im.ui.view.ChatImageAdapter;
import app.chat.utils.AppLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatImageGridViewActivity extends SwipeBackActivity {

    private TextView titleText;
    private GridView gridView;
    private ChatImageAdapter adapter;
    /**
     * Replaced by the intent's list in initGrid and by each StringListHolder list afterwards.
     */
    private List<String> imageUris = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatimagegridview);
        titleText = findViewById(R.id.image_back_title);
        gridView = findViewById(R.id.image_grid_view_chatimage);
        bindBackButton();
        initGrid();
        register();
    }

    private void initGrid(){

        imageUris = getIntent().getStringArrayListExtra("imageuri");
        adapter = new ChatImageAdapter(context, imageUris
           , R.layout.grid_chat_image);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.d("ChatImageGridViewActivity", "id :" + position);
                // Dims the tapped cell to half opacity before the page closes.
                view.setAlpha((float) 0.5);

                CountHolder mCountHolder = new CountHolder(position);
                // Posts the zero-based grid index, for example 2 for the third cell.
                EventBus.getDefault().post(mCountHolder);

                finish();
            }
        });
    }

    private void bindBackButton()
    {
        titleText.setOnClickListener(view -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    // 不稳定通话结束时关闭本页面
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the unstable call-state action is handled, and only a "callstate_destroy" state
            // closes the page.
            if (intent.getAction().equals(Constants.UNSTABLE_CHAT_CALL_STATE)) {
                UnStableCallInfo callInfo = (UnStableCallInfo) intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                // A broadcast without call info is ignored.
                if (callInfo == null)
                    return;
                if (callInfo.getState().equals("callstate_destroy")) {
                    finish();
                }
            }
        }
    };

    /**
     * The call-state receiver is registered only when an unstable chat is active at creation.
     * unregister releases it only if it was registered here.
     */
    public void register() {
        EventBus.getDefault().register(this);
        if (UnStableManager.getIntance().getmActiveUnstableChatID() == null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
        registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * True only while this page has the receiver registered. unregisterReceiver would throw
     * IllegalArgumentException for a receiver that was never registered.
     */
    private boolean receiverRegistered;

    public void unregister() {
        // The EventBus subscription is always dropped, because register always subscribes.
        EventBus.getDefault().unregister(this);
        if (!receiverRegistered)
            return ;
        unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    public void onEventMainThread(StringListHolder event) {
        // A null list is ignored and the grid keeps its current images.
        if (event.getmListDatas() == null)
            return;
        imageUris= event.getmListDatas();
        // The adapter gets the new list before notifyDataSetChanged redraws the grid.
        adapter.setmDatas(imageUris);
        adapter.notifyDataSetChanged();
    }
}
