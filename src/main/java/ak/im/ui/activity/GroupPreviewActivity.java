/*
 * Shows a preview of a group taken from the temporary group store and lets the user send a request
 * to join it. onCreate resolves the group from the "aim_group" extra, wires the owner and join
 * buttons, and registers on EventBus. onResume registers a broadcast receiver and redraws the
 * group info, title colours and nick icon. A join request first collects a reason in
 * TipsInputActivity (request code 53), then onActivityResult posts a TimedEntry, onEventAsync
 * sends the request off the main thread, and onEventMainThread reports the outcome and closes the
 * screen. All three steps are tied together by the shared joinRequestTime stamp.
 */
package ak.im.ui.activity;

import ak.event.FromEvent;
import ak.event.TimedEntry;
import ak.event.TimedNote;
import app.R;
import app.Constants;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.im.module.Group;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.view.CircleImageView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import de.greenrobot.event.EventBus;

public class GroupPreviewActivity extends SwipeBackActivity  {
    private static final String TAG = "GroupPreviewActivity";
    private Group group;
    private TextView titleBackBtn;

    private CircleImageView groupAvatarView;
    private ImageView securityImg;
    private TextView groupNickText,groupOwnerText,groupAkeyIdText,groupDescriptionText;
    private Button requestJoinButton;

    /**
     * A call-state broadcast closes the screen only when its state is "callstate_destroy", and one
     * without call info is ignored. Any other registered action (AUKEY_STATUS_UPDATE) redraws the
     * whole preview.
     */
    private BroadcastReceiver groupInfoReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.info(TAG,"refresh group info,action:"+action);
            if (action.equals(Constants.UNSTABLE_CHAT_CALL_STATE)) {
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.callStateKey);
                if (callInfo == null) {
                    return;
                }
                if (callInfo.getState().equals("callstate_destroy")) {
                    finish();
                }
            } else {
                refreshGroupInfo();
                updateTitleColor();
                updateNickIcon();
            }
        }
    };

    /**
     * Stays -1 until a join request is sent, then holds that request's millisecond timestamp. The
     * event handlers act only on events carrying exactly this value and log any others.
     */
    private long joinRequestTime= -1;

    //************************life cycle*********************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds content, so this
        // precedes both calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_preview);
        initViews(savedInstanceState);
        // Registration runs even when initViews has already called finish; onDestroy unregisters,
        // so the pair stays balanced.
        EventBus.getDefault().register(this);
    }

    private void initViews(Bundle savedInstanceState) {
        // When the group is absent, the activity finishes and returns before any view field or
        // click listener is set.
        group = GroupManager.getInstance().getOneGroupFromTempGroup(getIntent().getStringExtra("aim_group"));
        if(group==null){
            AppLogger.warn(TAG,"group is null");
            finish();
            return;
        }
        titleBackBtn= (TextView) findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        securityImg= (ImageView) findViewById(R.id.security_img);
        groupAvatarView= (CircleImageView) findViewById(R.id.group_avatar_img);
        groupNickText = (TextView) findViewById(R.id.group_nick_text);
        groupOwnerText= (TextView) findViewById(R.id.group_owner_text);
        groupDescriptionText= (TextView) findViewById(R.id.group_description_text);
        groupAkeyIdText= (TextView) findViewById(R.id.group_akey_id);
        requestJoinButton= (Button) findViewById(R.id.request_join_group_btn);

        groupOwnerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(group==null) {
                    AppLogger.warn(TAG, "group is null");
                    return;
                }
                if(group.getmOwner()==null){
                    AppLogger.warn(TAG,"mWner is null");
                    return;
                }
                // The lookup below uses only the part of the JID before "@", so "u1@host" is
                // searched as "u1".
                String ownerJid = group.getmOwner().getJID();
                Intent it = new Intent();
                //如果不是陌生人或者好友，则要加入到陌生人名单中
                if (UserManager.getInstance().getUserInfoByName(ownerJid.split("@")[0], false, false) == null) {
                    UserManager.getInstance().addOneUserIntoContacters(group.getmOwner());
                }
                // UserInfoActivity receives the full owner JID and a false "query_his_info" flag.
                it.putExtra("query_his_info", false);
                it.putExtra("aim_user", ownerJid);
                it.setClass(GroupPreviewActivity.this, UserInfoActivity.class);
                startActivity(it);
            }
        });
        requestJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(GroupPreviewActivity.this, TipsInputActivity.class);
                it.putExtra("ver_type", "join_group_ver");
                it.putExtra("aim_user", group.getSimpleName());
                // 53 is the request code that onActivityResult matches. It reads "aim_user" and
                // "ver_tips_key" back from the returned data.
                startActivityForResult(it, 53);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        intentFilter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
        // Registered on each resume and unregistered in onPause, so broadcasts only arrive while
        // the screen is in the foreground. The preview is then redrawn to catch changes missed
        // while paused.
        registerReceiver(groupInfoReceiver,intentFilter);
        refreshGroupInfo();
        updateTitleColor();
        updateNickIcon();
    }
    @Override
    public void onPause(){
        super.onPause();
        // unregisterReceiver throws if the receiver is not currently registered, so the exception
        // is caught and printed instead of crashing onPause.
        try {
            unregisterReceiver(groupInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateNickIcon() {
        // The array is ordered left, top, right, bottom. Only the right drawable (index 2) is kept
        // and the other three are cleared.
        Drawable[] drawables = groupNickText.getCompoundDrawables();
        groupNickText.setCompoundDrawables(null, null, drawables[2],  null);
    }

    @Override
    public void onDestroy(){
        // EventBus.unregister here pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //*****************************life cycle**************************************

    //**************************refresh data*************************
    private void updateTitleColor(){
        View mainHead=findViewById(R.id.main_head);
        String sec_mode= AKeyManager.getInstance().getSecMode();
        // The secure colours need both a security group and the key manager reporting
        // "running_switch_on". Either one alone gives the unsecure colours.
        if(group.isSecurity()&&"running_switch_on".equals(sec_mode)) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @SuppressWarnings("deprecation")
    protected void refreshGroupInfo() {
        AvatarImageManager.getInstance().displayGroupAvatar(group,groupAvatarView);
        groupNickText.setTextColor(getResources().getColor(R.color.darkgray));
        groupNickText.setText(group.getNickName());
        // The owner text prefers the group's own owner User, then a lookup by the owner JID
        // string, and finally the raw JID when neither gives a user.
        User mWner = group.getmOwner();
        groupDescriptionText.setText(group.getNews());
        String ownerJid=group.getOwner();
        if (mWner == null) mWner = UserManager.getInstance().getUserInfoByName(ownerJid);
            groupOwnerText.setText(mWner != null ? mWner.getDisplayName() : ownerJid);
        AppLogger.info(TAG,"akey id is "+group.getAkeyId()+",owner is :"+ownerJid);
        groupAkeyIdText.setText(group.getAkeyId());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result for request code 53 is handled; cancelled results and other
        // request codes are ignored.
        if(resultCode==RESULT_OK&&requestCode==53){
            String simpleName=data.getStringExtra("aim_user");
            String reason=data.getStringExtra("ver_tips_key");
            if(simpleName==null){
                AppLogger.warn(TAG,"simple name is null");
                return;
            }
            AppLogger.info(TAG,"my tips is :"+reason);
            // The connection is checked before the progress dialog appears, so a failed check only
            // shows a toast and leaves no dialog open.
            if(!ConnectionManager.Companion.getInstance().isEffective()) {
                AppLogger.warn(TAG, "net error op failed");
                showToast(getString(R.string.sec_mode_open_timeout));
                return;
            }
            String progressTips=getString(R.string.sending_join_request);
            getIBaseActivity().showPGDialog(null, "" + progressTips);
            // This stamp is set before the post, so the async handler already sees the matching
            // value when the event arrives.
            joinRequestTime=System.currentTimeMillis();
            EventBus.getDefault().post(new TimedEntry(joinRequestTime,simpleName,reason));
        }
    }

    /**
     * greenrobot EventBus calls onEvent*Async methods on a background thread, so the blocking join
     * request stays off the UI thread. The group simple name travels as the entry's title and the
     * user's reason as its body. The request result becomes the TimedNote's title.
     */
    public void onEventAsync(TimedEntry event){
        if(joinRequestTime==event.timestamp) {
             String requestRes = GroupManager.getInstance().sendJoinGroupRequest(event.title,event.body);
            EventBus.getDefault().post(new TimedNote(joinRequestTime,requestRes,event.title));
        }else{
            AppLogger.warn(TAG,"other event-async");
        }

    }



    /**
     * Runs on the main thread with the note posted by onEventAsync. The dialog is dismissed, the
     * result is handed to GroupManager, and a FromEvent is broadcast. A "success" title shows the
     * localized success text; any other title is shown as the toast text itself.
     */
    public void onEventMainThread(TimedNote event){
        if(joinRequestTime==event.timestamp) {
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(event);
            EventBusUtils.sendEvent(new FromEvent());
            finish();
            if("success".equals(event.title))
                showToast(getString(R.string.join_group_req_suc));
            else
                showToast(event.title);
        }else{
            AppLogger.warn(TAG,"other event-main");
        }
    }

}
