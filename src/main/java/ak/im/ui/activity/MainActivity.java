/*
 * Runs the app's main screen: a pager of tab fragments that cannot be swiped, a left sliding menu
 * with the signed-in user's profile and online desktop sessions, a full-screen popup of shortcuts,
 * and a floating button that toggles security mode. onCreate resolves the launching intent and
 * routes share, view and custom share actions. It then builds the tabs, registers a broadcast
 * receiver and EventBus, and starts the lock, upgrade and permission checks. Later EventBus events
 * and broadcasts refresh the profile, the security colours, the workspace tab and the upgrade
 * dialog on the main thread. currentTab, the loading flag and the onlineSessions list are shared
 * across these paths.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.DownloadProgressEvent;
import ak.event.ForbiddenModifyBasicInfoEvent;
import ak.event.UpgradeEvent;
import ak.event.OnlineSessionsChangedEvent;
import ak.event.OptionalText;
import ak.event.SecurityModeChangedEvent;
import ak.event.IntentHolder;
import ak.event.UserEvent;
import ak.event.MessageTypeEvent;
import ak.event.MyInfoChangedEvent;
import ak.event.ToastEvent;
import ak.event.UserCountEvent;
import ak.event.UserMeMissingEvent;
import ak.event.UserPublicSetResult;
import ak.event.ToggleEvent;
import ak.event.WorkspaceChangedEvent;
import ak.presenter.LoginView;
import ak.f.presenter.BaseLoginPresenter;
import ak.rx.SafeObserver;
import ak.im.listener.ResultCallback;
import app.AppContext;
import app.Constants;
import app.R;
import ak.im.task.DeactivateAkeyPasscodeTask;
import app.im.module.OnlineSession;
import app.im.module.User;
import app.im.module.EnterpriseInfo;
import app.im.module.OnlineSessionPage;
import app.im.module.ThirdAppInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.IntentManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UpgradeManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.OnlineSessionsManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.settings.AboutAPPActivity;
import ak.im.ui.activity.settings.ManageOnlineSessionsActivity;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.fragment.ArticleListFragment;
import ak.im.ui.fragment.WorkSpaceFragment;
import app.im.ui.view.FloatActionButton;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.SlidingMenu;
import app.im.ui.view.TabsAdapter;
import ak.im.ui.view.contract.LoginResultView;
import app.im.ui.view.DeviceAdapter;
import app.im.ui.view.UpgradeDialogHelper;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.DeviceUtils;
import app.chat.utils.ShareUtil;
import app.chat.utils.StringUtils2;
import app.chat.utils.ScreenUtils;
import app.chat.utils.AkeyChatUtils;
import ak.handler.SecurityExitThread;
import app.smack.LoginResult;
import app.view.AKAlertDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.huawei.android.hms.agent.HMSAgent;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.zxing.CaptureActivity;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements LoginResultView so the login presenter created in initMainView can show its dialogs
 * and toasts here. onClick maps the bottom tab views to pager positions.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends OldActivity
        implements LoginResultView, View.OnClickListener {

    private static final String TAG = "MainActivity";

    private SlidingMenu slidingMenu;
    private TextView messagePaoPaoText;
    private View groupChatItem;
    private View scanItem;
    private View addFriendItem;
    private View videoCallItem;
    private View akeyTeamItem;
    private View popupRootView;

    /**
     * onlineDeviceAdapter draws onlineSessions in the slide menu. loading is one flag shared by
     * the query and the delete, so either request is refused while the other runs. Each observer
     * is disposed before its replacement is made.
     */
    private DeviceAdapter onlineDeviceAdapter;
    private long onlineTotalCount;
    private boolean loading;
    private SafeObserver<OnlineSessionPage> queryObserver;
    private SafeObserver<String> deleteObserver;



    /**
     * The intent still to be acted on. A branch of handleIntentAction clears it once it is
     * consumed. A share that waits for security mode leaves it set, so secModeListener or the
     * passcode result can rerun handleIntentAction and send it.
     */
    private Intent actionIntent;

    private Intent startIntent;
    private LoginView loginChecker;
    private AKAlertDialog loginResultDialog;

    private Context activityContext;

    /**
     * Set only by the finish override. onCreate and onResume read it, so nothing is built or
     * refreshed once finish has been called.
     */
    private boolean isFinishing;
    private View fakeStatusBar;
    private UpgradeDialogHelper upgradeDialog;

    View slideMenuView;
    private TabsAdapter tabsAdapter;
    private NonSwipeableViewPager viewPager;
    private FloatActionButton akeyButton;
    private TextView titleSearch;
    private View messageTab;
    private View contactsTab;
    private View newsTab;
    private View appTab;
    private TextView messageTabText;
    private TextView contactsTabText;
    private TextView newsTabText;
    private TextView appTabText;
    private ImageView titleNameImage;

    /**
     * Extras key and value of a close-system-dialogs broadcast. The value marks the long-press
     * power menu, which the receiver does not treat as leaving the app.
     */
    final String reasonKey = "reason";
    final String globalActionsReason = "globalactions";
    private ImageView moreButton = null;
    private PopupWindow popupWindow = null;
    private View popupView = null;
    /**
     * Created with the activity on the main thread, so its delayed posts run there: the first
     * slide menu setup and the popup dismissal.
     */
    private Handler handler = new Handler();

    private boolean serviceStarted = false;
    private ListView onlineDeviceList = null;
    /**
     * Backing list handed to DeviceAdapter. It is cleared and refilled in place rather than
     * replaced, so the adapter always sees the current entries.
     */
    private List<OnlineSession> onlineSessions = new ArrayList<>();

    private LinearLayout headLayout = null;
    private LinearLayout userDeviceLayout = null;

    private ImageView userAvatarImage = null;
    private ImageView sexIcon = null;
    private TextView myNickText = null;
    private TextView asimIdText = null;
    private TextView asimIdMenuText = null;

    private TextView enterpriseNameText = null;
    /**
     * Cached user me, set by refreshMyInfoView. The QR code click, updateAsimIdView and
     * onActivityResult read this field. The AKey id click looks the user up afresh instead.
     */
    private User userMe = null;

    private String akeyId = null;

    /**
     * One spring system serves every popup animation. Each spring it makes is destroyed when it
     * comes to rest.
     */
    private SpringSystem springSystem = SpringSystem.create();

    /**
     * Set in onCreate just before the views are built; initMainView logs the elapsed time from it.
     * It is static, so it holds the value from the most recent onCreate.
     */
    public static long createTime = 0l;

    /**
     * Acts on actionIntent by its action. Without a prior login, it forwards the intent in an
     * IntentHolder aimed at AKeyLauncherActivity and starts the launcher. After login, ACTION_SEND
     * needs security mode and ACTION_VIEW goes to the browser handler. The custom share action
     * looks up the sharing app first. Any other action, null included, triggers the AV push check.
     * A null actionIntent is only logged.
     */
    public void handleIntentAction() {
        boolean appHadLogin = AKApplication.isAppHadLogin();
        if (actionIntent != null) {
            String action = actionIntent.getAction();
            if (!appHadLogin) {
                IntentHolder holder = new IntentHolder();
                holder.intent = actionIntent;
                holder.targetClass = AKeyLauncherActivity.class;
                EventBusUtils.sendEvent(holder);
                AkeyChatUtils.startLauncherActivityIntent(actionIntent,this);
                return;
            } else {
                AppLogger.i(TAG, "action is:" + action);
                if (Intent.ACTION_SEND.equals(action)) {
                    // A share is not consumed while security mode is off. Only a toast is shown
                    // and actionIntent stays set, so a later successful switch reruns this method
                    // and sends it.
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(getString(R.string.before_share_you_should_open_sec_mode));
                    } else {
                        handleOutsideIntent(actionIntent);
                        actionIntent = null;
                    }
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    // Lock mode 3 is the one case that passes false. Every other mode passes true
                    // to the browser handler.
                    boolean doNotCheckSupportRawUrl = AppConfigManager.getInstance().getLockMode() != 3;
                    AkeyChatUtils.handleBrowserOpenEvent(actionIntent, doNotCheckSupportRawUrl,this);
                    actionIntent = null;
                } else if ("com.view.asim.gov.ak_share_action".equals(action)) {
                    String outerData = AkeyChatUtils.parseOuterActionData(actionIntent);
                    // The intent is copied to shareIntent and actionIntent is cleared before the
                    // asynchronous lookup. A rerun of this method therefore cannot start a second
                    // lookup for the same share.
                    Intent shareIntent = actionIntent;
                    actionIntent = null;
                    JSONObject jsonObject = null;
                    // A payload that fastjson cannot parse leaves jsonObject null. The share is
                    // then dropped without any lookup.
                    try {
                        jsonObject = JSONObject.parseObject(outerData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        String appId = jsonObject.getString("ak_share_app_id");

                        // The app id from the payload is queried on an io thread. The result
                        // arrives on the main thread, where handleAKShareIntent can use the
                        // activity.
                        MessageManager.getInstance().
                                queryThirdAppInfo(appId).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SafeObserver<ThirdAppInfo>() {
                                    // Guards against several emissions: only the first
                                    // ThirdAppInfo triggers handleAKShareIntent, and later ones
                                    // are logged and ignored.
                                    boolean handled = false;

                                    @Override
                                    public void onNext(ThirdAppInfo appInfo) {
                                        AppLogger.i(TAG, "check app info:" + appInfo);
                                        if (handled) {
                                            AppLogger.w(TAG, "ignore this");
                                            return;
                                        }
                                        // Uses the intent taken when the query started.
                                        AkeyChatUtils.handleAKShareIntent(shareIntent, MainActivity.this);
                                        handled = true;
                                    }
                                });
                    }

                } else {
                    IntentManager.getSingleton().checkAVPushIntent();
                }
            }
        } else {
            AppLogger.w(TAG, "main intent is null");
        }
    }

    /**
     * The launch intent may carry the real purpose as a parcelable extra; otherwise the launch
     * intent itself is the action. Setup after handleIntentAction is skipped once finish has been
     * called. EventBus registration follows initMainView, so the WorkspaceChangedEvent handler
     * finds tabsAdapter already built.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityContext = this;

        super.onCreate(savedInstanceState);

        // On devices where DeviceUtils.isMeizuFlymeOS reports true, the status bar is made
        // translucent before the layout is set.
        if (DeviceUtils.isMeizuFlymeOS()) {
            getIBaseActivity().translucentStatusBar();
        }

        setContentView(R.layout.activity_main);
        // Must follow setContentView, because adjustStatusBar looks up the fake status bar view in
        // the layout.
        adjustStatusBar();
        startIntent = getIntent();
        actionIntent = startIntent.getParcelableExtra("enter_main_activity_purpose_key");
        AppLogger.i(TAG, "check start intent:" + startIntent + ",purpose:" + actionIntent);
        if (actionIntent == null) {
            actionIntent = startIntent;
        }
        handleIntentAction();
        if (!isFinishing) {
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis()-AKApplication.startTime,"from application init and main activity create start");
            createTime = System.currentTimeMillis();
            registerActionReceiver();
            initMainView();
            EventBus.getDefault().register(this);
            // the sign-in's sync may have opened or closed the workspace while the tabs were built, unheard
            onEventMainThread(new WorkspaceChangedEvent());
            // Once the tabs exist, these steps run in order: pending chat intents, the immediate
            // lock, the upgrade check task, the storage permission request and the notification
            // hint.
            IntentManager.getSingleton().handleChatIntent();
            AKeyManager.getInstance().startNowLock(this);
            UpgradeManager.getSingleton().startCheckUpgradeTask(false,null);
            // A denied read-storage permission is passed to handleStorageDenied. A grant needs
            // nothing further.
            getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (!aBoolean) {
                        AkeyChatUtils.handleStorageDenied(getIBaseActivity());
                    }
                }
            });
            if(!getIBaseActivity().isAllowSendNotification()){
                getIBaseActivity().showNotificationLimitHint("");
            }
            // A zero-delay timer on the io scheduler moves push-service setup off the main thread.
            // HMS is initialized, connected and asked for a token only when
            // AKApplication.getPushType equals the literal checked here.
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick->{
                if("huawei".equals(AKApplication.getPushType())) {
                    HMSAgent.init(MainActivity.this);
                    HMSAgent.connect(MainActivity.this, null);
                    HMSAgent.Push.getToken(rtnCode -> AppLogger.i(TAG, "get token end:" + rtnCode));
                }

            });

        } else {
            AppLogger.i(TAG, "we will finish main activity so return");
        }
    }

    /**
     * Looks up the fake status bar view once and caches it. adjustStatusBar and
     * updateStatusBarColor both call this first, so either may run before the other.
     */
    private void initStatusBarView(){
        if (fakeStatusBar == null) {
            fakeStatusBar = findViewById(R.id.v_fake_status_bar);
        }
    }

    /**
     * From Lollipop on, content is laid out under a transparent system status bar. The fake bar is
     * sized to ScreenUtils.getStatusBarHeight to fill that strip. On older versions the fake bar
     * collapses to height 0.
     */
    private void adjustStatusBar() {
        initStatusBarView();
        ViewGroup.LayoutParams params = fakeStatusBar.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_absolute));
            params.height = ScreenUtils.getStatusBarHeight();
        } else params.height = 0;
        fakeStatusBar.setLayoutParams(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Separates the first onResume, which defers the slide menu setup by 500 ms, from later ones,
     * which set it up at once.
     */
    private boolean firstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing) {
            // setupSlidingMenu builds the menu only on its first call and afterwards just
            // refreshes the profile, so each resume updates it. Until the deferred first build
            // runs, slidingMenu is null and refreshMyInfoView returns early.
            if (firstResume) {
                handler.postDelayed(() -> setupSlidingMenu(), 500);
                firstResume = false;
            } else {
                setupSlidingMenu();
            }
            refreshSecurityView();
            // loginChecker is created in initMainView, which onCreate runs whenever it has not
            // skipped setup because of finishing.
            loginChecker.checkLoginStatusAndHintIfNecessary();
        } else {
            AppLogger.i(TAG, "we will finish main activity so return");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        isFinishing = true;
        super.finish();
    }

    /**
     * Handles the broadcasts registered in registerActionReceiver. On close-system-dialogs or
     * screen off, it may turn security mode off; this needs auto-close set and plain mode
     * supported. Key status updates restyle the security views and, once the slide menu exists,
     * the profile. The other registered actions match no branch and are only logged.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches no branch below.
            String action = (intent != null ? intent.getAction() : null);
            AppLogger.i(TAG, "rcv :" + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                String reason = intent.getStringExtra(reasonKey);
                AppLogger.i(TAG, "run in bg!  " + reason);
                // The checks run in order and the first match wins: an active call or three-way
                // call, then a bound ABKey with a current user, then the power-menu reason.
                // Deactivation is considered only when none of these applies.
                if (VoIpManager.getInstance().getmCurrentCall() != null || VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
                    AppLogger.w(TAG, "there is a user is callling.");
                } else if (UserManager.getInstance().getCurrentUserMeObject() != null
                        && AKeyManager.getInstance().isBindABKey()) {
                    AppLogger.i(TAG, "run in background,akey the type is abkey");
                } else if (globalActionsReason.equals(reason)) {
                    AppLogger.w(TAG, "SYSTEM_DIALOG_REASON_LONG_POWER_KEY");
                } else {
                    boolean isSecurityAutoClose = AppConfigManager.getInstance().isSecurityAutoClose();
                    if (isSecurityAutoClose && AKeyManager.isSecurity()) {
                        if (AppConfigManager.getInstance().isSupportPlainMode()) {
                            // The passcode deactivation task shows the security-stopped toast only
                            // when it reports success.
                            new DeactivateAkeyPasscodeTask(context, deactiveResult -> {
                                if (deactiveResult) {
                                    getIBaseActivity().showToast(R.string.sec_mode_stop);
                                }
                            }, false).exec();
                        } else {
                            AppLogger.w(TAG, "this ver do not support plain mode");
                        }
                    }
                }
            } else if (Constants.ABKEY_STATUS_UPDATE.equals(action)
                    || Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                AppLogger.i(TAG, "AKEY_STATUS_UPDATE:" + action);
                refreshSecurityView();
                if (slideMenuView != null) {
                    refreshMyInfoView();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                AppLogger.i(TAG, "ACTION_SCREEN_ON");
            }
        }
    };

    /**
     * Guards registerReceiver and unregisterReceiver so that neither runs twice. onDestroy
     * unregisters only what onCreate registered.
     */
    private boolean receiverRegistered = false;

    private void registerActionReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Constants.LOGIN_ERR_ACCOUNT_OR_PASS);
            filter.addAction(Constants.STOP_SERVICE_DONE);
            filter.addAction(Constants.ABKEY_STATUS_UPDATE);
            filter.addAction(Constants.AUKEY_STATUS_UPDATE);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // The highest priority asks for delivery ahead of other receivers when these actions
            // arrive as ordered broadcasts.
            filter.setPriority(Integer.MAX_VALUE);
            registerReceiver(actionReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterActionReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Creates the login presenter and wires the title bar, tabs and floating button. It then
     * decides whether to switch on security mode by itself. That is tried only when security is
     * off, auto-close is off and the app has logged in. A user whose passcode switch is on gets
     * the immediate lock instead.
     */
    @SuppressLint("CheckResult")
    private void initMainView() {
        long checkTime = System.currentTimeMillis();
        loginChecker = new BaseLoginPresenter(this);
        initLoginSuccessView();
        AKeyManager.showSecModeSwitch(akeyButton);
        AKeyManager.getInstance().noWorkAKeySendScanMessage();
        boolean auto = AppConfigManager.getInstance().isSecurityAutoClose();
        boolean sec = AKeyManager.isSecurity();
        boolean hadLogin = AKApplication.isAppHadLogin();
        AppLogger.i(TAG, "check flag value,is-auto-close:" + auto + ",is-security-mode:" + sec + ",is login :" + hadLogin);
        if (akeyButton != null && !sec && !auto && hadLogin) {
            Observable.timer(300L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> {
                                // Rechecked after the 300 ms delay, since security mode may have
                                // turned on meanwhile. The floating button is clicked only if
                                // security is still off and the user's passcode switch is off.
                                if (AKeyManager.isSecurity()) return;
                                User currentUser = UserManager.getInstance().getUserMe();
                                if (currentUser != null && !currentUser.getPasscodeSwitch())
                                    akeyButton.performClick();
                            }
                    );
        }
        AppLogger.i(TAG, "enter main inter face,time diff:" + (System.currentTimeMillis() - createTime));
        User userMe = UserManager.getInstance().getUserMe();
        if(userMe != null && userMe.getPasscodeSwitch()) {
            AKeyManager.getInstance().startNowLock();
        }
        AppLogger.i(TAG, "check init view time diff:" + (System.currentTimeMillis() - checkTime));
    }

    /**
     * Binds the title bar and tab views and their listeners, then builds the pager through
     * setupFragments, which needs the tab views found here. The more button hides the floating
     * button while the popup opens; the popup's dismiss listener shows it again.
     */
    public void initLoginSuccessView() {
        messageTab = findViewById(R.id.tab_message_layout);
        contactsTab = findViewById(R.id.tab_contacts_layout);
        newsTab = findViewById(R.id.tab_news_layout);
        appTab = findViewById(R.id.tab_app_layout);
        messageTabText = (TextView) findViewById(R.id.tab_message);
        contactsTabText = (TextView) findViewById(R.id.tab_contacts);
        newsTabText = (TextView) findViewById(R.id.tab_news);
        appTabText = (TextView) findViewById(R.id.tab_app);


        messagePaoPaoText = (TextView) findViewById(R.id.message_paopao_txt);
        moreButton = (ImageView) findViewById(R.id.more_btn);
        moreButton.setOnClickListener(view -> {
            akeyButton.setVisibility(View.GONE);
            togglePopupMenu();
        });
        titleNameImage = (ImageView) findViewById(R.id.ivTitleName);
        titleSearch = (TextView) findViewById(R.id.title_search);
        // floating button that switches the security mode
        akeyButton =  (FloatActionButton) findViewById(R.id.aukey_online_img);
        titleSearch.setOnClickListener(view -> {
            // Search opens global search on every tab except news and workspace. On those two tabs
            // the title shows a label instead of a search hint.
            Fragment selectFragment = tabsAdapter.getItem(currentTab);
            if (selectFragment instanceof ArticleListFragment || selectFragment instanceof WorkSpaceFragment) {
                AppLogger.w(TAG, "ignore article or workspace index:" + currentTab);
            } else {
                AkeyChatUtils.startSearchActivity(this, "global_search");
            }
        });

        titleNameImage.setOnClickListener(view -> slidingMenu.toggle(true));
        titleNameImage.setOnLongClickListener(view -> {
            // The range check covers currentTab still being -1 and a list that has shrunk. The
            // long press is consumed whether or not a list scrolls.
            if (currentTab >= 0 && currentTab < tabsAdapter.getCount()) {
                Fragment selectFragment = tabsAdapter.getItem(currentTab);
                if (selectFragment instanceof SessionFragment) {
                    ((SessionFragment) selectFragment).scrollToHead();
                } else if (selectFragment instanceof ArticleListFragment) {
                    ((ArticleListFragment) selectFragment).scrollToHead();
                } else if (selectFragment instanceof ContactOrgArchFragment) {
                    ((ContactOrgArchFragment) selectFragment).scrollToHead();
                }
            }
            return true;
        });
        // Long-pressing search toggles security mode only when plain mode is supported. The
        // floating button toggles it in every configuration.
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            titleSearch.setOnLongClickListener(view -> {
                getIBaseActivity().openOrCloseSecMode(secModeListener);
                return true;
            });
        }
        akeyButton.setOnClickListener(view -> {
            getIBaseActivity().openOrCloseSecMode(secModeListener);
        });
        setupFragments();
    }

    /**
     * Callback for openOrCloseSecMode. With plain mode supported, result 3 reruns
     * handleIntentAction so a held-back share is sent, then confirms security mode. Any other
     * result shows the network error toast. Without plain mode it does nothing.
     */
    ResultCallback secModeListener = result -> {
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            if (result != 3) {
                getIBaseActivity().showToast(getString(R.string.security_switch_fail_for_net_err));
            } else {
                handleIntentAction();
                getIBaseActivity().showToast(getString(R.string.sec_mode_running));
            }
        }
    };

    /**
     * On its first call, builds the left menu and attaches it to the activity. It wires the
     * profile, settings, devices, broadcast, member centre and QR code entries, then queries
     * online desktop sessions. Every call, first or not, ends with refreshMyInfoView.
     */
    @SuppressLint("CheckResult")
    private void setupSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(SlidingMenu.LEFT);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            // 设置渐入渐出效果的值
            slidingMenu.setFadeDegree(0.35f);
            slidingMenu.attachToActivity(this,
                    SlidingMenu.SLIDING_CONTENT, true);
            LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            slideMenuView = inflater.inflate(R.layout.slide_menu, null);

            // 设置按钮
            slideMenuView.findViewById(R.id.start_settings_layout).setOnClickListener(view -> {
                Intent settingIntent = new Intent();
                settingIntent.setClass(activityContext, SettingsActivity.class);
                startActivity(settingIntent);
                // The menu is toggled 200 ms after settings is started, not at the same moment.
                slidingMenu.postDelayed(() -> {
                    slidingMenu.toggle();
                }, 200);
            });
            slidingMenu.setMenu(slideMenuView);
            slidingMenu.setSlidingEnabled(true);


            LinearLayout myEnterpriseLayout = (LinearLayout) slideMenuView.findViewById(R.id.my_enterprise_layout);
            enterpriseNameText = (TextView) slideMenuView.findViewById(R.id.my_enterprise_name_txt);
            myEnterpriseLayout.setVisibility(View.VISIBLE);
            ImageView modifyView = (ImageView) slideMenuView.findViewById(R.id.iv_modify);
            modifyView.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setClass(activityContext, ProfileActivity.class);
                startActivity(intent);
            });

            headLayout = (LinearLayout) slideMenuView.findViewById(R.id.ll_head);
            headLayout.setOnClickListener(view -> {
                startActivity(new Intent(activityContext, ProfileActivity.class));
            });

            userDeviceLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_device_layout);
            userDeviceLayout.setOnClickListener(view -> {
                startActivity(new Intent(activityContext, ManageOnlineSessionsActivity.class));
            });
            userAvatarImage = (ImageView) slideMenuView.findViewById(R.id.user_avatar_img);
            sexIcon = (ImageView) slideMenuView.findViewById(R.id.sex_icon);
            ImageView qrCode = (ImageView) slideMenuView.findViewById(R.id.qr_code);
            myNickText = (TextView) slideMenuView.findViewById(R.id.tv_my_nick);
            asimIdMenuText = (TextView) slideMenuView.findViewById(R.id.user_asimid_txt_menu);
            asimIdText = (TextView) slideMenuView.findViewById(R.id.user_asimid_txt);
            LinearLayout asimIdLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_asimid_layout);
            LinearLayout asimIdMenuLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_asimid_menu_layout);
            slideMenuView.findViewById(R.id.tv_broadcast_message).setOnClickListener(v->startActivity(new Intent(MainActivity.this,BroadcastMessageActivity.class)));
            slideMenuView.findViewById(R.id.tv_member_center).setOnClickListener(v->startActivity(new Intent(MainActivity.this,ak.im.ui.activity.viporder.MemberCenterActivity.class)));
            // Looked up through the activity rather than slideMenuView. The list must therefore be
            // in the activity's view tree once the menu is attached.
            onlineDeviceList = (ListView) findViewById(R.id.lv_online_device);
            onlineDeviceAdapter = new DeviceAdapter(activityContext, onlineSessions);
            onlineDeviceList.setAdapter(onlineDeviceAdapter);
            // 长按
            RxAdapterView.itemLongClicks(onlineDeviceList)
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .subscribe(integer -> {
                        // The emitted value is the long-pressed position, which
                        // confirmDeleteSession uses as an index into onlineSessions. Long presses
                        // are throttled to one per 500 ms.
                        confirmDeleteSession(integer);
                    });
            // click opens the online session management page
            RxAdapterView.itemClicks(onlineDeviceList)
                    .throttleFirst(2L, TimeUnit.SECONDS)
                    .subscribe(integer -> {
                        // Taps are throttled to one per 2 s, so repeated taps within that window
                        // open no second management screen.
                        startActivity(new Intent(activityContext, ManageOnlineSessionsActivity.class));
                    });
            asimIdMenuLayout.setOnClickListener(asimIdClickListener);
            asimIdText.setLongClickable(false);
            asimIdText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            asimIdText.setOnClickListener(asimIdClickListener);
            qrCode.setOnClickListener(v -> {
                // Uses the cached userMe that refreshMyInfoView set, not a fresh lookup. Without
                // an AKey id the tap does nothing.
                if (userMe != null && userMe.getAkeyId() != null) {
                    AkeyChatUtils.startQRCodeActivity(this,"userinfo",userMe.getName(), userMe.getAkeyId());

                }
            });
            // The first device query runs only while the menu is built. Later refreshes come from
            // OnlineSessionsChangedEvent and from successful deletes.
            queryOnlineDesktopSessions();
        }
        refreshMyInfoView();
    }

    /**
     * The check and the share both use the id from a fresh getUserMe.
     */
    View.OnClickListener asimIdClickListener = view -> {
        User userMe = UserManager.getInstance().getUserMe();
        String akeyId = null;
        if (userMe != null) {
            akeyId = userMe.getAkeyId();
        } else AppLogger.e(TAG, "click my asim id but me is null");
        // A non-empty id is shared. A missing id with a known user opens ModifyAsimIdActivity for
        // request 52, which onActivityResult answers by redrawing the id views. With no user at
        // all, only the error is logged.
        if (akeyId != null && akeyId.length() > 0) {
            // share my asimId with others
            ShareUtil shareUtil = new ShareUtil(this,activityContext);
            shareUtil.startShare(true, akeyId);
        } else if (userMe != null) {
            Intent intent = new Intent(activityContext, ModifyAsimIdActivity.class);
            intent.putExtra("user_jid", userMe.getJID());
            startActivityForResult(intent, 52);
        }
    };

    /**
     * Asks before deleting the desktop session at the long-pressed position. Confirm passes its id
     * to deleteDesktopSessions; cancel or a touch outside only closes the dialog.
     */
    private void confirmDeleteSession(Integer integer) {
        AKAlertDialog dialog = new AKAlertDialog(activityContext);
        dialog.setTip(getString(R.string.whether_delete_desktop_session));
        // The session id is read at the long press, while the position still matches the list.
        String sessionId = onlineSessions.get(integer).getSessionid();
        dialog.setPositiveButton(activityContext.getString(R.string.confirm), view -> {
            deleteDesktopSessions(sessionId);
            dialog.dismiss();
        });
        dialog.setNegativeButton(activityContext.getString(R.string.cancel), view -> {
            dialog.dismiss();
        });
        dialog.setCanceledOnTouchOutside(true).show();
    }

    /**
     * Runs the blocking delete on an io thread and reports on the main thread. It is refused while
     * loading is set, which a running query also sets. A "success" reply shows a toast and queries
     * the list again; any other string shows the failure toast. onNext, onComplete and onError
     * each clear loading.
     */
    public void deleteDesktopSessions(String sessionId) {
        if (loading) {
            AppLogger.w(TAG, "is loading.");
            return;
        }
        loading = true;
        if (deleteObserver != null) {
            deleteObserver.dispose();
        }
        deleteObserver = new SafeObserver<String>() {
            @Override
            public void onComplete() {
                AppLogger.i(TAG, "onCompleted");
                loading = false;
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                loading = false;
            }

            @Override
            public void onNext(String string) {
                AppLogger.i(TAG, "onNext");
                loading = false;
                if ("success".equals(string)) {
                    Toast.makeText(activityContext,"删除成功",Toast.LENGTH_SHORT).show();
                    queryOnlineDesktopSessions();
                }else {
                    Toast.makeText(activityContext,"删除失败",Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The emitter completes right after its single value, so a successful call reaches both
        // onNext and onComplete. An exception thrown by the manager inside create ends in onError.
        Observable.<String>create(wt -> {
            wt.onNext(OnlineSessionsManager.getInstance().deleteDesktopSessions(sessionId));
            wt.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(deleteObserver);
    }

    /**
     * Fetches the current page of desktop sessions on an io thread and mirrors it into
     * onlineSessions. It returns at once when the app has not logged in, when a login is running,
     * or when loading is already set. A null page emits nothing and just completes, so the list
     * stays as it was.
     */
    public void queryOnlineDesktopSessions() {
        if(! AKApplication.isAppHadLogin() | ConnectionManager.Companion.getInstance().isDoLogin()){
            AppLogger.w(TAG,"forbidden query do not continue");
            return;
        }
        if(loading){
            AppLogger.w(TAG, "is loading.");
            return;
        }
        loading = true;
        if(queryObserver !=null){
            queryObserver.dispose();
        }
        queryObserver = new SafeObserver<OnlineSessionPage>() {
            @Override
            public void onComplete() {
                AppLogger.i(TAG,"onCompleted");
                loading = false;
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                loading = false;
            }

            @Override
            public void onNext(OnlineSessionPage page) {
                AppLogger.i(TAG,"onNext");
                loading = false;
                if(page == null){
                    AppLogger.w(TAG,"query info is null");
                    return;
                }
                onlineTotalCount = page.getmTotalCount();
                List<OnlineSession> sessions =page .getmOnlineSessions();
                // The list is cleared before the check, so a page with a total of 0 or no entries
                // empties the device list. For example, a total of 3 with 3 sessions refills the
                // list with those 3. The adapter is notified in both branches.
                onlineSessions.clear();
                if( onlineTotalCount != 0L && sessions.size() != 0) {
                    onlineSessions.addAll(sessions);
                    onlineDeviceAdapter.notifyDataSetChanged();
                }else onlineDeviceAdapter.notifyDataSetChanged();
            }
        };
        Observable.<OnlineSessionPage>create(wt -> {
            OnlineSessionPage page = OnlineSessionsManager.getInstance().queryOnlineDesktopSessions();
            if (page != null) {
                wt.onNext(page);
            }
            wt.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(queryObserver);

    }

    /**
     * Inflates the more popup and wires each entry. Every entry that starts something closes the
     * popup through dismissPopup's 200 ms delay. A tap on the root area outside the body also
     * closes it.
     */
    private void initPopupViews() {
        popupView = getLayoutInflater().inflate(R.layout.more_popup_win_layout, null);

        groupChatItem = popupView.findViewById(R.id.group_chat);
        groupChatItem.setOnClickListener(view -> {
            Intent startGroupChatIntent = new Intent();
            startGroupChatIntent.setClass(activityContext, UserListActivity.class);
            startGroupChatIntent.putExtra("purpose", "create_group");
            startGroupChatIntent.putExtra("select_a_group_from_more",true);
            startActivity(startGroupChatIntent);
            dismissPopup();
        });

        scanItem = popupView.findViewById(R.id.scan);
        scanItem.setOnClickListener(view -> {
            // Scan starts only after camera permission is granted. On denial the popup stays open
            // and handleCameraDenied takes over.
            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (aBoolean) {
                                Intent serverIntent = new Intent();
                                serverIntent.setClass(activityContext, CaptureActivity.class);
                                startActivity(serverIntent);
                                dismissPopup();
                            } else {
                                AkeyChatUtils.handleCameraDenied(getIBaseActivity());
                            }
                        }
                    });
        });

        addFriendItem = popupView.findViewById(R.id.add_friend);
        addFriendItem.setOnClickListener(view -> {
            activityContext.startActivity(new Intent(this, AddUserActivity.class));
            dismissPopup();
        });


        videoCallItem = popupView.findViewById(R.id.video_call);
        // The video call entry is hidden when VoIpManager reports no video MCU support.
        if (!VoIpManager.getInstance().isSupportVideoMcu()) {
            videoCallItem.setVisibility(View.GONE);
        }
        videoCallItem.setOnClickListener(view -> {
            AkeyChatUtils.prepareAVCall(this,null,true,false);
            dismissPopup();
        });
        akeyTeamItem = popupView.findViewById(R.id.akey_team);
        akeyTeamItem.setOnClickListener(view -> {
            Intent intent = new Intent(activityContext, WebViewActivity.class);
            intent.putExtra("purpose", "0a9605c6e4f5d5b4");
            startActivity(intent);
            dismissPopup();
        });
        popupRootView = popupView.findViewById(R.id.root_view);
        popupRootView.setOnClickListener(view -> dismissPopup());
    }

    /**
     * Removes any fragments the manager still holds, such as ones restored from saved state, then
     * builds the tab list. Session and contacts always come first, news is appended when
     * supported, and the workspace is inserted at index 1. With all four the order is session,
     * workspace, contacts, news. The offscreen limit equals the list size, so every page stays
     * alive. Tab 0 is selected at the end.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupFragments() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                AppLogger.w(TAG, "we will remove old fragment:" + fragment);
                // Each removal is committed as its own transaction.
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            AppLogger.i(TAG, "this for check whether fragment count is 0");
        } else {
            AppLogger.w(TAG, "there is nothing old fragment");
        }
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new SessionFragment());
        fragments.add(new ContactOrgArchFragment());
        if (AppConfigManager.isSupportNews()) {
            fragments.add(new ArticleListFragment());
            newsTab.setVisibility(View.VISIBLE);
        }
        if (AppConfigManager.getInstance().isWorkspaceOpen()) {
            fragments.add(1,new WorkSpaceFragment());
            updateWorkspaceTitle();
            ViewGroup bottomBar = (ViewGroup) findViewById(R.id.main_navigator_bottom_bar);
            appTab.setVisibility(View.VISIBLE);
        } else {
            appTab.setVisibility(View.GONE);
        }
        viewPager = (NonSwipeableViewPager) findViewById(R.id.fragment_container);
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setSwipe(false);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page changes from the pager go through selectTab, so the tab styling and
                // currentTab follow the visible page.
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        selectTab(0);
    }

    /**
     * Puts the configured workspace name on the bottom tab label. doChange shows the same name in
     * the title when that tab is selected.
     */
    private void updateWorkspaceTitle() {
        String appName = AppConfigManager.getInstance().getWorkspaceName(this);
        appTabText.setText(appName);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tears down in this order: dismisses the popup, unregisters the receiver, destroys the
     * presenter, stops the service when serviceStarted is set, closes the upgrade dialogs and
     * leaves EventBus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        unregisterActionReceiver();
        if (loginChecker != null) {
            loginChecker.destroy();
        }
        if (serviceStarted) {
            AppContext.sendStopService(false, false, true);
        }
        if (upgradeDialog != null) {
            upgradeDialog.dismissAll();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back with the menu closed sends the task to the background instead of finishing, unless a
     * call is in progress, in which case the key is swallowed. Leaving this way also turns
     * security mode off when auto-close is on. Back with the menu open closes the menu. Other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                (slidingMenu == null || !slidingMenu.isMenuShowing())) {
            AppLogger.i("TAG", "key code back");
            if (NoticeManager.getInstance().getmCurrentCallUser() != null) {
                AppLogger.w(TAG, "there is a user is callling.");
                return true;
            }
            moveTaskToBack(true);
            overridePendingTransition(0, 0);
            boolean isSecurityAutoClose = AppConfigManager.getInstance().isSecurityAutoClose();
            if (isSecurityAutoClose && AKeyManager.isSecurity()) {
                new DeactivateAkeyPasscodeTask(activityContext,
                        deactiveResult -> {
                            if (deactiveResult) {
                                getIBaseActivity().showToast(getResources().getString(R.string.sec_mode_stop));
                            }
                        }, false).exec();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // slidingMenu is non-null here, because this branch is reached only when the first
            // test failed with the menu showing.
            slidingMenu.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Acts only on RESULT_OK and only when a user me is found, first in the cached field and then
     * in UserManager. Request 52 comes from the AKey id editor and redraws the id views. Request
     * 40 carries a passcode to verify for security mode. Results 1, 2 and 3 map to failure,
     * network error and success. Success reruns handleIntentAction, as secModeListener does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            User user = null;
            if (userMe == null) {
                User me = UserManager.getInstance().getUserMe();
                if (me != null) {
                    user = me.clone();
                }
            } else {
                user = userMe.clone();
            }
            if (user != null) {
                switch (requestCode) {
                    case 52:
                        updateAsimIdView();
                        break;
                    case 40:
                        String code = data.getStringExtra("passcode");
                        AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode", code, result -> {
                            switch (result) {
                                case 1:
                                    getIBaseActivity().showToast(getString(R.string.setup_passcode_failed));
                                    break;
                                case 2:
                                    getIBaseActivity().showToast(getString(R.string.security_switch_fail_for_net_err));
                                    break;
                                case 3:
                                    handleIntentAction();
                                    getIBaseActivity().showToast(getString(R.string.sec_mode_running));
                                    break;
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the popup on first use: full width, screen height and focusable. Its empty background
     * drawable lets outside touches dismiss it. A call while it is showing dismisses it. Otherwise
     * the popup is shown at the top with no window animation, and its body springs down into
     * place.
     */
    private void togglePopupMenu() {
        if (popupWindow == null) {
            initPopupViews();
            int height = getIBaseActivity().getScreenHeight();
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            popupWindow.setOnDismissListener(() -> {
                AKeyManager.showSecModeSwitch(akeyButton);
            });
        } else {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }
        }
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
        popupWindow.setAnimationStyle(0);
        View bodyView = popupView.findViewById(R.id.popup_body_view);
        // The body starts one display height above its place. For example, on a 1920-pixel-tall
        // display it starts at translationY -1920 and settles at 0.
        float startY = -this.getResources().getDisplayMetrics().heightPixels;
        animateSpring(bodyView, startY, 0, 10, 5);
    }


    /**
     * Used by tabs that show a title instead of the search hint. It removes both the text and the
     * left icon.
     */
    private void clearSearchHint() {
        titleSearch.setText("");
        titleSearch.setCompoundDrawables(null, null, null, null);
    }

    /**
     * The icon gets explicit bounds from its minimum size, which setCompoundDrawables needs in
     * order to draw it.
     */
    private void showSearchHint() {
        titleSearch.setText(getString(R.string.search));
        Drawable searchDrawable = activityContext.getResources().getDrawable(R.drawable.search_new);
        //设置 Drawable 所占的宽高
        searchDrawable.setBounds(0, 0, searchDrawable.getMinimumWidth(), searchDrawable.getMinimumHeight());
        //设置图标
        titleSearch.setCompoundDrawables(searchDrawable, null, null, null);
    }

    /**
     * Makes a fresh spring at startValue using Origami tension and friction. Each update is copied
     * into the view's translationY, and the spring is destroyed once at rest. Setting the end
     * value last starts the motion toward it.
     */
    private void animateSpring(View bodyView, float startValue, float endValue, double tension, double friction) {
        Spring spring = springSystem.createSpring();
        spring.setCurrentValue(startValue);
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                bodyView.setTranslationY((float) spring.getCurrentValue());
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
            }
        });
        spring.setEndValue(endValue);
    }

    /**
     * Waits 200 ms before closing, after the chosen entry has started its action. A popup that was
     * never built is skipped.
     */
    private void dismissPopup() {
        handler.postDelayed(() -> {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }, 200);
    }

    /**
     * Returns early until initLoginSuccessView has found the views. The floating button is hidden
     * when the key is detached or there is no working key; otherwise its background shows the
     * secure or plain state. The title buttons and the fake status bar take the secure or plain
     * colours from AKeyManager.isSecurity.
     */
    protected void refreshSecurityView() {
        if (titleSearch == null) {
            AppLogger.w(TAG, "view is empty--search");
            return;
        }
        boolean scr = AKeyManager.isSecurity();
        String status = AKeyManager.getInstance().getAKeyStatus();
        if ("detached".equals(status)) {
            akeyButton.setVisibility(View.GONE);
        } else {
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                AppLogger.w(TAG, "working key is null");
                akeyButton.setVisibility(View.GONE);
            } else {
                if (scr) {
                    akeyButton.setBackgroundResource(R.drawable.main_akey_security);
                } else {
                    akeyButton.setBackgroundResource(R.drawable.main_akey);
                }
            }
            AKeyManager.showSecModeSwitch(akeyButton);
        }

        if (scr){
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
            titleNameImage.setBackgroundResource(R.drawable.sec_title_selector);
            titleSearch.setBackgroundResource(R.drawable.sec_title_unpress);
        }
        else{
            titleNameImage.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
            titleSearch.setBackgroundResource(R.drawable.unsec_title_unpress);
        }

        updateStatusBarColor();
    }

    /**
     * Colours the fake status bar to match the title bar for the current security mode.
     */
    private void updateStatusBarColor(){
        initStatusBarView();
        if(AKeyManager.isSecurity()){
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
        }else{
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));}
    }

    /**
     * Restyles the bottom tabs for the fragment at newPosition. The selected tab gets its coloured
     * icon, selected state and main green text; the others turn gray. Session and contacts show
     * the search hint aligned to the start. News and workspace clear it and centre a title: the
     * news string or the workspace name. On Android N and later, the colour lookup passes a null
     * theme.
     */
    public void doChange(int oldPosition, int newPosition) {
        Fragment fragment = tabsAdapter.getItem(newPosition);
        if (fragment instanceof SessionFragment) {
            Drawable messageDrawable = activityContext.getResources().getDrawable(R.drawable.mixin_se);
            messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());
            Drawable contactsDrawable = activityContext.getResources().getDrawable(R.drawable.miyou);
            contactsDrawable.setBounds(0, 0, contactsDrawable.getMinimumWidth(), contactsDrawable.getMinimumHeight());
            Drawable newsDrawable = activityContext.getResources().getDrawable(R.drawable.ic_gray_news);
            newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());
            Drawable appDrawable = activityContext.getResources().getDrawable(R.drawable.ic_workspace_unselect);
            appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());
            messageTabText.setCompoundDrawables(null, messageDrawable, null, null);
            contactsTabText.setCompoundDrawables(null, contactsDrawable, null, null);
            newsTabText.setCompoundDrawables(null, newsDrawable, null, null);
            appTabText.setCompoundDrawables(null, appDrawable, null, null);

            messageTabText.setSelected(true);
            contactsTabText.setSelected(false);
            newsTabText.setSelected(false);
            appTabText.setSelected(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTabText.setTextColor(getResources().getColor(R.color.main_green, null));
                contactsTabText.setTextColor(getResources().getColor(R.color.gray, null));
                newsTabText.setTextColor(getResources().getColor(R.color.gray, null));
                appTabText.setTextColor(getResources().getColor(R.color.gray, null));
            } else {
                messageTabText.setTextColor(getResources().getColor(R.color.main_green));
                contactsTabText.setTextColor(getResources().getColor(R.color.gray));
                newsTabText.setTextColor(getResources().getColor(R.color.gray));
                appTabText.setTextColor(getResources().getColor(R.color.gray));
            }

            titleSearch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            showSearchHint();

        } else if (fragment instanceof ContactOrgArchFragment) {
            Drawable messageDrawable = activityContext.getResources().getDrawable(R.drawable.mixin);
            messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());
            Drawable contactsDrawable = activityContext.getResources().getDrawable(R.drawable.miyou_se);
            contactsDrawable.setBounds(0, 0, contactsDrawable.getMinimumWidth(), contactsDrawable.getMinimumHeight());
            Drawable newsDrawable = activityContext.getResources().getDrawable(R.drawable.ic_gray_news);
            newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());
            Drawable appDrawable = activityContext.getResources().getDrawable(R.drawable.ic_workspace_unselect);
            appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());
            messageTabText.setSelected(false);
            contactsTabText.setSelected(true);
            newsTabText.setSelected(false);
            appTabText.setSelected(false);

            messageTabText.setCompoundDrawables(null, messageDrawable, null, null);
            contactsTabText.setCompoundDrawables(null, contactsDrawable, null, null);
            newsTabText.setCompoundDrawables(null, newsDrawable, null, null);
            appTabText.setCompoundDrawables(null, appDrawable, null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTabText.setTextColor(getResources().getColor(R.color.gray, null));
                contactsTabText.setTextColor(getResources().getColor(R.color.main_green, null));
                newsTabText.setTextColor(getResources().getColor(R.color.gray, null));
                appTabText.setTextColor(getResources().getColor(R.color.gray, null));
            } else {
                messageTabText.setTextColor(getResources().getColor(R.color.gray));
                contactsTabText.setTextColor(getResources().getColor(R.color.main_green));
                newsTabText.setTextColor(getResources().getColor(R.color.gray));
                appTabText.setTextColor(getResources().getColor(R.color.gray));
            }
            titleSearch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            showSearchHint();
        } else if (fragment instanceof ArticleListFragment) {
            Drawable messageDrawable = activityContext.getResources().getDrawable(R.drawable.mixin);
            messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());
            Drawable newsDrawable = activityContext.getResources().getDrawable(R.drawable.ic_colored_news);
            newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());
            Drawable contactsDrawable = activityContext.getResources().getDrawable(R.drawable.miyou);
            contactsDrawable.setBounds(0, 0, contactsDrawable.getMinimumWidth(), contactsDrawable.getMinimumHeight());
            Drawable appDrawable = activityContext.getResources().getDrawable(R.drawable.ic_workspace_unselect);
            appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());
            messageTabText.setSelected(false);
            contactsTabText.setSelected(false);
            newsTabText.setSelected(true);
            appTabText.setSelected(false);

            messageTabText.setCompoundDrawables(null, messageDrawable, null, null);
            contactsTabText.setCompoundDrawables(null, contactsDrawable, null, null);
            newsTabText.setCompoundDrawables(null, newsDrawable, null, null);
            appTabText.setCompoundDrawables(null, appDrawable, null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTabText.setTextColor(getResources().getColor(R.color.gray, null));
                contactsTabText.setTextColor(getResources().getColor(R.color.gray, null));
                newsTabText.setTextColor(getResources().getColor(R.color.main_green, null));
                appTabText.setTextColor(getResources().getColor(R.color.gray, null));
            } else {
                messageTabText.setTextColor(getResources().getColor(R.color.gray));
                contactsTabText.setTextColor(getResources().getColor(R.color.gray));
                newsTabText.setTextColor(getResources().getColor(R.color.main_green));
                appTabText.setTextColor(getResources().getColor(R.color.gray));
            }

            clearSearchHint();
            titleSearch.setGravity(Gravity.CENTER);
            titleSearch.setText(R.string.news);

        } else if (fragment instanceof WorkSpaceFragment) {
            Drawable messageDrawable = activityContext.getResources().getDrawable(R.drawable.mixin);
            messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());
            Drawable newsDrawable = activityContext.getResources().getDrawable(R.drawable.ic_gray_news);
            newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());
            Drawable contactsDrawable = activityContext.getResources().getDrawable(R.drawable.miyou);
            contactsDrawable.setBounds(0, 0, contactsDrawable.getMinimumWidth(), contactsDrawable.getMinimumHeight());
            Drawable appDrawable = activityContext.getResources().getDrawable(R.drawable.ic_workspace_selected);
            appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());
            messageTabText.setSelected(false);
            contactsTabText.setSelected(false);
            newsTabText.setSelected(false);
            appTabText.setSelected(true);

            messageTabText.setCompoundDrawables(null, messageDrawable, null, null);
            contactsTabText.setCompoundDrawables(null, contactsDrawable, null, null);
            newsTabText.setCompoundDrawables(null, newsDrawable, null, null);
            appTabText.setCompoundDrawables(null, appDrawable, null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTabText.setTextColor(getResources().getColor(R.color.gray, null));
                contactsTabText.setTextColor(getResources().getColor(R.color.gray, null));
                newsTabText.setTextColor(getResources().getColor(R.color.gray, null));
                appTabText.setTextColor(getResources().getColor(R.color.main_green, null));
            } else {
                messageTabText.setTextColor(getResources().getColor(R.color.gray));
                contactsTabText.setTextColor(getResources().getColor(R.color.gray));
                newsTabText.setTextColor(getResources().getColor(R.color.gray));
                appTabText.setTextColor(getResources().getColor(R.color.main_green));
            }
            titleSearch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            clearSearchHint();
            titleSearch.setGravity(Gravity.CENTER);
            String appName = AppConfigManager.getInstance().getWorkspaceName(this);
            titleSearch.setText(appName);

        }
    }

    /**
     * Maps a tab view to the pager position of its fragment type by counting fragments until the
     * first match, since the workspace tab shifts the ones after it. For example, with session,
     * workspace, contacts, news, a tap on contacts stops at i = 2. The app tab matches only by
     * identity.
     */
    @Override
    public void onClick(View v) {
        int i = 0;
        ArrayList<Fragment> fragmentList = tabsAdapter.getFragmentList();
        if (v == messageTab || v.getId() == R.id.tab_message) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof SessionFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == contactsTab || v.getId() == R.id.tab_contacts) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ContactOrgArchFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == newsTab || v.getId() == R.id.tab_news) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ArticleListFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == appTab) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof WorkSpaceFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        }
    }

    /**
     * Stays -1 until setupFragments selects tab 0. After that it holds the index most recently
     * passed to selectTab.
     */
    private int currentTab = -1;

    /**
     * doChange runs before currentTab is updated, so it receives the previous index. When the page
     * changes, setCurrentItem dispatches onPageSelected, which calls selectTab with the same index
     * from inside this call.
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index);
        doChange(currentTab, index);
        currentTab = index;
    }

    /**
     * Shows the unread badge. Counts above 99 read "99+": 150 shows 99+ and 7 shows 7. Zero or a
     * negative count hides it. If the badge view has not been found yet, a stack trace is printed
     * and nothing changes.
     */
    public void setMessagePaoPao(int unReadCount) {
        if (messagePaoPaoText == null) {
            new Exception("check-your-code-pls").printStackTrace();
        } else {
            if (unReadCount > 0) {
                AppLogger.d(TAG, "total unread message " + unReadCount);
                String countStr = unReadCount > 99 ? "99+" : (unReadCount + StringUtils2.getEmptyStr());
                messagePaoPaoText.setText(countStr);
                messagePaoPaoText.setVisibility(View.VISIBLE);
            } else {
                messagePaoPaoText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes an external intent to AkeyChatUtils.handleOutsideIntent. A null intent is only
     * logged.
     */
    private void handleOutsideIntent(Intent intent) {
        if (intent != null) {
            AppLogger.i(TAG, "handle other intent:" + intent);
            AkeyChatUtils.handleOutsideIntent(intent,this);
        } else {
            AppLogger.i(TAG, "outside action is null");
        }
    }

    /**
     * Does nothing until the slide menu exists. userMe comes from UserManager, with the locally
     * stored user for the configured username as fallback. With neither, it posts
     * UserMeMissingEvent and stops. Otherwise it fills in the id, nickname, gender icon,
     * enterprise name and avatar.
     */
    public void refreshMyInfoView() {
        if (slidingMenu == null) {
            AppLogger.w(TAG, "menu is null,give up refresh my info view");
            return;
        }
        userMe = UserManager.getInstance().getUserMe();
        if (userMe == null) {
            AppLogger.w(TAG, "getUserMe is null so need not update my info.");
            String jid = AppConfigManager.getInstance().getUsername();
            userMe = UserManager.getInstance().getLocalUserMe(jid);
            if (userMe == null) {
                AppLogger.w(TAG, " dbUser is null so need not update my info.");
                EventBusUtils.sendEvent(new UserMeMissingEvent());
                return;
            }
        }
        updateAsimIdView();
        String nickName = userMe.getNickName();
        if (nickName == null) {
            myNickText.setVisibility(View.GONE);
        } else {
            nickName = userMe.getNickName();
            if (myNickText != null) {
                myNickText.setText(nickName);
            } else {
                AppLogger.w(TAG, "my nick name txt is null ,so pls check your code");
            }
            // The nickname colour shows whether basic info may be changed, so
            // ForbiddenModifyBasicInfoEvent triggers this refresh.
            myNickText.setTextColor(getResources().getColor(AppConfigManager.getInstance().isForbiddenModifyBasicInfo()?
                    R.color.slidingview_myinfo_text_unmodifiable : R.color.slide_menu_light_txt_color));
        }
        Drawable drawable = null;
        // A null gender shows no icon. Any other value shows the male icon unless it equals the
        // name of the Female enum constant.
        if (userMe.getGender() == null) {
            myNickText.setCompoundDrawables(null, null, null, null);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_male_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            Drawable drawableCompat = getResources().getDrawable(R.drawable.ic_female_white);
            drawableCompat.setBounds(0, 0, drawableCompat.getMinimumWidth(), drawableCompat.getMinimumHeight());
            if (userMe.getGender().equals(Akeychat.Sex.Female.toString())) {
                drawable = drawableCompat;
            }
        }
        EnterpriseInfo enterpriseInfo = OrganizationManager.getInstance().getCurrentEnterpriseInfo();
        // An empty or missing enterprise name leaves the text that was shown before.
        if(enterpriseInfo!=null && !StringUtils2.isEmptyString(enterpriseInfo.name)){
            enterpriseNameText.setText(enterpriseInfo.name);
        }
        sexIcon.setImageDrawable(drawable);
        AvatarImageManager.getInstance().displayUserAvatar(userMe, userAvatarImage);
    }

    /**
     * Redraws the AKey id views from the cached userMe. A non-empty id is shown in the
     * unmodifiable colour with a share label. An empty or null id shows the not-set text and a
     * hint to set one.
     */
    private void updateAsimIdView() {
        if (userMe == null) return;
        akeyId = userMe.getAkeyId();
        if (!TextUtils.isEmpty(akeyId)) {
            if (akeyId.length() > 0) {
                asimIdMenuText.setText(getString(R.string.share_asim));
                asimIdText.setText(akeyId);
                asimIdText.setTextColor(getResources().getColor(R.color.slidingview_myinfo_text_unmodifiable));
            }
        } else {
            asimIdMenuText.setText(getString(R.string.click_can_set_akey_id));
            asimIdText.setText(getString(R.string.asimid_not_set));
            asimIdText.setTextColor(getResources().getColor(R.color.transparent_white));
        }
    }

    /**
     * Runs on an EventBus background thread, since updateUserPublicInfo is a blocking call made
     * with the event's count. A null response restores the event's old user and posts a failed
     * UserPublicSetResult. Otherwise a successful result carries the response, which
     * onEventMainThread applies. Either way an update.info OptionalText follows. Nothing is sent
     * when either user is null.
     */
    public void onEventAsync(UserCountEvent event) {
        User old = event.user;
        User newUser = UserManager.getInstance().getUserMe();
        if (old != null && newUser != null) {
            Akeychat.UserPublicSetResponse resp = UserManager.getInstance().updateUserPublicInfo(newUser, event.count, null);
            if (resp == null) {
                UserManager.getInstance().setUserMe(old);
                EventBusUtils.sendEvent(new UserPublicSetResult(false, event.count, null));
            } else {
                EventBusUtils.sendEvent(new UserPublicSetResult(true, event.count, resp));
            }
            try {
                EventBusUtils.sendEvent(new OptionalText("update.info"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.w(TAG, "a user is null,old:" + old + ",new :" + newUser);

        }
    }

    /**
     * Events with a manual trigger are ignored here. Any other trigger creates the helper once and
     * stores the upgrade info. Only an auto trigger closes the progress dialog and opens the
     * upgrade dialog.
     */
    public void onEventMainThread(UpgradeEvent upgradeEvent) {
        AppLogger.i(TAG, "receive new app event:");
        String trigger = upgradeEvent.trigger;
        if (UpgradeEvent.manualType.equals(trigger)) {
            AppLogger.w(TAG, "do not handle this event in here");
            return;
        }
        if (upgradeDialog == null) {
            upgradeDialog = new UpgradeDialogHelper(getIBaseActivity());
        }
        upgradeDialog.setmCheckBean(upgradeEvent.upgradeInfo);
        if (!UpgradeEvent.autoType.equals(upgradeEvent.trigger)) {
            AppLogger.w(TAG, "only handle auto check event");
            return;
        }
        getIBaseActivity().dismissPGDialog();
        upgradeDialog.init(false);


    }

    /**
     * Download progress is forwarded only once an upgrade dialog helper exists.
     */
    public void onEventMainThread(DownloadProgressEvent progressEvent) {
        if (upgradeDialog != null) {
            upgradeDialog.handleDownloadProgressEvent(progressEvent);
        }
    }

    /**
     * This method and showUpgradeHintDialog share one lazily built dialog. Its buttons and dismiss
     * listener come from whichever method built it first, and later calls change only the title
     * and message. When built here, both confirming and dismissing start SecurityExitThread with
     * the same arguments.
     */
    @Override
    public void showLoginResultDialog(String msg) {
        if (loginResultDialog == null) {
            loginResultDialog = new AKAlertDialog(this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    new SecurityExitThread(MainActivity.this, 8,
                            false, true, true).start();
                }
            });
            loginResultDialog.setPositiveButton(getString(R.string.ensure), view -> {
                new SecurityExitThread(MainActivity.this, 8,
                        false, true, true).start();
            });
        }
        loginResultDialog.setTitle(AKApplication.getAppName());
        loginResultDialog.setMessage(msg);
        loginResultDialog.show();
    }

    /**
     * When built here, confirm opens the about screen to check the app version. Exit or any
     * dismiss starts SecurityExitThread.
     */
    @Override
    public void showUpgradeHintDialog(String msg) {
        if (loginResultDialog == null) {
            loginResultDialog = new AKAlertDialog(this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener(dialogInterface -> {
                new SecurityExitThread(MainActivity.this, 8,
                        false, true, true).start();
            });
            loginResultDialog.setPositiveButton(getString(R.string.ensure), view -> {
                Intent intent = new Intent(MainActivity.this, AboutAPPActivity.class);
                intent.putExtra("purpose", "check_app_ver");
                startActivity(intent);
            });
            loginResultDialog.setNegativeButton(getString(R.string.exit),
                    view -> {
                        new SecurityExitThread(MainActivity.this, 8,
                                false, true, true).start();
                    }
            );
        }
        loginResultDialog.setTitle(AKApplication.getAppName());
        loginResultDialog.setMessage(msg);
        loginResultDialog.show();
    }

    @Override
    public void dismissLoginResultDialog() {
        if (loginResultDialog != null) {
            loginResultDialog.dismiss();
        }
    }

    /**
     * Always true: by the time the presenter runs, this screen shows the logged-in view.
     */
    @Override
    public boolean isLoginSuccessViewVisible() {
        return true;
    }

    /**
     * A true flag locks the slide menu and false unlocks it. This needs slidingMenu, which only
     * the first setupSlidingMenu call builds.
     */
    public void onEventMainThread(ToggleEvent event) {
        if (event.flag) {
            slidingMenu.setSlidingEnabled(false);
        } else {
            slidingMenu.setSlidingEnabled(true);
        }
    }


    /**
     * On success, the response's version code is stored on the current user and in the sync info
     * under my_public_info, and the avatar map is updated before the profile is redrawn. On
     * failure, code 1 shows the avatar failure toast and any other code the generic one.
     */
    public void onEventMainThread(UserPublicSetResult result) {
        if (result == null) return;
        int code = result.code;
        if (result.success) {
            User user = UserManager.getInstance().getUserMe();
            if (user == null) {
                AppLogger.w(TAG, "user is null cancel");
                return;
            }
            // result.response is present on success, because onEventAsync sends a successful
            // result only with a non-null response.
            user.setVersionCode(result.response.getVersioncode());
            AvatarImageManager.getInstance().addIntoMap(user.getHeadImgThumb(), user.getHeadImg());
            UserManager.getInstance().setUserMe(user);
            SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
            refreshMyInfoView();
        } else {

            if (code == 1) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.update_avatar_fail)));
            } else {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.update_user_me_fail)));
            }
        }
    }

    public void onEventMainThread(SecurityModeChangedEvent event) {
        refreshSecurityView();
    }

    public void onEventMainThread(UserEvent e) {
        refreshMyInfoView();
    }

    /**
     * Hands the login result to the presenter, which may call back into the dialog methods here.
     */
    public void onEventMainThread(LoginResult loginResult) {
        loginChecker.handleLoginResult(loginResult);
    }

    /**
     * Applies only typeTwo events that carry info. The department name, id, group and duty are
     * copied onto the current user, then MyInfoChangedEvent is posted. departmentId goes through
     * Long.parseLong, so a non-numeric id throws NumberFormatException.
     */
    public void onEventMainThread(MessageTypeEvent event) {
        if (event.info == null) {
            AppLogger.w(TAG, "illegal org bean");
            return;
        }
        if (event.status != MessageTypeEvent.typeTwo) {
            AppLogger.w(TAG, "not my event");
            return;
        }
        User me = UserManager.getInstance().getUserMe();
        me.setmOrgName(event.info.departmentName);
        me.setmDepartment(Long.parseLong(event.info.departmentId));
        me.setmGroup(event.info.groupName);
        me.setDuty(event.content);
        EventBusUtils.sendEvent(new MyInfoChangedEvent());
    }


    /**
     * Fetches the device list again, subject to the login and loading checks in
     * queryOnlineDesktopSessions.
     */
    public void onEventMainThread(OnlineSessionsChangedEvent event) {
        queryOnlineDesktopSessions();
    }

    @Override
    public void showToast(String content) {
        getIBaseActivity().showToast(content);
    }

    /**
     * Keeps the workspace tab at index 1 in step with the config. For example, with session,
     * contacts, news and news selected at 2, adding the workspace gives session, workspace,
     * contacts, news, and selectTab(3) keeps news selected. Removing it from that state selects 2.
     * The tab label is refreshed whenever the workspace is enabled.
     */
    public void onEventMainThread(WorkspaceChangedEvent event) {
        boolean enable = AppConfigManager.getInstance().isWorkspaceOpen();
        ArrayList<Fragment> fragmentList = tabsAdapter.getFragmentList();
        if (fragmentList == null) return;

        if (!enable) {
            Fragment delObj = null;
            for (Fragment frag : fragmentList) {
                if (frag instanceof WorkSpaceFragment) {
                    delObj = frag;
                    break;
                }
            }
            int old = currentTab;
            if (delObj != null) {
                fragmentList.remove(delObj);
                tabsAdapter.notifyDataSetChanged();
                // When the workspace itself was selected at index 1, the selection falls to tab 0.
                // A selection at 0 is left alone.
                if (old >= 1) selectTab(old - 1);
            }
            appTab.setVisibility(View.GONE);
        } else {
            boolean haveWorkspace = false;
            for (Fragment frag : fragmentList) {
                if (frag instanceof WorkSpaceFragment) {
                    haveWorkspace = true;
                }
            }
            updateWorkspaceTitle();
            if (!haveWorkspace) {
                int old = currentTab;
                fragmentList.add(1,new WorkSpaceFragment());
                tabsAdapter.notifyDataSetChanged();
                if (old >= 1) selectTab(old + 1);
                ViewGroup bnv = (ViewGroup) findViewById(R.id.main_navigator_bottom_bar);
                appTab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the profile so the nickname colour reflects whether basic info may be changed.
     */
    public void onEventMainThread(ForbiddenModifyBasicInfoEvent event){
        refreshMyInfoView();
    }
}
