/*
 * Runs one multi-party audio/video call screen on top of the cn.tee3 AVD room, audio, video and
 * screen objects held by the current ThreeTeeCall. There are three entry purposes: an outgoing
 * call (invite, schedule, join, then send an MCU invite), an incoming call (wait for Accept or the
 * invite timeout), and a restore from the float window, which reuses the media objects already
 * stored on the call. Published cameras and screens are subscribed into at most four views: one
 * that can be big and three small ones. Each attach or detach recomputes their layout for the
 * current window mode (big-and-small or grid). Leaving the screen with finish() detaches every
 * render and hands the big view's video id to the float window, while forceStopVideoCall() first
 * leaves the room on an IO thread.
 */
package org.pjsip.pjsua2.app;

import ak.event.ToastEvent;
import app.R;
import app.im.module.IQException;
import app.im.module.ThreeTeeCall;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.VideoSubscribeActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ScreenUtils;
import ak.rx.SafeObserver;
import app.view.CircleImageView;
import app.view.AKAlertDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tee3.avd.Device;
import cn.tee3.avd.MAudio;
import cn.tee3.avd.MScreen;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import cn.tee3.avd.RoomInfo;
import cn.tee3.avd.VideoRenderer;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThreeTeeCallActivity extends ActivitySupport {
    private String TAG = ThreeTeeCallActivity.class.getSimpleName();
    OnRemoteVideoStatus onvideosubed;

    /**
     * Callback shape for a join attempt; res is the result code and err an error text.
     */
    public interface JoinResultListener {
        public void result(int res, String err);
    }

    /**
     * Listener fired from mVideoListener.onSubscribeResult with whether the subscribe result was 0
     * and which video id it concerned.
     */
    public interface OnRemoteVideoStatus {
        public void onVideoSubscribeStatus(boolean isSueccess, String videoId);
    }

    /**
     * mCanBigVideoView is the only view that takes the full-screen slot in big-and-small mode; the
     * other three are laid out as small windows over it.
     */
    private T3VideoView mCanBigVideoView, mVideoView1, mVideoView2, mVideoView3; // this view can became big windows;

    /**
     * Holds the four views in the order big, 1, 2, 3. getFreeRender, getValidVideoView and the
     * root-view index used when re-adding views all depend on this order, so a new stream always
     * lands in the big view first if it is free.
     */
    private ArrayList<T3VideoView> mVideoViewList = new ArrayList<>(4); // only for convenient control
    private RelativeLayout mRootView;
    private TextView mTimerTxt, mInviteHintTxt, mNicknameTxt, mTitleTxt;
    private TextView mVideoCallees;
    private View mTitleView, mControlBar, mAccept, mMuteView, mVideoCameraView, mHandsfreeView, mInviteMemberView, mColapsoView;

    /**
     * Plays the base class's create animation only for incoming and restore purposes; an outgoing
     * video call opens without it.
     */
    @Override
    public void startCreateAnimation() {
        if (PURPOSE_FOR_INCOMING_VIDEO_CALL.equals(mPurpose) || PURPOSE_FOR_RESTORE.equals(mPurpose)) {
            super.startCreateAnimation();
        }
    }

    private RecyclerView mRecyclerAudioMember;
    /**
     * Time in milliseconds of the last click accepted by checkClick, used as a 1000 ms debounce.
     */
    private long mClickTime = 0;
    /**
     * Values of the "purpose" intent extra that onCreate and onNewIntent read into mPurpose; they
     * choose the branch in initVariables and whether refreshViewAfterConnected restarts the call
     * timer.
     */
    public static String PURPOSE_FOR_VIDEO_CALL = "purpose_for_video_call";
    public static String PURPOSE_FOR_INCOMING_VIDEO_CALL = "purpose_for_incoming_video_call";
    public static String PURPOSE_FOR_RESTORE = "purpose_for_restore";
    private String mPurpose;
    private int mTitleBarHeight, mControlBarHeight;
    /**
     * Created once by startInviteTimeout and disposed by cancelInviteTimeoutTask; when it fires,
     * the call is treated as timed out and the screen closes.
     */
    private SafeObserver<Long> mConferenceInviteTimeOutSub;//invite timer
    private CircleImageView mAvatar;//caller图像
    private ImageView mVideoManageBtn;
    MAudio maudio;
    MVideo mvideo;
    MScreen mscreen;
    Room room;
    /**
     * Starts in big-and-small mode but is overwritten from the call by initMVideo, and written
     * back to the call by windowModeSwitch so a restored screen keeps the same layout.
     */
    private int mCurrentWindowMode = ThreeTeeCall.WINDOW_MODE_BIG_AND_SMALL;
    /**
     * Receives ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when Home or Recents is
     * pressed; without overlay permission the float window cannot be shown, so a snackbar offers
     * the settings page.
     */
    private BroadcastReceiver mHomeClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getIBaseActivity().ownFloatWindowPermission()) {
                getIBaseActivity().showSnackBar(getString(R.string.permission_deny_float_window), getString(R.string.go_setting), v -> getIBaseActivity().gotoFloatingWindowSettings());
            }
        }
    };

    /**
     * Mirrors each user's microphone state into the call: muted, ready and none count as no audio
     * output, published counts as output, and any other status leaves the flag unchanged.
     */
    private MAudio.Listener mAudioListener = new MAudio.Listener() {
        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus deviceStatus, String userId) {
            // The call can already be cleared by forceStopVideoCall while callbacks still arrive,
            // hence the null check before use.
            ThreeTeeCall currentCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            AppLogger.i(TAG, "microphone state changed,name:" + userId + ",id:" + userId + ",status:" + deviceStatus);
            if (currentCall == null) {
                return;
            }
            if (deviceStatus.equals(Device.DeviceStatus.muted) || deviceStatus.equals(Device.DeviceStatus.ready) || deviceStatus == Device.DeviceStatus.none) {
                currentCall.setUserOutputAudio(userId, false);
            } else if (deviceStatus.equals(Device.DeviceStatus.published)) {
                currentCall.setUserOutputAudio(userId, true);
            }
        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioInfo audioInfo) {
        }

        @Override
        public void onCloseMicrophoneResult(int result) {
        }

        @Override
        public void onOpenMicrophoneResult(int result) {
        }
    };
    /**
     * Bridges camera events to the render views: a published camera is subscribed, an unpublished
     * one is unsubscribed and detached, and a successful subscribe attaches the stream to a free
     * view.
     */
    private MVideo.Listener mVideoListener = new MVideo.Listener() {

        @Override
        public void onCameraStatusNotify(Device.DeviceStatus deviceStatus, String userId) {
            AppLogger.i(TAG, "onCameraStatusNotify:" + deviceStatus + ",form id:" + userId);
        }

        @Override
        public void onCameraDataNotify(int level, String description, String userId) {
            AppLogger.i(TAG, "onCameraDataNotify:" + level + "," + description + ",form id:" + userId);
        }

        // subscribeVideo returns without doing anything when all four views are busy, so cameras
        // published after that are not shown until the user picks them in the subscribe screen.
        @Override
        public void onPublishCameraNotify(MVideo.Camera camera) {
            AppLogger.i(TAG, "onPublishCameraNotify");
            subscribeVideo(camera);
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera camera) {
            AppLogger.i(TAG, "onUnpublishCameraNotify:" + camera);
            unsubscribeVideo(camera);
        }

        // Only result 0 attaches a render; the onvideosubed listener hears about every result,
        // success or not.
        @Override
        public void onSubscribeResult(int result, String userId) {
            AppLogger.i(TAG, "onSubscribeResult:" + result + ",from id:" + userId);
            if (result == 0) {
                attachRender(userId);
            }
            if (onvideosubed != null) {
                onvideosubed.onVideoSubscribeStatus(result == 0, userId);
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String id) {
            AppLogger.i(TAG, "onUnsubscribeResult:" + result + ",from id:" + id);
        }

        @Override
        public void onPublishLocalResult(int result, String id) {
            Log.i(TAG, "onPublishLocalResult:" + result + ",fromId=" + id);
        }

        @Override
        public void onUnpublishLocalResult(int result, String id) {
            AppLogger.i(TAG, "un-publish local result");
        }

    };

    /**
     * Handles shared screens the same way as cameras, through the same subscribeVideo and
     * unsubscribeVideo paths, which pick mscreen instead of mvideo by the device's type.
     */
    private MScreen.Listener mScreenListener = new MScreen.Listener() {
        @Override
        public void onScreenStatusNotify(Device.DeviceStatus deviceStatus, String id) {
            AppLogger.i(TAG, "onScreenStatusNotify");
        }

        @Override
        public void onScreenDataNotify(int level, String description, String id) {
            AppLogger.i(TAG, "onScreenDataNotify,level=" + level + ",description=" + description + ",fromId=" + id);
        }

        @Override
        public void onPublishScreenNotify(MScreen.ScreenWindow screenWindow) {
            AppLogger.i(TAG, "onPublishScreenNotify:" + screenWindow);
            subscribeVideo(screenWindow);
        }

        @Override
        public void onUnpublishScreenNotify(MScreen.ScreenWindow screenWindow) {
            AppLogger.i(TAG, "onUnpublishScreenNotify:" + screenWindow);
            unsubscribeVideo(screenWindow);
        }

        // Unlike the camera listener, this attaches the render whatever the result code is;
        // attachRender still returns early when no view is free.
        @Override
        public void onSubscribeResult(int result, String id) {
            AppLogger.i(TAG, "onSubscribeResult,from id:" + id + ",result:" + result);
            attachRender(id);
        }

        @Override
        public void onUnsubscribeResult(int result, String id) {
            AppLogger.i(TAG, "onUnsubscribeResult,from id:" + id + ",result:" + result);
        }

    };
    /**
     * Only leave indications and connection status are acted on; the other room callbacks are left
     * empty.
     */
    private Room.Listener mRoomListener = new Room.Listener() {
        @Override
        public void onPublicData(byte[] data, int type, String id) {
        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus roomStatus) {
        }

        @Override
        public void onJoinResult(int result) {
        }

        @Override
        public void onLeaveIndication(int reason, String id) {//服务器发送离开
            // A leave indication carrying the local username means this account's session was
            // taken over elsewhere, so a blocking dialog offers to join again or to exit.
            AppLogger.i(TAG, "leave reason:" + reason + ",user id:" + id);
            //正在被其他设备处理
            if (AppConfigManager.getInstance().getUsername().equals(id)) {
                AKAlertDialog leaveDialog = new AKAlertDialog(ThreeTeeCallActivity.this);
                leaveDialog.setTip(getString(R.string.conf_handled_in_other_device_hint))
                        .setCanceledOnTouchOutside(false).
                        setNegativeButton(getString(R.string.join_conf_agian), view -> {
                            // Rejoins the same room id. On success every render is detached first
                            // so handleJoinSuccess can resubscribe into empty views; on failure
                            // the dialog stays open and only a toast is shown.
                            VoIpManager.getInstance().joinConference(room.getRoomId(), result -> {
                                if (result != 0) {
                                    getIBaseActivity().showToast(getString(R.string.join_failed));
                                } else {
                                    detachAll();
                                    handleJoinSuccess();
                                    leaveDialog.dismiss();
                                }
                            });
                        }).setPositiveButton(getString(R.string.exit), view -> {
                    forceStopVideoCall();
                    leaveDialog.dismiss();
                });

                leaveDialog.show();
            }
            // Every leave, including the local user's, is passed on to the call so it can update
            // its member state.
            ThreeTeeCall leaveCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            if (leaveCall != null) {
                leaveCall.handleUserLeaveEvent(id);
            }
            AppLogger.i(TAG, "check video owner:" + mvideo.getOwnerName(id));
        }

        @Override
        public void onAppDataNotify(String appId, String data) {
        }

        @Override
        public void onPrivateData(byte[] data, int type, String id) {
        }

        // A failed connection ends the call at once: a toast warns of the bad network and
        // forceStopVideoCall leaves the room and closes the screen.
        @Override
        public void onConnectionStatus(Room.ConnectionStatus status) {
            AppLogger.i(TAG, "check connectionStatus:" + status.name());
            if (status == Room.ConnectionStatus.connectFailed) {
                getIBaseActivity().showToast(R.string.bad_net_video_will_terminate);
                forceStopVideoCall();
            }
        }
    };

    /**
     * Sets up the window to show over the lock screen and keep the screen on. It then reads the
     * purpose, binds views, starts the purpose-specific flow, and draws the UI for the call's
     * current status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that onEventMainThread can receive call events from
        // the start; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        doNotRefreshTitle = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//hide phone title
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cal_three_tee);
        // Must be paired with unregisterReceiver in onDestroy, or the receiver leaks when the
        // activity is destroyed.
        registerReceiver(mHomeClick, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));// 注册一个监听HOME点击的广播接收
        Intent it = getIntent();
        // The purpose must be known before startCreateAnimation and initVariables, which both
        // branch on it.
        mPurpose = it.getStringExtra("purpose");
        startCreateAnimation();
        // initView has to run first because initVariables and initMVideo use mInviteHintTxt,
        // mVideoManageBtn and mWindowSwitch.
        initView();
        initVariables();
        refreshUI();
    }

    /**
     * Binds all views and fills the caller's avatar, name, subject and the callee list from the
     * current call. The video views get their click handler here, and small views are also drawn
     * on top with a 12sp nickname label.
     */
    private void initView() {
        mRootView = findViewById(R.id.root_view);//USED Only for convenient video view operate
        mTitleView = findViewById(R.id.voip_title_view);
        mWindowSwitch = findViewById(R.id.tv_window_switch);
        mWindowSwitch.setOnClickListener(v -> windowModeSwitch());
        mControlBar = findViewById(R.id.voip_control_bar);
        mRecyclerAudioMember = findViewById(R.id.rv_audio_member);
        mTitleTxt = findViewById(R.id.voip_title_txt);
        mCanBigVideoView = findViewById(R.id.surfaceIncomingVideo);
        mVideoView1 = findViewById(R.id.surfacePreviewCapture);
        mVideoView2 = findViewById(R.id.t3videoview2);
        mVideoView3 = findViewById(R.id.t3videoview3);
        mVideoViewList.add(mCanBigVideoView);
        mVideoViewList.add(mVideoView1);
        mVideoViewList.add(mVideoView2);
        mVideoViewList.add(mVideoView3);
        // Height of the nickname strip shown on the small video windows; the big view does not get
        // one.
        int nickTxtHeight = (int) getResources().getDimension(R.dimen.small_video_window_nick_height);
        // The three small views are placed over the big one, so they are set to draw on top; the
        // big view is left in the normal order.
        for (T3VideoView videoView : mVideoViewList) {
            if (videoView.getId() == R.id.surfaceIncomingVideo) {
                mCanBigVideoView.setOnClickListener(this::videoViewClick);
            } else {
                videoView.setZOrderOnTop(true);
                videoView.setNickTxt(nickTxtHeight, 12);//12sp
                videoView.setOnClickListener(this::videoViewClick);
            }
        }
        mAccept = findViewById(R.id.buttonAccept);
        mInviteHintTxt = findViewById(R.id.tv_hint);
        mVideoManageBtn = findViewById(R.id.iv_other_op);
        mVideoManageBtn.setOnClickListener((v) -> popupWindow());
        mNicknameTxt = findViewById(R.id.nickname_txt);
        mVideoCallees = findViewById(R.id.video_callees_txt);
        mAvatar = findViewById(R.id.caller_avatar);
        mInviteMemberView = findViewById(R.id.voip_invite_view);
        mInviteMemberView.setVisibility(View.GONE);
        mHandsfreeView = findViewById(R.id.voip_handsfree_view);
        mVideoCameraView = findViewById(R.id.voip_camera_view);
        mMuteView = findViewById(R.id.btn_mute);
        mColapsoView = findViewById(R.id.voip_colapso_view);
        mTimerTxt = findViewById(R.id.bottom_timer_txt);
        // With no current call, the avatar, nickname and callee text keep their layout defaults.
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null) {
            User from = UserManager.getInstance().getUserInfoByName(call.getCaller());
            AvatarImageManager.getInstance().displayUserAvatar(call.getCaller(), mAvatar);
            if (from != null)
                mNicknameTxt.setText(from.getDisplayName());
            else
                mNicknameTxt.setText("");
            mInviteHintTxt.setText(call.getSubject());
            // Builds the text "callees header, caller line, then one line per other party". For
            // parties [A(caller), B, C] the result is the header, a newline, the formatted caller
            // line for A, then "\nB" and "\nC".
            StringBuilder calleesHintBuilder = new StringBuilder();
            ArrayList<CallParty> partyList = call.getList();
            if (partyList.size() > 0) {
                calleesHintBuilder.append(getString(R.string.callees_x)).append("\n");
            }
            // The caller is written first by a separate pass so it leads the list whatever its
            // position in partyList.
            for (CallParty callParty : partyList) {
                if (call.getCaller().equals(callParty.name)) {
                    calleesHintBuilder.append(String.format(getString(R.string.x_caller), callParty.nick));
                }
            }
            for (CallParty callParty : partyList) {
                AppLogger.i(TAG, "we get video conf member nick" + callParty.nick);
                if (!call.getCaller().equals(callParty.name)) {
                    calleesHintBuilder.append("\n").append(callParty.nick);
                }
            }
            mVideoCallees.setText(calleesHintBuilder.toString());
            mTitleTxt.setText(call.getSubject());
        }
    }

    /**
     * Reads bar heights used by the layout code, then starts the flow for the purpose: incoming
     * waits on a timeout, outgoing invites and joins, and restore reattaches the cameras that are
     * already published.
     */
    private void initVariables() {
        mTitleBarHeight = (int) getResources().getDimension(R.dimen.voip_title_bar_height);
        mControlBarHeight = (int) getResources().getDimension(R.dimen.voip_control_bar_height);
        //如果是被叫方 开始超时任务
        if (PURPOSE_FOR_INCOMING_VIDEO_CALL.equals(mPurpose)) {
            //开始请求呼叫超时任务
            startInviteTimeout();
        } else if (PURPOSE_FOR_VIDEO_CALL.equals(mPurpose)) {
            // The outgoing flow sends the conference invite, registers a join listener, and only
            // then calls scheduleRoom; the listener carries on once scheduling reports back.
            startInviteTimeout();
            mInviteHintTxt.setText(getString(R.string.connecting));
            VoIpManager.getInstance().sendThreeTeeConfInvite();
            // The listener body runs when the room is ready. It stops the timeout, builds the
            // media objects, joins the room, and after a successful join invites the other parties
            // through the MCU.
            VoIpManager.getInstance().setJoinResultListener((resultCode, sdkError) -> {
                cancelInviteTimeoutTask();//主叫 邀请对方以后，建立连接以后 取消超时
                initMVideo();
                ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (call == null) {
                    AppLogger.w(TAG, "call is null");
                    return;
                }
                // A non-zero join result just returns, leaving the screen in its calling state.
                VoIpManager.getInstance().joinConference(call.getRoomId(), new Room.JoinResultListener() {
                    @Override
                    public void onJoinResult(int result) {
                        AppLogger.i(TAG, "check result:" + result);
                        if (result != 0) {
                            return;
                        }
                        // Every party except the caller is invited. The same names go in both list
                        // arguments, with the second one as a separate copy.
                        ArrayList<String> list = new ArrayList<>();
                        ArrayList<CallParty> partyList = call.getList();
                        for (CallParty callParty : partyList) {
                            if (callParty.name.equals(call.getCaller())) {
                                continue;
                            }
                            list.add(callParty.name);
                        }
                        // The MCU type follows the call: video calls ask for a video MCU, others
                        // for an audio MCU.
                        Akeychat.McuType type = call.isVideo() ? Akeychat.McuType.VideoMcu : Akeychat.McuType.AudioMcu;
                        // Errors from the invite are only reported (IQException through the shared
                        // handler, others logged); they do not end the call.
                        VoIpManager.getInstance().sendMCUInvite(call.getRoomId(), list, new ArrayList<>(list), type).subscribe(new SafeObserver<Akeychat.McuInviteResponse>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                if (e instanceof IQException) {
                                    AkeyChatUtils.handleIQException((IQException) e);
                                } else {
                                    AppLogger.w(TAG, "some error do not hint");
                                }
                            }

                            @Override
                            public void onNext(Akeychat.McuInviteResponse response) {
                                AppLogger.i(TAG, "normal");
                            }
                        });
                        // Runs right after the invite request is sent, without waiting for its
                        // response.
                        handleJoinSuccess();

                    }
                });
            });
            // Must come after setJoinResultListener so the listener is in place when scheduling
            // reports back.
            VoIpManager.getInstance().scheduleRoom();
        } else if (PURPOSE_FOR_RESTORE.equals(mPurpose)) {// from float window
            // Restoring from the float window reuses the room, audio and video stored on the call,
            // so no join is made; the cameras already published are reattached to the views.
            initMVideo();
            mVideoManageBtn.setVisibility(View.VISIBLE);
            // Only cameras are reattached here; shared screens are not listed by this branch.
            List<MVideo.Camera> cameraList = mvideo.getPublishedCameras();
            for (MVideo.Camera camera : cameraList) {
                attachRender(camera.getId());
            }
        }
    }

    /**
     * Brings the local side to the connected state after a join. It opens the microphone if
     * closed, marks the user joined, turns handsfree off, publishes the camera if needed,
     * subscribes up to three devices, sets the status to connected and redraws.
     */
    private void handleJoinSuccess() {
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // openCloseLocalMicrophone toggles, so it is only called when the microphone is closed,
        // giving an open microphone in both cases.
        if (!maudio.isOpenMicrophone()) {
            openCloseLocalMicrophone();//打开麦克风
        }
        // The call's own member state is updated for the local username, the same way remote users
        // are tracked.
        call.setUserJoinRoom(AppConfigManager.getInstance().getUsername(), true);
        maudio.setHandFree(false);
        refreshMuteView(maudio.ismuteMicrophone());
        // openCloseLocalCamera is a toggle as well, so the check makes the camera end up published
        // whatever its prior state.
        if (!mvideo.ispublishedLocalCamera()) {
            openCloseLocalCamera();
        }
        cancelInviteTimeoutTask();//主叫 邀请对方以后，建立连接以后 取消超时
        // Needs mscreen and mvideo, so initMVideo must have run before this method.
        defaultSelectVideo4Show();
        // refreshUI takes its connected branch only after this status change and only when mvideo
        // exists.
        call.setStatus(ThreeTeeCall.STATUS_CONNECTED);
        mVideoManageBtn.setVisibility(View.VISIBLE);
        refreshUI();
    }

    /**
     * A new intent (for example a restore from the float window) only replaces the purpose and
     * redraws; it does not rerun initVariables.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPurpose = intent.getStringExtra("purpose");
        AppLogger.i(TAG, "on new intent,purpose:" + mPurpose);
        refreshUI();
    }

    /**
     * While the screen is visible, the ongoing-call notification and the float window are both
     * removed; onStop and finish bring them back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NoticeManager.getInstance().clearVVCallNotify();
        VoIpManager.getInstance().hideThreeTeeCallFloatWindow(false);
    }

    /**
     * The button states are read back from the SDK on each resume, since they may have been
     * changed while the screen was hidden. maudio and mvideo stay null until initMVideo runs,
     * hence the checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != maudio) {
            refreshMuteView(maudio.ismuteMicrophone());
        }
        if (null != mvideo) {
            refreshVideoCameraView(mvideo.ispublishedLocalCamera());
        }

    }

    /**
     * Posts the ongoing-call notification whenever the screen stops with a call still active;
     * onStart clears it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
            String hint = getString(R.string.notice_video_call);
            NoticeManager.getInstance().dispatchVVCallNotify(hint);
        }
    }

    /**
     * Undoes the two registrations made in onCreate, in reverse order, before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mHomeClick);
        super.onDestroy();
    }

    /**
     * Returns the first view in list order that has no video, so the big view is filled first;
     * returns null when all four are busy.
     */
    private T3VideoView getFreeRender() {
        for (T3VideoView view : mVideoViewList) {
            if (!view.hasVideo()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Used by subscribeVideo so that no subscribe request is sent when there is no view to show
     * the stream in.
     */
    private boolean hasFreeRender() {
        return getFreeRender() != null;
    }

    /**
     * Creates or reuses the room, video and audio objects and stores them on the call, so a later
     * restore gets the same instances. It then wires all listeners and the window-switch button.
     * The screen closes if there is no call or the room cannot be obtained.
     */
    private void initMVideo() {
        // Makes the method idempotent: once both mvideo and mscreen are set, later calls (for
        // example from acceptCall after the join listener) change nothing.
        if (mvideo != null && mscreen != null) {
            AppLogger.w(TAG, "video and screen is not null");
            return;
        }
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call == null) {
            finish();
            return;
        }
        // A room stored on the call wins over a new one; only when none is stored is Room.obtain
        // used, and its result is saved back.
        if (call.getRoom() != null) {
            room = call.getRoom();
        } else {
            room = Room.obtain(call.getRoomId());
            if (room == null) {
                AppLogger.w(TAG, "can't get room finish");
                finish();
                return;
            }
            call.setRoom(room);
        }
        // Video and audio follow the same reuse-or-create rule as the room, so the activity and
        // the float window share one object of each.
        if (call.getVideo() != null) {
            mvideo = call.getVideo();
        } else {
            mvideo = MVideo.getVideo(room);
            call.setVideo(mvideo);
        }
        if (call.getAudio() != null) {
            maudio = call.getAudio();
        } else {
            maudio = MAudio.getAudio(room);
            call.setAudio(maudio);
        }
        // Loads the layout mode stored on the call so that a restored screen keeps the grid or
        // big-and-small choice.
        this.mCurrentWindowMode = call.getWindowMode();
        VideoRenderer.ScalingType st = VideoRenderer.ScalingType.Scale_Aspect_Full;
        // The default subscribe listener only logs; the attach itself is done in
        // mVideoListener.onSubscribeResult.
        onvideosubed = (isSueccess, videoId) -> AppLogger.i(TAG, "is subed:" + isSueccess + ",from id:" + videoId);
        for (T3VideoView view : mVideoViewList) {
            view.getRender().setScalingType(st);
        }
        // Listeners are set after the objects are known, and the room listener last, so callbacks
        // find maudio, mvideo and mscreen already assigned.
        maudio.setListener(mAudioListener);
        mvideo.setListener(mVideoListener); //委托Video响应回调
        mscreen = MScreen.getScreen(room);
        mscreen.setListener(mScreenListener);
        // The switch button is only offered in big-and-small mode; in grid mode a click on a video
        // switches back instead.
        if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_BIG_AND_SMALL) {
            mWindowSwitch.setVisibility(View.VISIBLE);
        } else {
            mWindowSwitch.setVisibility(View.GONE);
        }
        room.setListener(mRoomListener);
    }

    /**
     * Toggles the microphone. It returns true when it closed it and false when it opened it, and
     * shows that value as the mute state, so a closed microphone is drawn as muted.
     */
    private boolean openCloseLocalMicrophone() {
        boolean mStatus = true;
        if (maudio.isOpenMicrophone()) {
            maudio.closeMicrophone();
            mStatus = true;
        } else {
            maudio.openMicrophone();
            mStatus = false;
        }
        // 是否禁麦
        refreshMuteView(mStatus);
        return mStatus;
    }

    /**
     * Toggles local camera publishing with the camera type from N2MSetting. It returns and shows
     * true when the camera is now published and false when it was unpublished.
     */
    private boolean openCloseLocalCamera() {
        boolean mStatus = false;
        // Sets the room's video mixer callback format to "NV21" on each toggle, before publishing
        // or unpublishing.
        room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
        if (mvideo.ispublishedLocalCamera()) {
            mvideo.unpublishLocalCamera();
            mStatus = false;
        } else {
            mvideo.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
            mStatus = true;
        }
        refreshVideoCameraView(mStatus);
        return mStatus;
    }

    /**
     * Starts showing one device. The local device is attached directly because it needs no
     * subscription; remote screens and cameras are subscribed, and their stream is attached later
     * in the matching onSubscribeResult.
     */
    private void subscribeVideo(Device dev) {
        if (!hasFreeRender()) {
            return;
        }
        // isSelfDevice decides this, not the device type, so a local screen window is also
        // attached directly.
        if (mvideo.isSelfDevice(dev.getId())) {
            attachRender(dev.getId());
            AppLogger.i(TAG, "is self device:" + dev.getId());
            return;
        } else {
            AppLogger.i(TAG, "is not self device:" + dev.getId());
        }
        // Screens and cameras are subscribed through different SDK objects; choosing the wrong one
        // would send the request to the wrong device list.
        if (dev instanceof MScreen.ScreenWindow) {
            AppLogger.i(TAG, "is MScreen.ScreenWindow:" + dev.getId());
            mscreen.subscribe(dev.getId());
        } else {
            AppLogger.i(TAG, "is not MScreen.ScreenWindow:" + dev.getId());
            mvideo.subscribe(dev.getId());
        }
    }

    /**
     * Collects the ids shown in the big view and then view 1, in that order; views 2 and 3 are not
     * included.
     */
    private List<String> getShowVideos() {
        List<String> list = new LinkedList<>();//order is very important
        if (mCanBigVideoView.hasVideo()) {
            list.add(mCanBigVideoView.videoId);
        }
        if (mVideoView1.hasVideo()) {
            list.add(mVideoView1.videoId);
        }
        return list;
    }

    /**
     * Subscribes the first three published devices, screens before cameras. For 1 screen and 4
     * cameras, the screen and the first two cameras are tried, and the other two cameras are left.
     */
    private void defaultSelectVideo4Show() {
        List<MScreen.ScreenWindow> screens = mscreen.getPublishedScreens();
        List<MVideo.Camera> cameras = mvideo.getPublishedCameras();
        List<Device> list = new LinkedList<>();
        list.addAll(screens);
        list.addAll(cameras);
        if (!list.isEmpty()) {
            int i = 0;
            for (Device dev : list) {
                AppLogger.i(TAG, "show item:" + i + ",id:" + dev.getId());
                subscribeVideo(dev);
                // The count goes up for every device tried, even when subscribeVideo returned
                // early because no view was free.
                if (++i >= 3) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the index-th view (in list order) that currently shows a video.
     *
     * @param index index of video
     * @return the matching view, or null if there is none
     */
    private T3VideoView getValidVideoView(int index) {
        int count = 0;
        for (int i = 0; i < mVideoViewList.size(); i++) {
            T3VideoView view = mVideoViewList.get(i);
            // Only views with a video are counted. With the big view empty and views 1 and 2 busy,
            // index 0 returns view 1, index 1 returns view 2, and index 2 returns null.
            if (view.hasVideo()) {
                if (index == count) {
                    return view;
                } else {
                    count++;
                }
            }
        }
        return null;
    }

    /**
     * Lays out the views that have video for the current mode and count, then removes empty views
     * from the root and re-adds busy ones at their list index. Every attach and detach calls this
     * with getUsedRenderCount.
     */
    private void controlVideoViewByVideoCount(int count) {
        if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_BIG_AND_SMALL) {
            // Small windows take a third of the screen width at a 3:4 aspect. For a width of 1080
            // each is 360 wide and 480 high.
            int smallViewWidth = mScreenWidth / 3;
            int smallViewHeight = smallViewWidth * 4 / 3;
            // Top margin that puts the small windows right above the control bar: screen height
            // minus control bar, window height and status bar.
            int smallMargin = getIBaseActivity().getScreenHeight() - mControlBarHeight - smallViewHeight - getIBaseActivity().getStatusBarHeight();
            // The big view always fills the area under the title bar, whether or not it is the
            // first view with video.
            if (count >= 1) {
                //主窗口占满屏幕
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCanBigVideoView.getLayoutParams();
                layoutParams.height = (ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.width = (ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, mTitleBarHeight, 0, 0);
                mCanBigVideoView.setLayoutParams(layoutParams);
            }
            int validVideoViewCount = mVideoViewList.size();
            // Starts at the second busy view. With three busy views, i = 1 and 2 are placed at
            // left margins 0 and 360 (for a 1080 width), and i = 3 returns null and ends the loop.
            for (int i = 1; i < validVideoViewCount; i++) {
                T3VideoView smallView = getValidVideoView(i);//下标为1时 必定是小窗口
                if (smallView == null) {
                    break;
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) smallView.getLayoutParams();
                layoutParams.height = smallViewHeight;
                layoutParams.width = smallViewWidth;
                AppLogger.i(TAG, "check top:" + smallMargin + ",top2:" + mControlBar.getTop());
                // Small windows sit side by side from the left edge, each one small-window width
                // further right.
                layoutParams.setMargins((i - 1) * smallViewWidth, smallMargin, 0, 0);
                smallView.setLayoutParams(layoutParams);
            }
        } else if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_GRID) {
            //模式二 4组 前2为第一行 后2为第二行
            int validVideoCount = mVideoViewList.size();
            int width, height, left = 0, top = 0;
            int statusBarHeight = getIBaseActivity().getStatusBarHeight();
            // With zero or one video the single view fills the space between the title bar and the
            // control bar.
            if (count < 2) {
                width = mScreenWidth;
                height = getIBaseActivity().getScreenHeight() - mControlBarHeight - statusBarHeight - mTitleBarHeight;
                top = mTitleBarHeight;
            } else {
                // With two or more videos each cell is half the width and half the free height;
                // the shifts by 1 halve the value.
                width = mScreenWidth >> 1;
                height = (getIBaseActivity().getScreenHeight() - statusBarHeight - mControlBarHeight - mTitleBarHeight) >> 1;
                // With exactly two videos the one row is moved down by half a cell height so it
                // sits in the middle; with three or four the first row starts at the title bar.
                top = count == 2 ? (height >> 1) + mTitleBarHeight : mTitleBarHeight;
            }
            for (int i = 0; i < validVideoCount; i++) {
                T3VideoView view = getValidVideoView(i);
                if (view == null) {
                    break;
                }
                // Clears the downward shift that hideControlBar gives small views in big-and-small
                // mode, which would otherwise push grid cells out of place.
                if (i > 0) {
                    view.setTranslationY(0);
                }
                // The third and fourth views go to the second row, one cell height below the title
                // bar.
                if (i >= 2) {
                    top = mTitleBarHeight + height;
                }
                // Odd positions take the right column and even ones the left. For four videos,
                // positions 0 to 3 land at left, right, left, right.
                if (i % 2 == 1) {
                    left = width;
                } else {
                    left = 0;
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
                AppLogger.i(TAG, "check data,left:" + left + ",top:" + top + ",i:" + i);
                layoutParams.setMargins(left, top, 0, 0);
                view.setLayoutParams(layoutParams);
            }
        }
        // index follows the list position for every view, empty or not, so a busy view is re-added
        // at its own list position in the root.
        int index = 0;
        for (T3VideoView videoView : mVideoViewList) {//remove empty surface views
            if (!videoView.hasVideo()) {
                videoView.setVisibility(View.GONE);
                removeView(videoView);
            } else {
                videoView.setVisibility(View.VISIBLE);
                // Re-applies the on-top order for small views after they may have been removed and
                // re-added; the big view stays underneath.
                if (videoView.getId() != R.id.surfaceIncomingVideo) {
                    videoView.setZOrderOnTop(true);
                }
                // addViewIntoRootView only adds a view that has no parent, so views already in the
                // root are not moved.
                addViewIntoRootView(videoView, index);
            }
            index++;
        }
    }

    /**
     * Inserts the view at the given child index only when it is detached; a negative index is
     * logged and ignored.
     */
    private void addViewIntoRootView(View view, int index) {
        if (index >= 0) {
            if (view.getParent() == null) {
                mRootView.addView(view, index);
            }
        } else {
            AppLogger.w(TAG, "some error");
        }
    }

    /**
     * Removes the view only if it currently has a parent, so a repeated call for an already
     * removed view does nothing.
     */
    public void removeView(View view) {
        if (view != null) {
            if (view.getParent() != null) {
                mRootView.removeView(view);
            }
        }
    }

    /**
     * Stops the subscription through the object that matches the device type, then frees the view
     * that was showing it.
     */
    private void unsubscribeVideo(Device dev) {
        if (dev instanceof MScreen.ScreenWindow) {
            mscreen.unsubscribe(dev.getId());
        } else {
            mvideo.unsubscribe(dev.getId());
        }
        // Called even for a device that was never attached; detachRender returns when no view
        // shows this id.
        detachRender(dev.getId());
    }

    /**
     * Frees the view that shows this id. If that was the big view, the last busy view in list
     * order is swapped into the big slot, so the big window is not left empty while small ones
     * still show video.
     */
    private void detachRender(String videoId) {
        T3VideoView view = getRenderByVideoId(videoId);
        if (view == null) {
            return;
        }
        detachVideoView(view);
        //如果断开的是大窗口重新选一个小窗口为主窗口
        if (view == mCanBigVideoView) {
            // The big view was just emptied, so this scan from the end returns a small view, or
            // null when none has video.
            T3VideoView item = getBusyVideoViewExceptForBigView();
            if (item != null) {
                switchVideoRender(item);
            }
        }
    }

    /**
     * Scans from view 3 down to the big view and returns the first busy one, so the most recently
     * filled small slot is preferred.
     */
    private T3VideoView getBusyVideoViewExceptForBigView() {
        int count = mVideoViewList.size();
        for (int i = count - 1; i >= 0; i--) {
            T3VideoView view = mVideoViewList.get(i);
            if (view.hasVideo()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Looks up the busy view that shows this video id, or returns null.
     */
    private T3VideoView getRenderByVideoId(String videoId) {
        int count = mVideoViewList.size();
        for (int i = 0; i < count; i++) {
            T3VideoView view = mVideoViewList.get(i);
            // Empty views are skipped before comparing, so a null id is never compared.
            if (!view.hasVideo()) {
                continue;
            }
            if (view.getVideoId().equals(videoId)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Stops drawing the stream in this view. It removes the id from the call's subscribed list,
     * marks the owner as having no video output, clears the view's id and label, and redraws the
     * layout. An empty view is skipped.
     */
    private void detachVideoView(T3VideoView item) {
        //断开对应的video view
        if (!item.hasVideo()) return;
        // The owner name for the id is read after this detach, while the id is still the one from
        // the view.
        mvideo.detachRender(item.getRender());
        ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall != null) {
            String id = item.getVideoId();
            threeTeeCall.removeSubscribedVideoId(id);
            threeTeeCall.setUserOutputVideo(mvideo.getOwnerName(id), false);
        } else {
            AppLogger.w(TAG, "empty call need check code");
        }
        // Callbacks are cleared before the id is reset, so the render keeps no link to the old
        // stream.
        item.getRender().setCallbacks(null);
        item.setVideo(null, null);
        // The layout is redone on every detach, so two detaches in a row (as in switchVideoRender)
        // lay out twice.
        int count = getUsedRenderCount();
        controlVideoViewByVideoCount(count);
    }

    /**
     * Swaps the streams of a small view and the big view. Both ids are read first because
     * detachVideoView clears them. If the big view was empty, bigId is null and the small view
     * simply stays empty.
     */
    private void switchVideoRender(T3VideoView item) {
        if (item == null) {
            AppLogger.w(TAG, "item is null");
            return;
        }

        String videoId = item.videoId;
        String bigId = mCanBigVideoView.videoId;
        detachVideoView(item);
        detachVideoView(mCanBigVideoView);
        // The small view's stream goes into the big view first, then the old big stream into the
        // freed small view, so each id is shown in exactly one view.
        attachRender(mCanBigVideoView, videoId);
        attachRender(item, bigId);
    }

    /**
     * Attaches a stream to the first free view unless it is already on screen. This is the path
     * used by subscribe results and restores.
     */
    private void attachRender(String id) {
        // Rejects duplicates: a second subscribe result for a shown id would otherwise put the
        // same stream in two views.
        if (getUsedRender().containsKey(id)) {
            AppLogger.w(TAG, "had in render list so ignore it");
            return;
        }
        // May be null when all views are busy; attachRender(view, id) then logs and returns.
        T3VideoView item = getFreeRender();
        // Sets the bitrate values 800000 and 1200000 for this stream before it is attached.
        mvideo.setVideoBitrate(id, 800000, 1200000);
        attachRender(item, id);
    }

    /**
     * Binds the stream to the given view, labels it with the owner's display name (empty when
     * unknown), redraws the layout, and records the id and owner on the call as subscribed with
     * video output.
     */
    private void attachRender(T3VideoView item, String videoId) {
        if (item == null || TextUtils.isEmpty(videoId)) {
            AppLogger.w(TAG, "has no free render or empty video id:" + videoId);
            return;
        }
        AppLogger.i(TAG, "has free render:" + item + ",video id:" + videoId);
        VideoRenderer render = item.getRender();
        // The owner name comes from the video id, so the label and the call's record follow
        // whoever published the stream.
        String name = mvideo.getOwnerName(videoId);
        User user = UserManager.getInstance().getUserInfoByName(name);
        // The id is set on the view before getUsedRenderCount runs, so the layout already counts
        // this view as busy.
        item.setVideo(videoId, user != null ? user.getDisplayName() : "");
        mvideo.attachRender(videoId, render);
        // The layout is redone before the call bookkeeping, so the views are rearranged even when
        // there is no current call.
        int count = getUsedRenderCount();
        controlVideoViewByVideoCount(count);
        //加入断开list
        ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            AppLogger.w(TAG, "empty call need check code");
            return;
        }
        // The call stores the id and owner pair, which detachAll later reads back through
        // getSubscribedIdList.
        threeTeeCall.addSubscribedVideoId(videoId, name);
        threeTeeCall.setUserOutputVideo(name, true);
    }

    /**
     * Maps each shown video id to its view; used to detect duplicates before attaching.
     */
    private HashMap<String, T3VideoView> getUsedRender() {
        int count = mVideoViewList.size();
        HashMap<String, T3VideoView> users = new HashMap<>();
        for (int i = 0; i < count; i++) {
            T3VideoView item = mVideoViewList.get(i);
            if (item.hasVideo()) {
                users.put(item.getVideoId(), item);
            }
        }
        return users;
    }

    /**
     * Counts the busy views, from 0 to 4; this count drives the layout choice and several early
     * returns.
     */
    private short getUsedRenderCount() {
        int count = mVideoViewList.size();
        short validCount = 0;
        for (int i = 0; i < count; i++) {
            T3VideoView item = mVideoViewList.get(i);
            if (item.hasVideo()) {
                validCount++;
            }
        }
        return validCount;
    }

    /**
     * Shows one of three UI states from the call status: connected (call controls and timer),
     * calling (invitee list and hint, no controls), or anything else (controls hidden). P2P calls
     * also get the request-video hint and lose the manage button.
     */
    private void refreshUI() {
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // Set before the status branches, which hide this same hint view in the connected and
        // calling states.
        if (call != null && call.isP2P()) {
            TextView view = findViewById(R.id.invite_hint_tv);
            view.setText(R.string.request_video_call);
        }
        // The connected state needs mvideo as well, so an incoming call stays in the else branch
        // until initMVideo has run.
        if (null != mvideo && call != null && call.getStatus() == ThreeTeeCall.STATUS_CONNECTED) {
            mVideoCallees.setVisibility(View.GONE);
            mInviteHintTxt.setVisibility(View.GONE);
            View v = findViewById(R.id.invite_hint_tv);//随时变
            v.setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
            mVideoCameraView.setVisibility(View.VISIBLE);
            mTimerTxt.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);
            refreshViewAfterConnected();
        } else if (call != null && call.getStatus() == ThreeTeeCall.STATUS_CALLING) {//当前状态为未连接 主叫方显示视频会议人员列表
            mVideoCallees.setVisibility(View.VISIBLE);
            mInviteHintTxt.setVisibility(View.VISIBLE);
            View v = findViewById(R.id.invite_hint_tv);//随时变
            v.setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mVideoCameraView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mAccept.setVisibility(View.GONE);
        } else {
            mVideoCameraView.setVisibility(View.GONE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.GONE);
        }
        // Runs after the branches, so the manage button shown by handleJoinSuccess is hidden again
        // for P2P calls.
        if (call != null && call.isP2P()) {
            mVideoManageBtn.setVisibility(View.GONE);
        }
    }

    private View mWindowSwitch;

    /**
     * Switches the layout to the in-call look: it hides invite hints and the caller block, shows
     * collapse and timer, binds the timer text, and shows the control bar, which then schedules
     * its own hide.
     */
    private void refreshViewAfterConnected() {
        mTitleView.setVisibility(View.VISIBLE);
        mRecyclerAudioMember.setVisibility(View.GONE);
        cancelInviteTimeoutTask();
        findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
        mInviteHintTxt.setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);
        mColapsoView.setVisibility(View.VISIBLE);
        LinearLayout nicknameLayout = findViewById(R.id.avatar_nick_layout);
        nicknameLayout.setVisibility(View.GONE);
        refreshHandsfreeView();
        mTimerTxt.setVisibility(View.VISIBLE);
        VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
        // A restore reuses the timer that is already running, so only a fresh connection starts
        // it.
        if (!PURPOSE_FOR_RESTORE.equals(mPurpose)) {
            VoIpManager.getInstance().startTimer();
        }
        displayControlBar();
    }

    /**
     * Hides the Accept button; acceptCall calls it right after starting the accept.
     */
    private void handleAcceptBtnInvisible() {
        mAccept.setVisibility(View.GONE);
    }

    //挂断操作
    public void hangupCall(View view) {
        // Leaves the call the same way as a server-side kick; the View argument is not read.
        forceStopVideoCall();
    }

    /**
     * Accepts at most one click per 1000 ms. A click 400 ms after an accepted one returns false
     * and does not reset the time, so the window runs from the last accepted click.
     */
    private boolean checkClick() {
        if (System.currentTimeMillis() - mClickTime < 1000) {
            return false;
        } else {
            mClickTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Closing the screen does not end the call. It detaches every render, warns through a toast
     * event if overlay permission is missing on API 23 and above, and opens the float window with
     * the big view's stream.
     */
    @Override
    public void finish() {
        // Read before detachAll, which clears the big view's id, so the float window receives the
        // stream that was in the big view.
        String videoId = mCanBigVideoView != null ? mCanBigVideoView.getVideoId() : null;
        super.finish();
        // Disables the exit transition so the float window appears without a visible animation.
        overridePendingTransition(0, 0);//预防出现短暂的退出动画
        // Releases all renders so the float window can attach the same stream without this
        // activity still drawing it.
        detachAll();
        // The toast goes through the event bus, since this activity is finishing and cannot show
        // it itself.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.M && !Settings.canDrawOverlays(getIBaseActivity().getActivity())) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.permission_deny_float_window));
        }
        VoIpManager.getInstance().displayThreeTeeCallFloatWindow(videoId);
    }

    /**
     * Detaches each video id the call lists as subscribed. It needs both the call and mvideo, so
     * it does nothing before initMVideo has run.
     */
    private void detachAll() {
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null && mvideo != null) {
            ArrayList<String> list = call.getSubscribedIdList();
            // Iterates the list returned by the call while detachRender removes ids through
            // removeSubscribedVideoId.
            for (String videoId : list) {
                AppLogger.i(TAG, "is self:" + mvideo.isSelfDevice(videoId) + "," + videoId);
                detachRender(videoId);
            }
        }
    }

    /**
     * Ends the call for good: it leaves the room, clears the current call, and stops the ringtone
     * and timer on an IO thread, then calls finish on the main thread. The Observable only
     * completes, so finish runs from onComplete, or from onError if a step throws.
     */
    private void forceStopVideoCall() {
        // Clearing the current call before finish means onStop sees no call and posts no
        // notification.
        Observable.create((ObservableOnSubscribe<Void>) e -> {
            VoIpManager.getInstance().leaveThreeTeeRoom();
            VoIpManager.getInstance().setThreeTeeCall(null);
            VoIpManager.getInstance().stopRingtone();
            VoIpManager.getInstance().stopTimer();
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                finish();
            }

            @Override
            public void onError(Throwable e) {
                finish();
            }

            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    /**
     * 当用户来电或请求呼叫后，超时未处理就按呼叫超时处理
     */
    private void startInviteTimeout() {
        // Any running timer is disposed first, so at most one timeout timer is live at a time.
        cancelInviteTimeoutTask();
        // The observer is only created and subscribed while the field is still null; after that,
        // this method only disposes it.
        if (mConferenceInviteTimeOutSub == null) {
            mConferenceInviteTimeOutSub = new SafeObserver<Long>() {
                @Override
                public void onNext(Long aLong) {
                    VoIpManager.getInstance().handleThreeTeeInviteTimeout(null);
                    finish();
                }
            };
            // Fires once after SipCall.INVITE_TIMEOUT seconds; the timeout handler and finish run
            // on the main thread.
            Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mConferenceInviteTimeOutSub);
        }
    }

    //接听操作
    public void acceptCall(View view) {
        // The debounce keeps a double tap from accepting twice.
        if (checkClick()) {
            cancelInviteTimeoutTask();
            initMVideo();
            // initMVideo runs first so handleJoinSuccess finds maudio and mvideo. A non-zero
            // result is only logged, and the screen stays as it is.
            VoIpManager.getInstance().acceptThreeTeeCall(res -> {
                if (res != 0) {
                    Log.w(TAG, "join result=" + res);
                    return;
                }
                handleJoinSuccess();
            }, null);
            // Runs right away, not in the result callback, so the button is gone even while the
            // accept is pending.
            handleAcceptBtnInvisible();
        }
    }

    //禁麦
    public void muteClick(View view) {
        // Toggles mute, then reads the state back from the SDK for the button, so the view shows
        // what the SDK reports.
        if (!maudio.ismuteMicrophone()) {
            maudio.muteMicrophone();
        } else {
            maudio.unmuteMicrophone();
        }
        refreshMuteView(maudio.ismuteMicrophone());
    }

    /**
     * Marks the mute icon and label as selected when muted, so their selector drawables show the
     * muted look.
     */
    private void refreshMuteView(boolean isMute) { //禁麦按钮状态
        TextView voipMuteLabelTxt = findViewById(R.id.mute_txt);//先获取控件
        ImageView voipMuteIcon = findViewById(R.id.mute_btn);
        voipMuteIcon.setSelected(isMute);
        voipMuteLabelTxt.setSelected(isMute);
    }

    /**
     * Toggles the local camera with the 1000 ms click debounce.
     */
    public void videoCameraOnOffSwitch(View view) {
        if (checkClick()) {
            openCloseLocalCamera();//打开或关闭摄像头
        }
    }

    /**
     * Selected means the local camera is published.
     */
    private void refreshVideoCameraView(boolean status) { //视频按钮状态
        TextView voipHandsfreeLabelTxt = findViewById(R.id.voip_camera_txt);
        ImageView voipMuteIcon = findViewById(R.id.voip_camera_btn);
        voipHandsfreeLabelTxt.setSelected(status);
        voipMuteIcon.setSelected(status);
    }

    /**
     * Toggles speaker mode with the same debounce, then redraws from the SDK state.
     */
    public void handsfreeViewClick(View view) {
        if (checkClick()) {
            if (maudio.isHandFree()) {
                maudio.setHandFree(false);
            } else {
                maudio.setHandFree(true);
            }
            refreshHandsfreeView();
        }
    }

    /**
     * Reads the current handsfree flag from maudio, so it needs initMVideo to have run.
     */
    private void refreshHandsfreeView() {
        TextView voipHandsfreeLabelTxt = findViewById(R.id.handsfree_txt);
        ImageView voipMuteIcon = findViewById(R.id.handsfree_btn);
        boolean status = maudio.isHandFree();
        voipMuteIcon.setSelected(status);
        voipHandsfreeLabelTxt.setSelected(status);
    }

    /**
     * Collapses to the float window. Without overlay permission a hint is shown and the screen
     * stays; otherwise finish() opens the float window.
     */
    public void colapsoClick(View view) {
        if (!getIBaseActivity().ownFloatWindowPermission()) {
            getIBaseActivity().showFloatWindowLimitHint();
            return;
        }
        if (checkClick()) {//点击过快忽略操作
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the collapse view's click handling instead of the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mColapsoView.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //连接建立任务
    private void cancelInviteTimeoutTask() {
        // Disposes the timeout timer if it exists and is still active; calling it more than once
        // has no further effect.
        if (mConferenceInviteTimeOutSub != null && !mConferenceInviteTimeOutSub.isDisposed()) {
            mConferenceInviteTimeOutSub.dispose();
        }
    }

    /**
     * Called on the main thread for call events. Types 1 and 2 bring the local microphone or
     * camera in line with event.value, type 3 ends the call, and types 5, 6 and 7 show a toast and
     * close. Events for another room id are ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AKSipCallEvent event) {
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        User user = null;
        String nickName = null;
        // The caller's display nickname is used in toasts; when it cannot be found, the toasts
        // below are skipped.
        if (call != null) {
            user = UserManager.getInstance().getUserInfoByName(call.getCaller());
            if (user != null) {
                nickName = user.getDisplayNickName();
            }
        }
        switch (event.getType()) {
            // Only acts when event.value differs from the current microphone-on state. Example:
            // value true with the microphone muted gives tmp false, and false XOR true is true, so
            // the mute button is clicked to unmute.
            case 1:
                if (!call.getRoomId().equals(event.callId)) {
                    AppLogger.w(TAG, "a not current call,cur id:" + call.getRoomId() + ",other id:" + event.callId);
                    return;
                }
                if (maudio == null) {
                    break;
                }
                boolean tmp = !maudio.ismuteMicrophone();//取反
                AppLogger.i(TAG, "check-audio:" + event.value + "," + maudio.ismuteMicrophone() + ",==:" + (tmp ^ event.value));
                // A toggle is done through mMuteView.performClick so the same click handling and
                // button refresh as a user tap run.
                if (maudio != null && tmp ^ event.value) {
                    mMuteView.performClick();
                    // The caller makes these changes, so it gets no toast about them.
                    if (call.isCaller()) {
                        AppLogger.w(TAG, "i'm caller ignore a toast");
                        return;
                    }
                    String audioHint;
                    if (!event.value) {
                        audioHint = String.format(getString(R.string.x_voip_audio_ctrl_hint), nickName);
                    } else {
                        audioHint = String.format(getString(R.string.x_voip_audio_resume_ctrl_hint), nickName);
                    }
                    // The hint is built before this check; an empty nickname means no toast is
                    // shown.
                    if (!TextUtils.isEmpty(nickName)) {
                        getIBaseActivity().showToast(audioHint);
                    }
                }
                break;
            // Compared with whether the local camera is published: value true with the camera
            // unpublished clicks the camera button, which publishes it.
            case 2:
                if (mvideo != null) {
                    AppLogger.i(TAG, "check-video:" + event.value + "," + mvideo.ispublishedLocalCamera() + ",==:" + (event.value == mvideo.ispublishedLocalCamera()));
                }
                if (!call.getRoomId().equals(event.callId)) {
                    AppLogger.w(TAG, "v not current call,cur id:" + call.getRoomId() + ",other id:" + event.callId);
                    return;
                }
                //此处必须使用摄像头状态，不能用视频状态，因为接听的时候如果没有开启摄像头，出现了打开摄像头的操作了，那么判断就是相同的。
                if (mvideo != null && event.value != mvideo.ispublishedLocalCamera()) {
                    // Goes through the camera button's click handling, so the 1000 ms debounce in
                    // videoCameraOnOffSwitch also applies here.
                    mVideoCameraView.performClick();
                    if (call.isCaller()) {
                        AppLogger.w(TAG, "i'm caller ignore v toast");
                        return;
                    }
                    String hint;
                    if (event.value) {
                        hint = String.format(getString(R.string.x_voip_video_resume_ctrl_hint), nickName);
                    } else {
                        hint = String.format(getString(R.string.x_voip_video_ctrl_hint), nickName);
                    }
                    if (!TextUtils.isEmpty(nickName)) {
                        getIBaseActivity().showToast(hint);
                    }
                }
                break;
            // The call is ended for every receiver, but the kick toast goes only to non-callers,
            // through the event bus because the screen is finishing.
            case 3:
                if (!call.getRoomId().equals(event.callId)) {
                    AppLogger.w(TAG, "not current call,cur id:" + call.getRoomId() + ",other id:" + event.callId);
                    return;
                }
                forceStopVideoCall();
                if (call.isCaller()) {
                    AppLogger.w(TAG, "i'm caller ignore a  toast");
                    return;
                }
                if (!TextUtils.isEmpty(nickName)) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(getString(R.string.x_voip_kick_hint), nickName)));
                }
                break;
            // Types 5, 6 and 7 close the screen with finish(), which detaches the renders and
            // opens the float window.
            case 5:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.offline_pls_try_later)));
                finish();
                break;
            case 6:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.server_error_try_later)));
                finish();
                break;
            case 7:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.call_timeout)));
                finish();
                break;
        }
    }

    //响应点击View
    public void videoViewClick(View view) {
        // In grid mode a click on any video brings that stream to the big view, if it is not
        // already there, and switches back to big-and-small. hideControlBar returns early while
        // the mode is still grid.
        if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_GRID) {
            AppLogger.w(TAG, "mode 2 do not response for click event");
            if (view != mCanBigVideoView) {
                T3VideoView videoView = (T3VideoView) view;
                switchVideoRender(videoView);
            }
            hideControlBar(true);
            windowModeSwitch();
            return;
        }
        int width = view.getWidth();
        // Tells the big view from a small one by width: wider than half the screen means the big
        // view, so the click toggles the control bar; narrower means a small window, so it is
        // swapped into the big slot.
        if (width > mScreenWidth >> 1) {
            if (isControlBarVisible()) {
                hideControlBar(false);
            } else {
                displayControlBar();
            }
        } else {
            // Swaps are debounced, so a quick double tap does not swap twice.
            if (!checkClick()) {
                return;
            }
            AppLogger.i(TAG, "do video click window");
            T3VideoView videoView = (T3VideoView) view;
            switchVideoRender(videoView);
            hideControlBar(true);
        }
    }

    //delay true:for 3s false: hide directly
    private void hideControlBar(boolean delay) {
        // The control bar is never hidden in grid mode or when it is already hidden.
        if (!isControlBarVisible() || mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_GRID) {
            AppLogger.w(TAG, "is give up hide operation");
            return;
        }
        // Waits 3 seconds when delay is set, 0 otherwise, then checks again on the main thread,
        // because the mode, visibility or video count can change during the wait.
        Observable.timer((delay ? 3 : 0), TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Long t) -> {
            if (mControlBar == null) {
                AppLogger.w(TAG, "illegal view ");
            } else {
                if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_GRID) {
                    AppLogger.w(TAG, "mode 2 do not hide control bar");
                    return;
                }
                if (!isControlBarVisible()) {
                    return;
                }
                // With no video shown, the bar stays visible so the user can still reach the
                // controls.
                int renderCount = getUsedRenderCount();
                if (renderCount == 0) {
                    AppLogger.w(TAG, "render count is 0 do not hide it");
                    return;
                }
                // Hiding also shifts the bar and the three small views down by the bar's height;
                // isControlBarVisible reads this shift back as the hidden flag.
                mControlBar.setVisibility(View.GONE);
                //避免出现多次不规范调用的问题。使用 translation属性做标志
                mControlBar.setTranslationY(mControlBarHeight);
                //同时把3个小窗口向下移动一个控制条的位置
                mVideoView1.setTranslationY(mControlBarHeight);
                mVideoView2.setTranslationY(mControlBarHeight);
                mVideoView3.setTranslationY(mControlBarHeight);
            }
        });
    }

    /**
     * Shows the control bar and starts the 3 second auto-hide. If it is already visible, only a
     * new auto-hide is scheduled.
     */
    private void displayControlBar() {
        // Visibility is judged by translationY, not by the view's visibility flag.
        if (isControlBarVisible()) {
            hideControlBar(true);
            return;
        }
        if (mControlBar == null) {
            AppLogger.w(TAG, "empty view");
            return;
        }
        float y = mControlBar.getY();
        int height = getIBaseActivity().getScreenHeight();
        boolean visible = isControlBarVisible();
        AppLogger.i(TAG, "before display control bar check y:" + y + ",screen-h:" + height + ",is visible:" + visible);
        // In big-and-small mode the small views are moved back up with the bar; in grid mode only
        // the bar moves, because the grid layout resets the small views' shift itself.
        if (!visible) {
            if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_BIG_AND_SMALL) {
                mControlBar.setTranslationY(0);
                mControlBar.setVisibility(View.VISIBLE);
                mVideoView1.setTranslationY(0);
                mVideoView2.setTranslationY(0);
                mVideoView3.setTranslationY(0);
            } else {
                mControlBar.setTranslationY(0);
                mControlBar.setVisibility(View.VISIBLE);
            }
        }
        // Schedules the auto-hide; in grid mode that call returns at once, so the bar stays
        // visible.
        this.hideControlBar(true);
    }

    /**
     * Switches between big-and-small and grid, saves the mode on the call, and redoes the layout.
     * With no video shown it does nothing.
     */
    private void windowModeSwitch() {
        int count = getUsedRenderCount();
        // Returns before any change, so the mode cannot be switched with no video on screen.
        if (count == 0) {
            AppLogger.w(TAG, "that's funny");
            return;
        }
        // Entering grid shows the control bar and the big view's nickname, since every cell is
        // then the same size; going back hides that nickname and hides the bar at once.
        if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_BIG_AND_SMALL) {
            mCurrentWindowMode = ThreeTeeCall.WINDOW_MODE_GRID;
            mWindowSwitch.setVisibility(View.GONE);
            displayControlBar();
            mCanBigVideoView.displayNick();
        } else if (mCurrentWindowMode == ThreeTeeCall.WINDOW_MODE_GRID) {
            mCurrentWindowMode = ThreeTeeCall.WINDOW_MODE_BIG_AND_SMALL;
            mCanBigVideoView.hideNick();
            mWindowSwitch.setVisibility(View.VISIBLE);
            hideControlBar(false);
        }
        // The mode is saved on the call so that initMVideo restores it after a collapse and
        // reopen.
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null) {
            call.setWindowMode(mCurrentWindowMode);
        }
        // Layout is redone with the new mode so the views move at once.
        controlVideoViewByVideoCount(getUsedRenderCount());
    }

    /**
     * Shows the call menu under the manage button. The popup is built once and kept by the base
     * activity; later calls only show it again. Invite and video-manage entries work for the
     * caller only, and the subscribe entry is open to everyone.
     */
    private void popupWindow() {
        ThreeTeeCall currentCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "current call is null");
            return;
        }
        // A popup kept from before is reused as it is, so its click handlers are the ones set when
        // it was first built.
        PopupWindow mPopupWindow = getIBaseActivity().getPopupWindow();
        if (null == mPopupWindow) {
            // The popup spans the screen below the status bar, and a tap on its background
            // dismisses it.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View contentView = this.getLayoutInflater().inflate(R.layout.video_conf_popup_layout, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(contentView, mPopupWindow);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            View inviteView = contentView.findViewById(R.id.tv_invite);
            View tv_parent = contentView.findViewById(R.id.pop_parent);
            tv_parent.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            View videoManageView = contentView.findViewById(R.id.tv_video_manage);
            // Non-callers get both entries hidden, not just disabled.
            if (currentCall.isCaller()) {//caller
                inviteView.setOnClickListener(v -> {
                    AkeyChatUtils.startVoIPInviteActivity(this, currentCall.getSimpleName());
                    getIBaseActivity().dismissPopup();
                });
                videoManageView.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    startActivity(new Intent(this, SipConferenceManageActivity.class));
                });
            } else {
                inviteView.setVisibility(View.GONE);
                videoManageView.setVisibility(View.GONE);
            }
            View pop_translet = contentView.findViewById(R.id.tv_subscribe);
            contentView.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            // Opens the stream picker with request code 0x1c, which onActivityResult matches as
            // 28.
            pop_translet.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                Intent intent = new Intent(this, VideoSubscribeActivity.class);
                startActivityForResult(intent, 0x1c);
            });
        }
        mPopupWindow.setAnimationStyle(0);
        // On API 24 and above the popup's content is padded at the top by the button's height.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.N) {
            int offsetY = mVideoManageBtn.getHeight();
            View view = getIBaseActivity().getPopupView();
            view.setPadding(0, offsetY, 0, 0);
        }

        mPopupWindow.showAsDropDown(mVideoManageBtn, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the picker request is handled; its "names_key" extra holds the
        // chosen user names.
        if (resultCode == Activity.RESULT_OK && requestCode == 28) {
            ArrayList<String> namesList = data.getStringArrayListExtra("names_key");
            handleSelectedVideoList(namesList);
        }
    }

    /**
     * Applies the picker's choice of users: views not showing a kept stream are freed, then newly
     * chosen streams go into free views. Names are mapped to video ids through the currently
     * published cameras.
     */
    private void handleSelectedVideoList(ArrayList<String> names) {
        if (mvideo == null) {
            AppLogger.w(TAG, "mvideo is null");
            return;
        }
        ThreeTeeCall currentCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "call is null do not handle it");
            return;
        }
        ArrayList<String> subscribedNameList = new ArrayList<>();
        ArrayList<String> newSubscribeNameList = new ArrayList<>();
        // Maps owner name to camera id. A name with no published camera maps to null, and that
        // null then goes into one of the two lists.
        HashMap<String, String> nameVideoMap = new HashMap<>();
        List<MVideo.Camera> cameraList = mvideo.getPublishedCameras();
        for (MVideo.Camera cra : cameraList) {
            String videoId = cra.getId();
            String name = mvideo.getOwnerName(videoId);
            nameVideoMap.put(name, videoId);
        }
        // A name whose video the call already has subscribed is kept; any other name is new.
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (currentCall.isSubscribedByName(name)) {
                subscribedNameList.add(nameVideoMap.get(name));
            } else {
                newSubscribeNameList.add(nameVideoMap.get(name));
            }
        }
        // Frees every view whose id is not among the kept ids, including views that were already
        // empty.
        ArrayList<T3VideoView> deprecatedVideoViewList = getDeprecatedVideoView(subscribedNameList);
        for (T3VideoView view : deprecatedVideoViewList) {
            // Empty views are skipped, since they have nothing to detach.
            if (!TextUtils.isEmpty(view.getVideoId())) {
                detachRender(view.getVideoId());
            }
        }
        // When every chosen name was already shown, the unselected views have been freed and
        // nothing more is attached.
        if (newSubscribeNameList.size() == 0) {
            AppLogger.w(TAG, "all repeat ignore");
            return;
        }
        // New ids go to free views in list order. Ids beyond the number of freed views
        // are dropped, and null ids are rejected by attachRender.
        int maxIndex = deprecatedVideoViewList.size();
        for (int i = 0; i < newSubscribeNameList.size(); i++) {
            if (i >= maxIndex) {
                AppLogger.w(TAG, "illegal sub count");
                return;
            }
            attachRender(getFreeRender(), newSubscribeNameList.get(i));
        }//end for
    }

    /**
     * Returns the views whose video id is not in videoIdList, always in the order big, 1, 2, 3.
     * The caller frees these views in that order.
     */
    public ArrayList<T3VideoView> getDeprecatedVideoView(ArrayList<String> videoIdList) {
        // Empty views have a null id, so they count as unneeded unless the list itself holds a
        // null.
        ArrayList<T3VideoView> deprecatedList = new ArrayList<>();
        if (!videoIdList.contains(mCanBigVideoView.getVideoId())) {
            deprecatedList.add(mCanBigVideoView);
        }
        if (!videoIdList.contains(mVideoView1.getVideoId())) {
            deprecatedList.add(mVideoView1);
        }
        if (!videoIdList.contains(mVideoView2.getVideoId())) {
            deprecatedList.add(mVideoView2);
        }
        if (!videoIdList.contains(mVideoView3.getVideoId())) {
            deprecatedList.add(mVideoView3);
        }
        return deprecatedList;
    }

    /**
     * Visible means the bar is shifted by less than 10 pixels; hideControlBar shifts it by the
     * full bar height and displayControlBar resets it to 0.
     */
    private boolean isControlBarVisible() {//阈值设置为10
        return mControlBar.getTranslationY() < 10f;
    }
}
