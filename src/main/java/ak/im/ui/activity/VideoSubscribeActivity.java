/*
 * Lets the user pick which published cameras of the current call to subscribe to, and returns the
 * chosen owner names to the caller. loadMembers reads the published cameras from the current
 * ThreeTeeCall held by VoIpManager, builds parallel lists of owner names and current subscription
 * flags, and gives both to SelectableUserAdapter; its click listener limits the selection to four.
 * The complete button returns the adapter's selected names under "names_key" with RESULT_OK, while
 * back finishes without setting a result. A status-update receiver, registered from onStart to
 * onStop, recolours the header.
 */
package ak.im.ui.activity;

import app.Constants;
import app.R;
import app.im.module.ThreeTeeCall;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.SelectableUserAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.tee3.avd.MVideo;


import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

public class VideoSubscribeActivity extends SwipeBackActivity {

    private TextView backBtn;
    private TextView completeBtn;
    private RecyclerView memberList;
    private View mainHead;
    /**
     * Stays null when there is no current call, in which case complete still replies RESULT_OK but
     * with no "names_key" extra.
     */
    SelectableUserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed rather than rethrown.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video_subscribe_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        getIntent();
        backBtn = (TextView) findViewById(R.id.title_back_btn);
        completeBtn = (TextView) findViewById(R.id.tv_sub_complete);
        memberList = (RecyclerView) findViewById(R.id.rv_video_member_list);
        mainHead = findViewById(R.id.main_head);


        backBtn.setOnClickListener(view -> {
            finish();
        });
        completeBtn.setOnClickListener(view -> {
            Intent i = new Intent();
            if (adapter != null) {
                i.putExtra("names_key", adapter.getSelectedNameList());
            }
            setResult(Activity.RESULT_OK, i);
            finish();
        });
        loadMembers();
    }

    //显示所有发布摄像头的成员
    private void loadMembers() {
        ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall != null) {
            MVideo video = threeTeeCall.getVideo();
            List<MVideo.Camera> cameras = video.getPublishedCameras();
            // Index i in members and in checks refers to the same camera, so three published
            // cameras give three names and three subscription flags.
            int size = cameras.size();
            boolean[] checks = new boolean[size];
            ArrayList<String> members = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                MVideo.Camera camera = cameras.get(i);
                String ownerName = video.getOwnerName(camera.getId());
                members.add(ownerName);
                checks[i] = threeTeeCall.isSubscribed(camera.getId());
            }
            adapter = new SelectableUserAdapter(this, members, checks);
            adapter.setClickListener(view -> {
                int selectedCount = adapter.getSelectedCount();
                // The item view's tag is read as the item's position in the adapter.
                int p = (Integer) view.getTag();
                // A new item can be selected only while fewer than four are selected, but a
                // selected item can always be toggled. With four selected, tapping one of them
                // deselects it, while tapping a fifth shows subscribe_video_hint.
                if (selectedCount < 4 || adapter.isSelected(p))
                    adapter.handleItemClick(p);
                else
                    showToast(getString(R.string.subscribe_video_hint));
            });
            memberList.setAdapter(adapter);
            memberList.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Registered in onStart and unregistered in onStop, so the pair stays balanced across each
        // visible period.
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

        // The header and both title buttons follow AKeyManager.isSecurity().
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.sec_title_selector);
            completeBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            completeBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
