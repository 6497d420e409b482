/*
 * Shows one person's profile page: the current account, a saved contact or a stranger, chosen from
 * the jid in the "aim_user" extra. initViews picks a mode from that jid, loads the user from
 * UserManager and wires every button. refreshUserViews then fills in the fields and sets which
 * widgets are visible for that mode, while refreshActions and updateSecurityButtons choose the
 * call buttons from the security state. The shared user field is replaced by the roster broadcast
 * receiver and by the EventBus handlers, where a background server fetch posts a UserFlag that
 * triggers a redraw on the main thread. A PushStatusTask sends the push-toggle change to the
 * server and flips the toggle back when the request fails.
 */
package ak.im.ui.activity;

import ak.aidl.ICoreService;
import ak.event.ActivityEvent;
import ak.event.FriendRequestSentEvent;
import ak.event.SimpleText;
import ak.event.UserFlag;
import ak.event.UserHolder;
import app.AppContext;
import app.R;
import app.Constants;
import ak.im.listener.StretchScrollListener;
import app.im.module.ChatMessage;
import app.im.module.GroupUser;
import app.im.module.Notice;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.task.SetRemarkNicknameTask;
import app.im.ui.view.StretchScrollView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.CallInitiator;
import app.chat.utils.ClickGuard;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ScreenUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;
import app.smack.PushStatusIq;
import app.view.AKSwitchBtn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.view.RxView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * 用户信息页面
 */
public class UserInfoActivity extends SwipeBackActivity {

    /**
     * Which kind of profile is shown, set in initViews from the part of the jid before '@': 2 is
     * the logged-in account, 0 is a key found in the contacts map, and 1 is anyone else (a
     * stranger). It selects how user is looked up and which widgets refreshUserViews shows.
     */
    private int mode = 0;
    /**
     * Read from the "group_mode" extra, defaulting to 0; only the value 1 has an effect here,
     * switching the back button's label to the group-member title.
     */
    private int groupMode = 0;

    /**
     * Profile being displayed. Its lookup depends on mode, and it is later replaced by the
     * presence receiver and by onEventAsync; many handlers check it for null before use.
     */
    private User user = null;

    private TextView titleBackBtn;  //返回按钮

    private TextView remarkTxt;
    private TextView nicknameRemarkTxt; //备注名
    private TextView nicknameTxt;  //昵称
    private TextView cellphoneTxt;  //手机号码
    private TextView asimIdTxt;	//asimid
    private TextView locationTxt;  //地区
    private TextView orgTxt;  //组织机构
    private TextView labelTxt; //标签
    private View llView;  //分界线
    private ImageView modIcon;  //AKey 图标

    private AKSwitchBtn pushToggleBtn; //单聊消息推送开关
    private AKSwitchBtn screenshotPunishBtn;  //截屏惩罚开关

    private LinearLayout friendOperLayout; //好友操作栏
    private LinearLayout screenshotPunishLayout; //截屏惩罚
    private LinearLayout pushStatusLayout; //消息推送
    private View cardShareLayout; //名片分享

    private Button chatBtn; //聊天按钮
    private Button unstableBtn; //不稳定聊天按钮
    private Button voipBtn;//语音聊天按钮
    private Button videoCallBtn;//视频聊天按钮
    private Button addUserBtn; //添加按钮

    private String jid = null;

    private ImageView removeUserBtn;

    private Notice notice = null;

    /**
     * Taken from the "group_name_key" extra; when set, onEventAsync refreshes the matching group
     * member's pinyin after fetching fresh data.
     */
    private String groupName = null;
    //好友删除广播接听者
    private BroadcastReceiver friendRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ROSTER_DELETED.equals(action) && intent.getStringExtra("aim_user").equals(jid)) {
                finish();
            }
        }
    };
    protected ICoreService coreService = null;
    protected boolean serviceBound = false;
    //好友状态改变广播接听者
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ROSTER_PRESENCE_CHANGED.equals(action)) {
                String userJid = intent.getStringExtra("aim_user");
                AppLogger.debug(LOGTAG, "modify user key,jid:" + userJid);
                User contact = UserManager.getInstance().getUserIncontacters(userJid);
                if (contact == null || user == null) {
                    AppLogger.warn(LOGTAG, "receive some broadcast action,user is null,so return");
                    return;
                }
                // The displayed user is swapped only when the broadcast names the same account;
                // for anyone else the views are still redrawn, but from the existing user object.
                if (contact.getName().equals(user.getName())) {
                    user = contact;
                    AppLogger.info(LOGTAG, "update user info: " + contact.getName());
                } else {
                    AppLogger.info(LOGTAG, "update other user info: " + contact.getName());
                }
                refreshUserViews();
                refreshActions();
                showAvatar(user);
                updatePhoneText();
            } else if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                refreshUi();
            } else if (Constants.UNSTABLE_CHAT_CALL_STATE.equals(action)) {
                UnStableCallInfo callInfo = (UnStableCallInfo) intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_INFO_KEY);
                if (callInfo == null) {
                    return;
                }
                // A destroyed call state for the unstable chat closes this page.
                if (callInfo.getState().equals("callstate_destroy")) {
                    finish();
                }
            }
        }
    };
    /**
     * coreService is handed to createUnstableChat on the unstable button. It stays null until the
     * bind from initViews connects and becomes null again on disconnect.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLogger.info(LOGTAG, "connect asimcoreservice  OK");
            coreService = ICoreService.CoreServiceStub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            coreService = null;
        }
    };

    /**
     * Rx observer for unstable-button clicks. It is disposed and rebuilt whenever initViews runs
     * again (see onNewIntent), and disposed in onDestroy.
     */
    private SafeObserver unstableChatSubscriber;

    private StretchScrollView scrollView;
    private ImageView avatarBgImg;
    private ImageView avatarImg;
    /**
     * Set to true only at the end of initViews, after the service is bound and the removal
     * receiver is registered. onDestroy tears these down only when it is true, so a page closed
     * early for a null user skips that teardown.
     */
    private boolean registered = false;

    private static final String LOGTAG = "UserInfoActivity";

    private final int handlerWhat = 0x01;
    /**
     * True while the handler runs refreshUserViews; the push toggle listener returns early during
     * that time, so a redraw does not send a push-status request.
     */
    boolean refreshing = false;

    private ImageView sexIcon; //人员性别图标

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (handlerWhat == msg.what) {
                refreshing = true;
                refreshUserViews();
                refreshing = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested, and the status bar made translucent, before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getIBaseActivity().translucentStatusBar();
        super.onCreate(savedInstanceState);
        // A restored instance is not rebuilt; it finishes at once. mAbnormalStart makes onDestroy
        // skip teardown of things that were never registered.
        if (savedInstanceState != null) {
            AppLogger.debug(LOGTAG, "savedInstanceState!=null");
            this.mAbnormalStart = true;
            finish();
            return;
        } else {
            this.mAbnormalStart = false;
        }
        setContentView(R.layout.activity_user_info);
        // Registering first and then posting ActivityEvent makes any other open instance finish
        // (see onEventMainThread(ActivityEvent)), so only the newest profile page stays open.
        EventBusUtils.register(this);
        EventBusUtils.sendEvent(new ActivityEvent(this));
        initViews();
        // Any change in security state reruns refreshActions, which in turn updates the call
        // buttons.
        getIBaseActivity().registerSecurityChangedListener(this::refreshActions);
    }

    /**
     * When secured: the unstable button shows for non-assistant jids only if video calls are
     * supported, the assistant's video button is hidden, and voice is always shown. When not
     * secured: unstable and video are hidden, and voice remains only for the assistant jid.
     */
    private void updateSecurityButtons() {
        if (AKeyManager.isSecurity()) {
            if (!AkeyChatUtils.isAKeyAssistant(jid)) {
                if (isVideoCallSupported()) {
                    unstableBtn.setVisibility(View.VISIBLE);
                }
            } else {
                videoCallBtn.setVisibility(View.GONE);
            }
            voipBtn.setVisibility(View.VISIBLE);
        } else {
            unstableBtn.setVisibility(View.GONE);
            videoCallBtn.setVisibility(View.GONE);
            if (!AkeyChatUtils.isAKeyAssistant(jid)) {
                voipBtn.setVisibility(View.GONE);
            } else {
                voipBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        doNotRefreshTitle = true;
        Intent i = getIntent();
        jid = i.getStringExtra("aim_user");
        AppLogger.debug(LOGTAG, "modify user key,jid:" + jid);
        // User part of the jid, for example "alice@host" becomes "alice". It is compared with the
        // own username and looked up as a contacts key.
        String userName = jid.split("@")[0];
        if (AppConfigManager.getInstance().getUsername().equals(userName)) {
            mode = 2;
        } else if (UserManager.getInstance().contactersContainsKey(userName)) {
            mode = 0;
        } else {
            mode = 1;
        }
        groupMode = i.getIntExtra("group_mode", 0);
        groupName = i.getStringExtra("group_name_key");
        if (mode == 0) {
            // The assistant jid is resolved through the fixed "customerservice" contact entry
            // rather than through the jid itself.
            if (AkeyChatUtils.isAKeyAssistant(jid)) {
                user = UserManager.getInstance().getUserIncontacters("customerservice");
            } else {
                user = UserManager.getInstance().getUserIncontacters(jid);
            }
        } else if (mode == 1) {
            user = UserManager.getInstance().getOneStrangerByName(jid.split("@")[0], true);
            // Unless the caller passes "query_his_info" as false, a SimpleText is posted;
            // onEventAsync receives it on a background thread and fetches the stranger's details
            // from the server.
            if (getIntent().getBooleanExtra("query_his_info", true)) {
                EventBus.getDefault().post(new SimpleText(jid));//开始请求该人的详细信息
            }
        } else if (mode == 2) {
            user = UserManager.getInstance().getUserMe();
            if (user == null) {
                AppLogger.debug(LOGTAG, "me mode, user is null .");
            }
        } else {
            AppLogger.info(LOGTAG, "other situation");
            user = UserManager.getInstance().getUserInfoByJid(jid);
        }
        // Finishing here comes before any view lookup, listener or registration, so registered
        // stays false.
        if (user == null) {
            AppLogger.warn(LOGTAG, "null user finish activity");
            finish();
            return;
        }
        AppLogger.debug(LOGTAG, "user:" + user.toString() + ", mode: " + mode);
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        if (groupMode == 1) {
            titleBackBtn.setText(getString(R.string.group_user_info));
        }
        titleBackBtn.setOnClickListener(view -> finish());
        avatarImg = (ImageView) findViewById(R.id.user_avatar_img);

        avatarBgImg = (ImageView) findViewById(R.id.avatar_background_txt);
        // Picks the header background by adding the configured image number to the first
        // background's resource id. This works only if those drawables have consecutive ids.
        avatarBgImg.setImageResource(R.drawable.img_bg_01 + AppConfigManager.getInstance().getImgNumber());

        scrollView = (StretchScrollView) findViewById(R.id.stretch_scrollView);
        scrollView.setOnScrollListener(new StretchScrollListener(avatarBgImg));
        nicknameRemarkTxt = (TextView) findViewById(R.id.nickname_remark_txt);
        nicknameTxt = (TextView) findViewById(R.id.user_nickname_txt);
        sexIcon = (ImageView) findViewById(R.id.sex_icon);
        modIcon = (ImageView) findViewById(R.id.mod_icon);
        remarkTxt = (TextView) findViewById(R.id.user_remark_txt);
        locationTxt = (TextView) findViewById(R.id.user_location_txt);
        cellphoneTxt = (TextView) findViewById(R.id.user_cellphone_txt);
        LinearLayout layout_title = (LinearLayout) findViewById(R.id.layout_title);
        LinearLayout layout_mainview = (LinearLayout) findViewById(R.id.layout_info1);
        // Fades the title bar while dragging. cha is the layout gap between the title bottom and
        // the main view top, and va is the current on-screen gap minus the title height. Alpha is
        // 255*(1-sqrt(va/cha)); for example, cha=400 and va=100 give 255*0.5=127.5, truncated to
        // 127. At va<=0 the bar is opaque black, and at va>=cha it is fully transparent.
        scrollView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int cha = layout_mainview.getTop() - layout_title.getBottom();
                int titleHeight = layout_title.getHeight();
                int[] location_one = new int[2];
                int[] location_two = new int[2];
                layout_mainview.getLocationOnScreen(location_one);
                layout_title.getLocationOnScreen(location_two);
                int va = location_one[1] - location_two[1] - titleHeight;
                if (va <= 0) {
                    layout_title.setBackgroundColor(Color.argb(255, 0, 0, 0));
                } else if (va >= cha) {
                    layout_title.setBackgroundColor(Color.argb(0, 30, 30, 30));
                } else if (va < cha) {
                    layout_title.setBackgroundColor(Color.argb((int) (255 * (1 - Math.sqrt((va * 1.0) / cha))), 30, 30, 30));
                }
            }
            // Returning false lets the stretch scroll view still handle the touch itself.
            return false;
        });
        // The phone number is grey and its tap does nothing when the user hides it; black text and
        // the call/SMS popup are shown only when it is visible.
        int textColor = user.isShowPhoneNumber() ? R.color.black : R.color.gray;
        AkeyChatUtils.setTextColor(cellphoneTxt, textColor);
        cellphoneTxt.setOnClickListener(v -> {
            if (user.isShowPhoneNumber()) {
                showPhonePopup();
            }
        });
        asimIdTxt = (TextView) findViewById(R.id.user_asimid_txt);
        friendOperLayout = (LinearLayout) findViewById(R.id.friend_oper_layout);
        pushStatusLayout = (LinearLayout) findViewById(R.id.layout_forpushstatus);
        cardShareLayout = findViewById(R.id.user_card_share_layout);
        pushToggleBtn = (AKSwitchBtn) findViewById(R.id.signalchat_msg_push_toggle_btn);

        screenshotPunishLayout = (LinearLayout) findViewById(R.id.layout_screenshot_punish_layout);
        screenshotPunishBtn = (AKSwitchBtn) findViewById(R.id.signalchat_screenshot_punish_btn);

        addUserBtn = (Button) findViewById(R.id.adduser_btn);
        chatBtn = (Button) findViewById(R.id.btn_chat);
        videoCallBtn = (Button) findViewById(R.id.btn_video_call);
        llView = findViewById(R.id.ll_view);
        unstableBtn = (Button) findViewById(R.id.btn_unstable);
        voipBtn = (Button) findViewById(R.id.btn_voip);
        removeUserBtn = (ImageView) findViewById(R.id.rmv_user_btn);
        orgTxt = (TextView) findViewById(R.id.user_org_txt);
        labelTxt = findViewById(R.id.tv_label);
        // The assistant and the own account have no remove, push, screenshot, card-share,
        // organisation or label sections.
        if (AkeyChatUtils.isAKeyAssistant(jid) || UserManager.getInstance().isUserMebyJID(jid)) {
            AppLogger.info(LOGTAG, "is CustomerService jid!");
            removeUserBtn.setVisibility(View.GONE);
            pushStatusLayout.setVisibility(View.GONE);
            screenshotPunishLayout.setVisibility(View.GONE);
            cardShareLayout.setVisibility(View.GONE);
            orgTxt.setVisibility(View.GONE);
            labelTxt.setVisibility(View.GONE);
        }
        if (user != null) {
            // Writes the toggle state into the user first, because PushStatusTask reads
            // user.getPushStatus() to build the request and flips it back on failure.
            pushToggleBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (refreshing) return;
				user.setPushStatus(pushToggleBtn.isChecked());
				new PushStatusTask().execute();
			});
            // The screenshot-punish switch only shows the stored value. It is set without firing
            // events, disabled and dimmed, so the user cannot change it here.
            screenshotPunishBtn.setCheckedImmediatelyNoEvent(user.isScreenShotPunish());
            screenshotPunishBtn.setEnabled(false);
            screenshotPunishBtn.setAlpha(0.4f);
        }
        if (user == null) {
            if (mode == 0) {
                user = UserManager.getInstance().getUserIncontacters(jid);//获取联系人
            } else if (mode == 1) {
                user = UserManager.getInstance().getOneStrangerByName(jid.split("@")[0], true); //获取陌生人
                if (getIntent().getBooleanExtra("query_his_info", true)) {
                    EventBus.getDefault().post(new SimpleText(jid));//开始请求该人的详细信息
                }
            } else if (mode == 2) {
                user = UserManager.getInstance().getUserMe();
                if (user == null) {
                    AppLogger.debug(LOGTAG, "me mode, user is null .");
                }
            } else {
                AppLogger.info(LOGTAG, "other situation");
                user = UserManager.getInstance().getUserInfoByJid(jid);
            }
        }

        if (user != null) { //获取用户ason id
            // Empty IDs show a "not set" string instead of a blank field.
            if (StringUtils2.isEmptyString(user.getAkeyId())) {
                asimIdTxt.setText(R.string.asimid_not_set_long);
            } else {
                asimIdTxt.setText(user.getAkeyId());
            }
        }

        chatBtn.setOnClickListener(v -> startChat(jid));
        // The video button is wired only when both the video MCU and the server type support it;
        // otherwise it is hidden.
        if (isVideoCallSupported()) {
            videoCallBtn.setOnClickListener(v -> AkeyChatUtils.prepareAVCall(UserInfoActivity.this, user.getName(), true, true));
        } else {
            videoCallBtn.setVisibility(View.GONE);
        }
        // Disposing the previous observer before creating a new one keeps repeated initViews calls
        // from leaving old subscriptions alive.
        if (unstableChatSubscriber != null) {
            unstableChatSubscriber.dispose();
        }
        unstableChatSubscriber = new SafeObserver() {
            @Override
            public void onNext(Object value) {
                if (user == null) {
                    return;
                }
                UnStableManager.getIntance().createUnstableChat(user, UserInfoActivity.this, coreService);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        // throttleFirst lets only the first click in each 500 ms window reach onNext, so a double
        // tap starts one unstable chat.
        RxView.clicks(unstableBtn).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(unstableChatSubscriber);
        voipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user == null) {
                    return;
                }
                // For the assistant or the own account this button opens WebViewActivity with a
                // fixed "purpose" extra instead of calling; refreshUserViews relabels it for this
                // case. Other users get a voice call, with fast double taps ignored.
                if (AkeyChatUtils.isAKeyAssistant(jid) || UserManager.getInstance().isUserMebyJID(jid)) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("purpose", "0a9605c6e4f5d5b4");
                    startActivity(intent);
                } else {
                    if (!ClickGuard.isFastDoubleClick())
                        makeVoiceCall();
                }
            }
        });
        // There is no chat button for strangers or for oneself.
        if (mode == 1 || mode == 2) {
            chatBtn.setVisibility(View.GONE);
            llView.setVisibility(View.GONE);
        }
        //添加按钮
        addUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto-add enabled, an existing friend opens the single chat directly.
                // Otherwise an auto-add request is sent, the subscription is generated and pending
                // requests are checked. Without auto-add, the normal add-friend flow is used.
                if (AppConfigManager.getInstance().isAllowAutoAddFriend()) {
                    String userName = user.getName();
                    if (UserManager.getInstance().isMyFriend(userName)) {
                        AppLogger.warn(LOGTAG, "is my friend chat directly");
                        AkeyChatUtils.startChatActivity(UserInfoActivity.this, user.getJID(), null, "single", null);
                    } else {
                        UserManager.getInstance().requestAutoAddFriend(userName);
                        AkeyChatUtils.generateAutoAddFriendSub(userName, false, true, getIBaseActivity());
                        UserManager.getInstance().checkRequestAddFriend();
                    }
                } else {
                    AkeyChatUtils.addFriend(user, UserInfoActivity.this);
                }
            }
        });
        //移除按钮
        removeUserBtn.setOnClickListener(v -> AkeyChatUtils.deleteOneFriend(user, getIBaseActivity()));
        //点击用户头像屏幕出现大图
        avatarImg.setOnClickListener(new View.OnClickListener() {
            // Opens ImageActivity with the original avatar URI, passing the group name along if
            // the page was opened from a group; with no avatar it shows a toast.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String imgUri = user.getHeadImgOrignal();
                if (user != null) {
                    intent.putExtra("image_uri", imgUri);
                    String group_name = getIntent().getStringExtra("group_name_key");
                    if (group_name != null) {
                        intent.putExtra("group_name_key", group_name);
                    }
                    //没有头像
                    if (jid != null && user != null
                            && !TextUtils.isEmpty(imgUri)) {
                        intent.setClass(context, ImageActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(getString(R.string.not_set_avatar));
                    }
                }
            }
        });
        //备注名点击
        nicknameRemarkTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 8 comes back to onActivityResult case 8. A null remark is passed as
                // "" so the edit screen starts from an empty field.
                Intent intent = new Intent();
                intent.setClass(context, UserInfoModActivity.class);
                intent.putExtra("mod_type", 8);
                intent.putExtra("nicknameremark", user.getRemarkNickName() == null ? "" : user.getRemarkNickName());
                startActivityForResult(intent, 8);
            }
        });
        //名片分享
        cardShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The assistant's card cannot be shared; only a toast with its display name is
                // shown.
                if (AkeyChatUtils.isAKeyAssistant(user.getJID())) {
                    showToast(String.format(getString(R.string.card_customerservice_hint), user.getDisplayName()));
                    return;
                }
                //转发好友名片给别的聊天
                ChatMessage msg = new ChatMessage();
                JSONObject obj = new JSONObject();
                msg.setWith(userName);
                msg.setReadStatus("read");
                msg.setDir("send_message");
                msg.setFrom(UserManager.getInstance().getUserMe().getJID());
                msg.setType("card");
                msg.setDestroy("never_burn");
                msg.setmAttention(null);
                msg.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
                msg.setTimestamp(TimeUtils.getRightTime() + "");
                msg.setSecurity("encryption");
                MessageManager.setSecurity(msg, true);
                msg.setUniqueId(StringUtils2.genMessageUniqueId());
                obj.put("name", user.getName());
                obj.put("nickname", user.getDisplayNickName());
                obj.put("akeyid", user.getAkeyId());
                obj.put("photo_thumb_url", user.getHeadImgThumb());
                obj.put("card_type", "single");
                msg.setContent(obj.toString());
                msg.loadsCardInfo(obj.toString());
                AkeyChatUtils.prepareTransmitMsg(msg, UserInfoActivity.this);

            }
        });
        if (user == null) {
            handler.post(() -> {
                if (jid == null || !jid.contains("customerservice"))
                    user = UserManager.getInstance().getUserByName(StringUtils2.getUserNameByJid(jid), true);
                handler.sendEmptyMessage(handlerWhat);
            });
        } else {
            // With a user present, the views are drawn immediately rather than through the
            // handler.
            refreshUserViews();
        }
        // Explicit component and package, with BIND_AUTO_CREATE, so the core service is started if
        // it is not already running. The binding is undone in onDestroy.
        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(this.getPackageName());
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        //好友删除广播
        IntentFilter delListFilter = new IntentFilter();
        delListFilter.addAction(Constants.ROSTER_DELETED);
        registerReceiver(friendRemovedReceiver, delListFilter);
        registered = true;
    }

    /**
     * Both the MCU capability and the server type must hold for video, and the unstable button
     * depends on the same check.
     */
    private boolean isVideoCallSupported() {
        return VoIpManager.getInstance().isSupportVideoMcu() && VoIpManager.getInstance().isThreeTeeVideoServer();
    }

    @Override
    public void onResume() {
        super.onResume();
        titleBackBtn.setBackgroundColor(Color.TRANSPARENT); //设置返回按钮背景颜色

        //好友状态改变广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        intentFilter.addAction(Constants.ROSTER_PRESENCE_CHANGED);
        intentFilter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
        registerReceiver(userInfoReceiver, intentFilter);
        refreshUi();
        refreshActions();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(userInfoReceiver);
    }

    //修改界面返回
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Codes 50 and 51 carry add-friend verification tips,
        // and 8 carries an edited remark name.
        if (resultCode == RESULT_OK) {
            long noticeId = -1;
            switch (requestCode) {
                case 50:
                    // An empty tips string is treated the same as none.
                    String tips = data.getStringExtra("ver_tips_key");
                    if (tips == null || tips.length() == 0) {
                        tips = null;
                    }
                    // A first request creates its notice before sending. A return of -1 means the
                    // notice row was not written, and then nothing is sent, though the event is
                    // still posted and the page still closes.
                    noticeId = NoticeManager.getInstance().newAddFriendRequestNotice(user);
                    AppLogger.debug(LOGTAG, "noticeId=" + noticeId);
                    if (noticeId != -1) {
                        sendAddFriendRequest(tips, true);
                    } else {
                        AppLogger.debug(LOGTAG, "The database did not write data");
                    }
                    EventBus.getDefault().post(new FriendRequestSentEvent());
                    finish();
                    break;
                case 51:
                    // Code 51 resends a request; no new notice is created, and
                    // sendAddFriendRequest updates the tips on the existing one instead.
                    String tips1 = data.getStringExtra("ver_tips_key");
                    AppLogger.info(LOGTAG, "presence tips :" + tips1);
                    if (tips1 == null || tips1.length() == 0) {
                        tips1 = null;
                    }
                    sendAddFriendRequest(tips1, false);
                    EventBus.getDefault().post(new FriendRequestSentEvent());
                    finish();
                    break;
                case 8:
                    String remark = data.getStringExtra("nicknameremark");
                    // Null or empty input becomes "". The server task runs only when the value
                    // differs from the current remark, so reopening and saving unchanged sends
                    // nothing.
                    final String nickRemark = StringUtils2.empty(remark) ? "" : remark;
                    if (!nickRemark.equals(user.getRemarkNickName())) {
                        new SetRemarkNicknameTask(context, user.getJID(), nickRemark) {
                            @Override
                            protected void onRemarkDone(Boolean ok) {
                                if (!ok) {
                                    showToast(getString(R.string.nickname_remark_update_err));
                                } else {
                                    //修改本地用户备注名，刷新页面
                                    user.setRemarkNickName(nickRemark);
                                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);//save to db
                                    AppContext.sendRefreshUserInfo(user, "REQCODE_MOD_NICKNAMEREMARK");
                                }
                            }
                        }.execute();
                    }
                    break;
            }
        }
    }

    //发送添加好友请求
    private void sendAddFriendRequest(String tips, boolean isFirst) {
        try {
            AppLogger.info(LOGTAG, "adduser tips:" + tips);
            UserManager.getInstance().createSubscriber(jid, user.getDisplayName(), tips);
            if (isFirst) { //第一次请求显示发送成功提示
                showToast(getResources().getString(R.string.add_new_user));
            } else {
                NoticeManager.getInstance().updateAddFriendNoticeTips(jid, tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.add_new_user_failure));
            if (isFirst) {
                NoticeManager.getInstance().delNoticeByWith(jid);
            }
        }

    }

    //刷新操作栏
    private void refreshActions() {
        // The key icon is shown for the own account or a contact that has a non-empty binding ID,
        // and hidden for everyone else; afterwards the call buttons are recomputed.
        if ((user != null && AppConfigManager.getInstance().getUsername().equals(user.getName()))
                || UserManager.getInstance().contactersContainsKey(jid)) {
            if (user != null && user.getBindingID() != null && user.getBindingID().length() > 0) {
                modIcon.setVisibility(View.VISIBLE);
            }
        } else {
            modIcon.setVisibility(View.GONE);
        }
        updateSecurityButtons();
    }

    @Override
    public void onDestroy() {
        // Teardown only happens for a normal start that completed initViews. Otherwise the
        // EventBus registration, subscriber, binding and receiver may not exist.
        if (!mAbnormalStart) {
            if (registered) {
                EventBus.getDefault().unregister(this);
                unstableChatSubscriber.dispose();
                unbindService(serviceConnection);
                //注销好友删除广播
                unregisterReceiver(friendRemovedReceiver);
            }
        }
        super.onDestroy();
    }

    //聊天按钮界面
    protected void startChat(String jid) {
        if (UserManager.getInstance().contactersContainsKey(jid)) {
            AkeyChatUtils.startChatActivity(UserInfoActivity.this, jid, null, "single", null);
        } else {
            AppLogger.warn(LOGTAG, "create chat with unknow name " + jid);
        }
    }

    //显示用户头像

    private void showAvatar(User user) {
        AvatarImageManager.getInstance().displayUserAvatar(user, avatarImg);
    }

    /**
     * The phone number is derived from the account name, and a non-null contact name is appended
     * as "number (name)". Your own number is always shown; other users' numbers only when they
     * allow it, else a placeholder string.
     */
    private void updatePhoneText() {
        String cellPhone = "";
        if (user != null) {
            cellPhone = StringUtils2.getCellphoneByName(user.getName());
            if (user.getContactName() != null) {
                cellPhone = cellPhone + " (" + user.getContactName() + ")";
            }
        }
        if (mode == 2) { //我自己
            cellphoneTxt.setText(cellPhone);
        } else { //联系人
            if (user != null && user.isShowPhoneNumber()) {
                cellphoneTxt.setText(cellPhone);
            } else {
                cellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
            }
        }
    }

    //刷新用户界面
    protected void refreshUserViews() {
        // Both gender icons get bounds from their minimum size so they draw at their natural
        // dimensions once set.
        Drawable maleDrawable = getResources().getDrawable(R.drawable.ic_male_white);
        maleDrawable.setBounds(0, 0, maleDrawable.getMinimumWidth(), maleDrawable.getMinimumHeight());
        Drawable femaleDrawable = getResources().getDrawable(R.drawable.ic_female_white);
        femaleDrawable.setBounds(0, 0, femaleDrawable.getMinimumWidth(), femaleDrawable.getMinimumHeight());

        // The nickname, remark and screenshot state are filled only when a nickname exists;
        // otherwise the nickname line is hidden. An empty remark shows the default hint text.
        if (user != null && user.getNickName() != null) {
            if (!StringUtils2.isEmptyString(user.getNickName())) {
                nicknameTxt.setText(user.getDisplayNickName());
            } else {
                nicknameTxt.setText("");
            }
            if (!StringUtils2.isEmptyString(user.getRemarkNickName())) {
                nicknameRemarkTxt.setText(user.getRemarkNickName());
            } else {
                nicknameRemarkTxt.setText(getResources().getText(R.string.nickname_remark));
            }
            screenshotPunishBtn.setCheckedImmediatelyNoEvent(user.isScreenShotPunish());
        } else {
            nicknameTxt.setVisibility(View.GONE);
        }
        if (user == null) {
            if (mode == 0) {
                user = UserManager.getInstance().getUserIncontacters(jid);//获取联系人
            } else if (mode == 1) {
                user = UserManager.getInstance().getOneStrangerByName(jid.split("@")[0], true); //获取陌生人
                if (getIntent().getBooleanExtra("query_his_info", true)) {
                    EventBus.getDefault().post(new SimpleText(jid));//开始请求该人的详细信息
                }
            } else if (mode == 2) {
                user = UserManager.getInstance().getUserMe();
                if (user == null) {
                    AppLogger.debug(LOGTAG, "me mode, user is null .");
                }
            } else {
                AppLogger.info(LOGTAG, "other situation");
                user = UserManager.getInstance().getUserInfoByJid(jid);
            }
        }

        if (user != null && user.getGender() != null) {
            AppLogger.info(LOGTAG, "user gender is :" + user.getGender());
            // A non-zero value from getUserAKeyImage is a drawable id for the key icon; 0 leaves
            // the icon unchanged. The gender icon is female only when the value matches the
            // protobuf Female name, and male for any other value.
            int AKeyType = getIBaseActivity().getUserAKeyImage(user);
            if (AKeyType != 0) {
                Drawable AKeyImage = context.getResources().getDrawable(AKeyType);
                modIcon.setImageDrawable(AKeyImage);
            }
            if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                sexIcon.setImageDrawable(femaleDrawable);
            } else {
                sexIcon.setImageDrawable(maleDrawable);
            }
        } else {
            sexIcon.setVisibility(View.INVISIBLE);
        }

        if (user != null) {
            // Empty remark and region fall back to "not set" strings; organisation and label are
            // always overwritten from the user.
            if (StringUtils2.isEmptyString(user.getRemark())) {
                remarkTxt.setText(getResources().getText(R.string.remark_not_set));
            } else {
                remarkTxt.setText(user.getRemark());
            }
            if (StringUtils2.isEmptyString(user.getRegion())) {
                locationTxt.setText(getResources().getText(R.string.location_not_set));
            } else {
                locationTxt.setText(user.getRegion());
            }
            orgTxt.setText(user.getDutyOrgDisplayName(false));
            labelTxt.setText(user.getFormatLabel());
        }

        String cellPhone = "";
        if (user != null) {
            cellPhone = StringUtils2.getCellphoneByName(user.getName());
            if (user.getContactName() != null) {
                cellPhone = cellPhone + " (" + user.getContactName() + ")";
            }
        }
        showAvatar(user);

        if (mode == 2) { //我自己
            cellphoneTxt.setText(cellPhone);
        } else { //联系人
            if (user.isShowPhoneNumber()) {
                cellphoneTxt.setText(cellPhone);
            } else {
                cellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
            }
        }

        // A contact gets the full friend section: operations, unstable button, remark shortcut,
        // push switch, remove button, ID and phone, with the add button hidden. The assistant and
        // the own account then have most of these removed again, and the voice button relabelled.
        if (mode == 0) { //好友
            unstableBtn.setVisibility(View.VISIBLE);
            voipBtn.setText(getString(R.string.voice_call));
            friendOperLayout.setVisibility(View.VISIBLE); //展示好友操作栏
            unstableBtn.setVisibility(View.VISIBLE);
            addUserBtn.setVisibility(View.GONE);  //隐藏添加好友按钮
            nicknameRemarkTxt.setVisibility(View.VISIBLE);  //显示备注名快捷键
            pushStatusLayout.setVisibility(View.VISIBLE);
            removeUserBtn.setVisibility(View.VISIBLE);
            asimIdTxt.setVisibility(View.VISIBLE);
            cellphoneTxt.setVisibility(View.VISIBLE);
            if (!AkeyChatUtils.isAKeyAssistant(jid) && !UserManager.getInstance().isUserMebyJID(jid)) {
                nicknameRemarkTxt.setVisibility(View.VISIBLE);
            } else {
                nicknameRemarkTxt.setVisibility(View.GONE);  //隐藏客服备注名，客服不能修改备注名
                pushStatusLayout.setVisibility(View.GONE);
                cellphoneTxt.setText("");
                unstableBtn.setVisibility(View.GONE);
                voipBtn.setText(getString(R.string.wheel_im));
                asimIdTxt.setVisibility(View.GONE);
                cellphoneTxt.setVisibility(View.GONE);
                screenshotPunishLayout.setVisibility(View.GONE);
                cardShareLayout.setVisibility(View.GONE);
            }
        } else if (mode == 1 || mode == 2) {
            // Strangers also lose the label; both strangers and the own account lose the friend
            // operations, unstable button and push switch.
            if (mode == 1) {
                labelTxt.setVisibility(View.GONE);
            } //陌生人，没有我
            friendOperLayout.setVisibility(View.GONE);
            unstableBtn.setVisibility(View.GONE);
            pushStatusLayout.setVisibility(View.GONE);

            // Only a stranger, not yourself, gets the add button. It reads as chat when auto-add
            // is enabled and as add otherwise, and the ID row is hidden when the stranger has no
            // ID.
            if (user != null && AppConfigManager.getInstance().getUsername().equals(user.getName())) {
                //我自己
                addUserBtn.setVisibility(View.GONE);
            } else { //陌生人
                if (TextUtils.isEmpty(user.getAkeyId())) {
                    asimIdTxt.setVisibility(View.GONE);  //AKEY ID 为空时隐藏
                }
                cellphoneTxt.setVisibility(View.GONE);
                if (user != null && user.getGender() != null) {
                    if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                        sexIcon.setImageDrawable(femaleDrawable);
                    } else {
                        sexIcon.setImageDrawable(maleDrawable);
                    }
                } else {
                    sexIcon.setVisibility(View.INVISIBLE);
                }
                addUserBtn.setVisibility(View.VISIBLE);  //显示添加好友按钮
                if (AppConfigManager.getInstance().isAllowAutoAddFriend()) {
                    addUserBtn.setText(getString(R.string.chat_btn));
                } else {
                    addUserBtn.setText(getString(R.string.adduser_btn));
                }
                screenshotPunishLayout.setVisibility(View.GONE);//隐藏截屏惩罚功能
            }
            // Removing, remark editing and card sharing exist only for contacts.
            removeUserBtn.setVisibility(View.GONE);
            nicknameRemarkTxt.setVisibility(View.GONE);  //隐藏好友快捷键
            cardShareLayout.setVisibility(View.GONE);  //隐藏名片分享
        }
        // Syncs the push switch to the stored status without firing its listener.
        pushToggleBtn.setCheckedImmediatelyNoEvent(user.getPushStatus());
    }

    /**
     * Runs the push-status request off the UI thread. The result string is "success", "failed", or
     * null on timeout or exception, and onPostExecute handles it through handleResult.
     */
    public class PushStatusTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendPushStatusRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String sendPushStatusRequest(Void... params) {
            XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
            String receiver = jid;
            // The request carries "close" when the user's push status is true and "open" when it
            // is false, after the listener has already written the new toggle state.
            String status = user.getPushStatus() ? "close" : "open";
            PushStatusIq pushStatusIq = new PushStatusIq(receiver, status);
            // The collector is created before sending and filters on this IQ's stanza id, so the
            // matching reply cannot arrive unseen. nextResult waits up to Smack's default reply
            // timeout and returns null if nothing came back.
            StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(pushStatusIq.getStanzaId()));
            try {
                conn.sendStanza(pushStatusIq);
                PushStatusIq pushStatus = (PushStatusIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                // Handle a packetCollector timeout to prevent client from blocking on reads.
                if (pushStatus == null) {
                    AppLogger.info(LOGTAG, "server_unavaiable");
                    return null;
                } else if (pushStatus.isSuccess()) {
                    // A successful reply stores the server's version code under the
                    // "my_private_info" sync key.
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", pushStatus.getVersionCode());
                    return "success";
                } else {
                    return "failed";
                }
            } catch (Exception e) {
                // The collector is cancelled on the exception path too, so it is never left
                // registered on the connection.
                collector.cancel();
                e.printStackTrace();
                AppLogger.info(LOGTAG, "exception");
                return null;
            }
        }

        /**
         * On null or "failed", the switch and the user's push status are both flipped back to the
         * value from before the tap. On "success", the status the listener stored is persisted
         * through updateContactPushStatus.
         */
        protected void handleResult(String result) {
            if (result == null) {
                AppLogger.info(LOGTAG, "result is null");
                if (user != null) {
                    pushToggleBtn.setCheckedImmediatelyNoEvent(!user.getPushStatus());
                    user.setPushStatus(!user.getPushStatus());
                }
                return;
            } else if ("success".equals(result)) {
                AppLogger.info(LOGTAG, "result is success");
                UserManager.getInstance().updateContactPushStatus(user);
            } else {
                AppLogger.info(LOGTAG, "result is " + result);
                if (user != null) {
                    pushToggleBtn.setCheckedImmediatelyNoEvent(!user.getPushStatus());
                    user.setPushStatus(!user.getPushStatus());
                }
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void refreshUi() {
    }

    //发起语音通话
    private void makeVoiceCall() {
        // Starts a call to this user through CallInitiator, passing type 1.
        CallInitiator callInitiator = new CallInitiator(getIBaseActivity(), user, 1);
        callInitiator.makeCall();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the old one before initViews rereads its extras, so the same
        // instance shows the newly requested user.
        super.onNewIntent(intent);
        setIntent(intent);
        initViews();
    }

    /**
     * Runs on an EventBus background thread after initViews or refreshUserViews posts a
     * SimpleText. A fresh server copy is saved and becomes the shown user, and the group member's
     * pinyin is refreshed. Errors in that group lookup are only printed. The posted UserFlag
     * redraws the page on the main thread.
     */
    public void onEventAsync(SimpleText text) {
        User user = UserManager.getInstance().getOneStrangerFormServer(text.text.split("@")[0]);
        if (user == null) {
            AppLogger.warn(LOGTAG, "user info doesn't change.");
        } else {
            UserManager.getInstance().saveStrangerIntoDB(user);
            this.user = user;
            if (groupName != null) {
                try {
                    GroupUser gu = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]).getMemberByJID(jid);
                    gu.updatePinYin(gu.getDisplayName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            EventBus.getDefault().post(new UserFlag(false, this.user));
        }
    }

    public void onEventMainThread(UserFlag flag) {
        // Only a flag for the same account name triggers a redraw.
        if (user != null && flag.user.getName().equals(this.user.getName())) {
            refreshUserViews();
        }
    }

    public void onEventMainThread(ActivityEvent event) {
        // Each new instance posts ActivityEvent from onCreate, so every other open instance closes
        // and this one ignores its own event.
        if (event.getActivity() != this) {
            finish();
        }
    }

    public void onEventMainThread(UserHolder u) {
        // A UserHolder for the account on show closes the page.
        if (u.user != null && user != null && u.user.getName().equals(user.getName())) {
            finish();
        }

    }

    //手机号码弹窗
    private void showPhonePopup() {
        // The base activity's existing popup is reused when there is one. Otherwise a full-width
        // popup as tall as the screen minus the status bar is built, with call, SMS and cancel
        // buttons, and a tap on its background also dismisses it.
        PopupWindow pw = getIBaseActivity().getPopupWindow();
        if (pw == null) {
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View contentView = getLayoutInflater().inflate(R.layout.popup_user_info, null);
            pw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(contentView, pw);
            pw.setTouchable(true);
            pw.setOutsideTouchable(true);
            pw.setBackgroundDrawable(new BitmapDrawable(getResources()));

            Button btn_call = (Button) contentView.findViewById(R.id.btn_call);
            Button btn_send_sms = (Button) contentView.findViewById(R.id.btn_send_sms);
            btn_call.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                AkeyChatUtils.startCallPhone(getIBaseActivity(), user.getPhone());
            });

            contentView.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            btn_send_sms.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                AkeyChatUtils.startSendSMS(UserInfoActivity.this, user.getPhone(), null);
            });
            Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(v -> getIBaseActivity().dismissPopup());
        }
        pw.setAnimationStyle(0);
        // Anchored to the decor view and moved up by its own height, so the popup covers the
        // window instead of dropping below it.
        pw.showAsDropDown(getWindow().getDecorView(), 0, -pw.getHeight());
    }
}
