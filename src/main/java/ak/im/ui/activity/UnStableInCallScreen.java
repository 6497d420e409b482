/*
 * Lock-screen call screen for an unstable-chat invitation, driven by an UnStableCallInfo
 * parcelable under "unstablecallinfo_key". onCreate builds the views, renders the first intent
 * through handleIntent, and then binds AKCoreService. hangUp and acceptCall reach the service only
 * after onServiceConnected has set coreService and serviceBound, so taps made earlier do nothing.
 * onNewIntent reruns handleIntent, which wakes the screen, dismisses the keyguard, shows the
 * outgoing, incoming or finishing layout for the call state, and releases the wake lock on each
 * path it returns by. An incoming invite also starts a 30-second AcceptTimeoutChecker thread that
 * hangs up if the call is still unanswered.
 */
package ak.im.ui.activity;

import ak.aidl.ICoreService;
import app.R;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.chat.utils.ActivityLock;
import app.chat.utils.AppLogger;
import app.view.CircleImageView;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UnStableInCallScreen extends OldActivity {

    protected ICoreService coreService = null;
    protected boolean serviceBound = false;
    private Button cancelButton = null;
    private LinearLayout calledLayout = null;
    private Button rejectButton = null;
    private Button acceptButton = null;
    private TextView callStatusText = null;
    private CircleImageView callerAvatar = null;
    private CircleImageView calleeAvatar = null;
    private TextView nicknameText = null;
    private User remoteUser = null;
    private String callState = null;
    private String unstableChatId = null;
    private int unusedCounter = 0;
    private ActivityLock keyguardHelper;
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns three unstarted animators with no target. Each scales 1.0→0.3→1.0 over 750 ms and
     * repeats forever, with start delays of 120, 240 and 360 ms so the pulses run out of phase.
     */
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();

        final int[] durations = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.0F, 0.3F, 1.0F);
            scaleAnimator.setDuration(750);
            scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnimator.setStartDelay(durations[i]);
            animators.add(scaleAnimator);
        }
        return animators;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window appear over the keyguard and switch the display on when an invite
        // arrives on a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.unstablechat_call);

        initViews();

        Intent tmpintent = getIntent(); // 获取已有的intent对象

        // Rendering happens before the service is bound; the service is needed only for the accept
        // and hang-up actions.
        handleIntent(tmpintent);

        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy releases this
        // binding.
        this.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * One instance runs on its own thread for each incoming invite. It captures the ids at invite
     * time, so the check can tell whether that same chat is still the active one.
     */
    class AcceptTimeoutChecker implements Runnable {

        private String fromJid = null;
        private String toJid = null;
        private String chatId = null;

        public AcceptTimeoutChecker(String fromJid, String toJid, String chatId) {
            this.fromJid = fromJid;
            this.toJid = toJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // An interrupt is only logged, so the check runs at once and the wait is cut
                // short.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Hangs up only when three things hold: the captured chat id still matches the
            // manager's active id (ignoring case), the manager still has an active chat between
            // the two jids, and the call is not marked accepted. For example, an accept after 10 s
            // sets isAccepted, so this takes the logging branch.
            if (chatId
                    .equalsIgnoreCase(UnStableManager.getIntance()
                            .getmActiveUnstableChatID())
                    && UnStableManager.getIntance().hasActiveUnstableChat(
                            fromJid, toJid)
                    && !UnStableManager.getIntance().isAccepted()) {
                // 如果30秒后还没接听,则断开
                AppLogger
                        .i("UnStableInCallScreen", "CheckAcceptOutTime huangUp ");
                // hangUp uses the manager's current active chat id and remoteUser, not the ids
                // captured here, and does nothing while the service is unbound.
                hangUp();
            } else {
                AppLogger
                        .i("UnStableInCallScreen", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }

    }

    private void initViews() {
        cancelButton = (Button) this
                .findViewById(R.id.calling_cancel_btn);
        calledLayout = (LinearLayout) this
                .findViewById(R.id.called_layout);
        rejectButton = (Button) this.findViewById(R.id.reject_btn);
        acceptButton = (Button) this.findViewById(R.id.accept_btn);
        callStatusText = (TextView) this
                .findViewById(R.id.call_status_txt);
        calleeAvatar = (CircleImageView) this
                .findViewById(R.id.iv_callee_avatar);
        callerAvatar = (CircleImageView) this
                .findViewById(R.id.iv_caller_avatar);
        nicknameText = (TextView) this.findViewById(R.id.user_nickname_txt);

        // Reject (incoming layout) and cancel (outgoing layout) end the call the same way.
        rejectButton.setOnClickListener((v) -> hangUp());

        cancelButton.setOnClickListener((v) -> hangUp());

        acceptButton.setOnClickListener((v) -> acceptCall());
    }

    private void handleIntent(Intent tmpintent) {
        // Only the first call can find the wake lock still null, so the release here matters only
        // for repeated intents.
        if (tmpintent == null) {
            AppLogger.i("UnStableInCallScreen", "intent is null");
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            getIBaseActivity().showToast(getResources().getString(R.string.unstablechatcall_state_null));
            finish();
            return;
        }

        // Created once. It is not reference counted, so several acquire calls from repeated
        // intents are undone by a single release. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
        // ON_AFTER_RELEASE keeps it lit briefly after release.
        if (wakeLock == null) {
            PowerManager mPMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = mPMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "UnStableInCallScreen");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } else {
            wakeLock.acquire();
        }

        // Unlocks on every intent; onStop locks again when the screen leaves the foreground.
        if (keyguardHelper == null) {
            keyguardHelper = ActivityLock.getKeyguardManager(this);
            keyguardHelper.unlock();
        } else {
            keyguardHelper.unlock();
        }

        UnStableCallInfo mUnStableCallInfo = tmpintent
                .getParcelableExtra("unstablecallinfo_key");

        // A usable info needs both a jid and a state. Otherwise the method returns without
        // touching the views, so a first intent leaves the bare layout and a later one leaves the
        // previous call's display.
        if (mUnStableCallInfo == null
                || (mUnStableCallInfo != null && mUnStableCallInfo.getJID() == null)
                || (mUnStableCallInfo != null && mUnStableCallInfo.getState() == null)) {
            AppLogger.i("UnStableInCallScreen", "mUnStableCallInfo is null");
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }

        // The first intent fixes unstableChatId. Later intents with the same id update this screen
        // in place.
        if (unstableChatId == null) {
            this.unstableChatId = mUnStableCallInfo.getUnStableChatID();
            AppLogger.d("UnStableInCallScreen",
                    "when oncreate ,this code will be executed");
        } else {
            if (unstableChatId.equals(mUnStableCallInfo.getUnStableChatID())) {
                AppLogger.d(
                        "UnStableInCallScreen",
                        "when activity is exist,onNewIntent will be executed,unstableChatID is the same,this code will executed");
            } else {
                AppLogger
                        .d("UnStableInCallScreen",
                                "when activity is exist,onNewIntent will be executed,unstableChatID is not the same,this code will executed to make sure that the activity view is now unstableChatID's view");
                // A different chat id means another call. This screen finishes and a new instance
                // is started with the new info, so every field begins empty for that call.
                this.finish();
                Intent intent = new Intent();
                intent.setClass(context, UnStableInCallScreen.class);
                intent.putExtra("unstablecallinfo_key", mUnStableCallInfo);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                return;
            }
        }
        this.callState = mUnStableCallInfo.getState();
        // The remote jid must resolve to a contact. An unknown contact is treated like a missing
        // state: notifications are cleared and the screen closes.
        remoteUser = UserManager.getInstance()
                .getUserIncontacters(mUnStableCallInfo.getJID());

        if (callState == null || remoteUser == null) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
            cancelButton.setVisibility(View.VISIBLE);
            calledLayout.setVisibility(View.GONE);
            this.finish();
            return;
        }
        // getStateText needs remoteUser, which the check above guarantees is non-null.
        callStatusText.setText(getStateText(this.callState,
                UnStableInCallScreen.this));

        // Each delivery of a recvinvite intent raises the notification and starts another
        // 30-second checker thread.
        if ("callstate_recvinvite".equals(callState)) {
            // 收到邀请,触发通知
            NoticeManager.getInstance().dispatchUnStableInCallNotify(
                    mUnStableCallInfo);
            new Thread(
                    new AcceptTimeoutChecker(UserManager.getInstance()
                            .getUserMe().getJID(), mUnStableCallInfo.getJID(),
                            mUnStableCallInfo.getUnStableChatID())).start();
        }
        // Outgoing states place the remote user in the callee avatar and the local user in the
        // caller avatar, and show only the cancel button. Only "callstate_calling" raises a
        // notification, so later sendinvite_ok or recvring updates don't notify again.
        if ("callstate_calling".equals(callState)
                || "callstate_sendinvite_ok".equals(callState)
                || "callstate_recvring".equals(callState)) {
            // 发起邀请,触发通知
            if ("callstate_calling".equals(callState)) {
                NoticeManager.getInstance().dispatchUnStableInCallNotify(
                        mUnStableCallInfo);
            }
            // 显示头像
            AvatarImageManager.getInstance().displayUserAvatar(remoteUser,
                    this.calleeAvatar);
            AvatarImageManager.getInstance().displayUserAvatar(
                    UserManager.getInstance().getUserMe(), this.callerAvatar);
            cancelButton.setVisibility(View.VISIBLE);
            calledLayout.setVisibility(View.GONE);
        } else if ("callstate_recvbusy".equals(callState)
                || "callstate_recvrefuse".equals(callState)
                || "callstate_recvcancle".equals(callState)
                || "callstate_canncle".equals(callState)
                || "callstate_recvring_outtime".equals(callState)
                || "callstate_sendcancle_ok".equals(callState)
                || "callstate_sendcancle_err".equals(callState)
                || "callstate_recvaccept".equals(callState)
                || "callstate_sendaccept_ok".equals(callState)
                || "callstate_sendaccept_err".equals(callState)
                ) {
            // Ended, refused, busy, timed-out and accepted states clear notifications. The screen
            // closes one second later so the status text set above stays visible briefly.
            NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
            this.finishAfterDelay(1000);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        } else if ("callstate_recvinvite".equals(callState)) {
            cancelButton.setVisibility(View.GONE);
            calledLayout.setVisibility(View.VISIBLE);
            AvatarImageManager.getInstance().displayUserAvatar(remoteUser,
                    this.callerAvatar);
            AvatarImageManager.getInstance().displayUserAvatar(
                    UserManager.getInstance().getUserMe(), this.calleeAvatar);
        }

        // The screen has already been woken, so the lock is let go. Unrecognized states fall
        // through to here and keep the current layout.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void hangUp() {
        // When unbound this returns silently, leaving the call untouched.
        if (serviceBound && coreService != null) {
            try {
                coreService
                        .unstablechat_hangup(
                                UserManager.getInstance().getUserMe().getJID(),
                                remoteUser.getJID(),
                                UnStableManager.getIntance()
                                        .getmActiveUnstableChatID());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accept and heartbeat go out first, then the last-active time is recorded and the call is
     * marked accepted, which is what AcceptTimeoutChecker reads. If either remote call throws, the
     * later steps are skipped, so the timeout can still hang up.
     */
    private void acceptCall() {
        if (serviceBound && coreService != null) {
            try {
                coreService
                        .unstablechat_accept(
                                UserManager.getInstance().getUserMe().getJID(),
                                remoteUser.getJID(),
                                UnStableManager.getIntance()
                                        .getmActiveUnstableChatID());
                coreService
                        .unstablechat_heart(
                                UserManager.getInstance().getUserMe().getJID(),
                                remoteUser.getJID(),
                                UnStableManager.getIntance()
                                        .getmActiveUnstableChatID());
                UnStableManager.getIntance().setmLastActiveMsgTime(
                        System.currentTimeMillis());
                UnStableManager.getIntance().setAccepted(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the correct string to show in the call status text view based
     * on the state of the call
     *
     * @return The correct string to use as the call status text
     */
    private final String getStateText(String callState, Context context) {
        // Names longer than 8 characters keep the first 8 plus "...". For example, "ABCDEFGHIJK"
        // (11) becomes "ABCDEFGH...". Only the recv* ending states put the name in front of their
        // text, and unlisted states return "".
        String userNickName = remoteUser.getDisplayName();
        if (userNickName.length() > 8) {
            userNickName = userNickName.substring(0, 8) + "...";
        }
        if ("callstate_calling".equals(callState)) {
            return context.getString(R.string.waiting_for_accept);
        } else if ("callstate_sendinvite_ok"
                .equals(callState)) {
            return context.getString(R.string.unstablechatcall_state_connecting);
        } else if ("callstate_canncle".equals(callState)) {
            return context.getString(R.string.unstablechatcall_state_disconnected);
        } else if ("callstate_recvring".equals(callState)) {
            return context.getString(R.string.waiting_for_accept);
        } else if ("callstate_recvinvite".equals(callState)) {
            return context.getString(R.string.request_a_security_session);
        } else if ("callstate_recvcancle".equals(callState)) {

            return userNickName
                    + context.getString(R.string.unstablechatcall_state_disconnected);
        } else if ("callstate_recvrefuse".equals(callState)) {

            return userNickName
                    + context.getString(R.string.unstablechatcall_state_refuse);
        } else if ("callstate_recvbusy".equals(callState)) {

            return userNickName
                    + context.getString(R.string.unstablechatcall_state_incall);
        } else if ("callstate_recvring_outtime"
                .equals(callState)) {

            return userNickName
                    + context.getString(R.string.no_response);
        } else return "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so getIntent reflects the newest call info from here on.
        if (intent != null) {
            AppLogger.i("UnStableInCallScreen", "onNewIntent");
            this.setIntent(intent);
            handleIntent(intent);
            super.onNewIntent(intent);
        } else {
            AppLogger.i("UnStableInCallScreen", "intent is null");
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Locks the keyguard again, undoing the unlock from handleIntent once the screen is no
        // longer visible.
        if (keyguardHelper != null) {
            keyguardHelper.lock();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate. Ringing is stopped however the screen is closed.
        this.unbindService(this.serviceConnection);
        UnStableManager.getIntance().stopRing();
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.i("UnStableInCallScreen", "connect asimcoreservice  OK");
            // serviceBound stays true after a disconnect; the coreService null check is what
            // blocks calls once the service is gone.
            coreService = ICoreService.CoreServiceStub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }
    };

    /**
     * Sleeps on a separate thread and then calls finish; an interrupt makes it finish early.
     */
    private void finishAfterDelay(final long delay) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }

        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.d("UnStableInCallScreen", "Key down : " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back sends the whole task to the background instead of finishing, so the call
                // screen and its service binding survive. Returning true consumes the key; other
                // keys go to the default handling.
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
