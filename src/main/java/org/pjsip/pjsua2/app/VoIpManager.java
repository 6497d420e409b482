/*
 * Manages voice and video calling. It starts a pjsua2 SIP endpoint with two accounts, one for
 * direct calls and one for MCU conferences, and runs a second video path through the AVD engine.
 * It tracks a single current SipCall and a single current ThreeTeeCall. Call setup and control
 * travel as XMPP chat stanzas with JSON bodies, and as IQ requests whose replies are awaited with
 * Smack collectors inside RxJava observables. pjsip callbacks reach handleMessage through a shared
 * SipCallObserver, which updates the current call, ringtone, timer and float window and posts
 * events for the call screens. Calls started by push are parked as deferred observables. They are
 * subscribed once registration, XMPP, the AVD engine and the main activity are ready.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import app.util.Base64Codec;
import app.util.Md5Util;
import ak.event.ChatMessageItem;
import ak.event.ToastEvent;
import ak.network.MucMembersApi;
import app.AppContext;
import app.Constants;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.User;
import app.im.module.ServerConfig;
import app.im.module.ThreeTeeCall;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.IBaseActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.DensityUtils;
import app.chat.utils.TimeUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.ScreenUtils;
import ak.rx.SafeObserver;
import app.smack.McuMemberQueryIQ;
import app.smack.McuInviteIQ;
import app.smack.VoipInviteIQ;
import app.smack.VoipReadyIQ;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tee3.avd.AVDEngine;
import cn.tee3.avd.MUserManager;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import cn.tee3.avd.RoomInfo;
import cn.tee3.avd.VideoRenderer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.McuInviteResponse;
import com.asim.protobuf.Akeychat.McuType;
import com.asim.protobuf.Akeychat.VoIPType;
import com.asim.protobuf.Akeychat.VoipInviteResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountVideoConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaFormatVideo;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.VidCodecParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pj_turn_tp_type;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_stun_use;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * This is a singleton class
 */
public class VoIpManager {
    private final static String TAG = "VoIpManager";
    /**
     * Shared native pjsua2 endpoint. The static block creates it on non-x86 devices, initPJSIP
     * recreates it after deinit has nulled it, and deinit deletes it explicitly.
     */
    public static Endpoint endpoint;
    /**
     * Set once initPJSIP has finished, or has given up after the account step. A later init then
     * only rechecks pending MCU pushes. deinit resets it to false so the full setup can run again.
     */
    private AtomicReference<Boolean> isInit;
    /**
     * Static sink for pjsip callbacks. initPJSIP builds it once and it is kept across deinit. Its
     * methods run on pjsip threads and forward their work into handleMessage.
     */
    public static SipCallObserver observer;
    /**
     * Holds the lazily created instance; getInstance installs it with compare-and-set, so
     * concurrent first calls still agree on one object.
     */
    private static AtomicReference<VoIpManager> sSingleton;
    /**
     * The one active pjsip call, either direct or MCU conference. compareAndSet(null, call)
     * installs a new call only while the slot is empty, and setmCurrentCall(null) empties it. Busy
     * checks across the class read this slot.
     */
    private AtomicReference<SipCall> mCurrentCall = new AtomicReference<>();
    private EpConfig epConfig;
    private Context mContext;
    /**
     * Deferred invite sender for a scheduled AVD room. sendThreeTeeConfInvite builds it, and
     * onScheduleRoomResult subscribes it once the engine has assigned the room id.
     */
    private Observable<String> willLaunchVideoConf;
    //默认日志等级为6
    private int LOG_LEVEL = 6;
    /**
     * Held in a field for as long as the endpoint log config refers to this writer.
     */
    private SipLogWriter logWriter;
    /**
     * Process-wide flag, read and written only through the static getter and setter below.
     */
    private static AtomicReference<Boolean> isWantLogout;
    private MediaPlayer mRingTone;
    private Uri mRingtoneUri;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    /**
     * Callee side of a push-started direct call: the deferred ready IQ built by
     * handleVoIPPushMessage. checkVoIPPush subscribes it and nulls it at once, so it is sent at
     * most once.
     */
    private Observable<WaitingCalleePartInfo> mWaitHandlingVoIPPushCall;
    /**
     * Deferred MCU member query built by handleMCUPushMessage. checkMCUPush subscribes it after
     * all of its gates pass.
     */
    private Observable<MCUWaiting> mWaitHandlingMCUPushCall;
    /**
     * MCU invite received by push and not yet shown. queryMcuMember writes the member list into
     * it, and checkMCUPush turns it into a ringing call and then clears it.
     */
    private MCUWaiting mWaitingMCU;
    /**
     * Caller side of a push-started call: the session id and send time of the last VoipInviteIQ.
     * handleVoIPNotifyMessage matches incoming notifies against this id.
     */
    private WaitingCallerPartInfo mWaitingCall;
    /**
     * Active one-second ticker. A non-null value means the timer is running; stopTimer disposes it
     * and sets it back to null.
     */
    private SafeObserver<Long> mTimerSub;
    /**
     * Text views that show elapsed call time, keyed by hash code. stopTimer clears the map, so
     * views must register again before the next timer shows anything.
     */
    private SparseArray<TextView> mTimerTxts;
    /**
     * Receives the schedule result and room id once the invites for a scheduled AVD room have been
     * sent.
     */
    private ThreeTeeCallActivity.JoinResultListener mJoinResultListener;
    /**
     * Account for direct calls, registered with the SIP host over the TLS transport or, without
     * TLS, the TCP transport.
     */
    private SipAccount mAccount;
    /**
     * Account for conference calls, with its identity on the MCU host over the TCP transport.
     * launchAVConference refuses SIP conferences while this is null.
     */
    private SipAccount mMcuAccount;
    private AccountConfig mAccountCfg;

    private AccountConfig mMcuAccountCfg;
    /**
     * Compared with CallInfo.getStateText() in handleMessage to detect that a call has been
     * answered.
     */
    public static String STATE_CONFIRMED = "CONFIRMED";
    /**
     * Latest registration result of the direct account. handleVoIPPushMessage sends the ready IQ
     * at once only while this is true; otherwise the success path in handleMessage sends it.
     */
    private boolean isRegisterSuccess;
    /**
     * Overlay for the current SIP call. displayCallFloatWindow builds it, and hideCallFloatWindow
     * nulls it so the next display is rebuilt for whatever call is current then.
     */
    private RelativeLayout mFloatLayout;
    private WindowManager wm;
    /**
     * True while mFloatLayout is attached through wm; hideCallFloatWindow only removes the view
     * when this is set.
     */
    private boolean isAddFloat;
    /**
     * Layout params of the SIP overlay, reused across displays and moved by the drag handler.
     */
    private WindowManager.LayoutParams params;
    /**
     * Created lazily by setThreeTeeCall. A null reference here means no AVD call has ever been
     * set; getCurrentThreeTeeCall then returns null.
     */
    private AtomicReference<ThreeTeeCall> mThreeCall;
    /**
     * Set by the AVD init callback. It gates launch3TeeVideoConference and pending video MCU
     * pushes on provider three.
     */
    private boolean isThreeTeeInitSuccess;
    /**
     * Status code written into the call log when a direct call reaches the disconnected state in
     * handleMessage.
     */
    public static final int STATUSCODE_CALL_REFUSED = 9;
    /**
     * AVD call overlay, with its window manager, attached flag and params; it mirrors the SIP
     * overlay fields above.
     */
    private RelativeLayout mThreeTeeFloatLayout;
    private WindowManager threeTeewm;
    private boolean isAddThreeTeeFloat;
    private WindowManager.LayoutParams threeTeeparams;
    /**
     * Subscription that cancelInitTask disposes after AVD init succeeds.
     */
    private SafeObserver mAVDInitSub;
    /**
     * Every account added through addAcc, in creation order: the direct account first, then the
     * MCU account.
     */
    public ArrayList<SipAccount> accList = new ArrayList<>();
    public SipAccount getmAccount() {
        return mAccount;
    }

    public SipAccount getmMcuAccount() {
        return mMcuAccount;
    }

    /**
     * get thread safe singleton instance
     *
     * @return the instance.
     */
    public static VoIpManager getInstance() {
        // Compare-and-set loop. When two threads race, only one new instance is installed. The
        // loser drops its own object and loops again to return the winner.
        for (; ; ) {
            VoIpManager voIpManager = sSingleton.get();
            if (voIpManager != null) {
                return voIpManager;
            }
            if (sSingleton.compareAndSet(null, new VoIpManager())) {
                return sSingleton.get();
            }
            AppLogger.w(TAG, "get instance failed get it again");
        }
    }

    static {
        // The native libraries load only off x86. A load failure is printed rather than rethrown,
        // so class initialization carries on to the static fields below.
        if (!AKApplication.isX86()) {
            try {
                System.loadLibrary("openh264");
            } catch (UnsatisfiedLinkError ne) {
                ne.printStackTrace();
            }
            try {
                System.loadLibrary("pjsua2");
            } catch (UnsatisfiedLinkError ne) {
                ne.printStackTrace();
            }
        }
        AppLogger.i(TAG, "pjsua2 library load success");
        // The endpoint wraps native code, so it is created only on the same non-x86 path.
        if (!AKApplication.isX86()) {
            endpoint = new Endpoint();
        }
        AppLogger.i(TAG, "phrase 1 over");
        sSingleton = new AtomicReference<>();
        isWantLogout = new AtomicReference<>(false);
    }

    private VoIpManager() {
        // EpConfig is a native-backed pjsua2 object, so x86 builds leave it null. initPJSIP
        // returns on x86 before reading it.
        if (!AKApplication.isX86()) {
            epConfig = new EpConfig();
        }
        isInit = new AtomicReference<>(false);
    }

    /**
     * init VoIP related resources
     *
     * @param context application context
     */
    public void init(Context context) {
        // The SIP stack and the AVD engine start in turn; each checks its own preconditions and
        // returns without error when unsupported.
        mContext = context;
        initPJSIP(context);
        initAVD();
    }

    /**
     * Transport name used in SIP URIs when no TLS port is configured.
     */
    String protocol = "tcp";

    private void initPJSIP(Context context) {
        if (AKApplication.isX86()) {
            return;
        }
        AppLogger.i(TAG, "start init pjsip:2.6:" + AppConfigManager.getInstance().getUsername());
        // A repeat init skips all setup. It still retries any pending MCU push, which may have
        // been waiting for this call.
        if (isInit.get()) {
            AppLogger.w(TAG, "had init do not init again");
            checkMCUPush();
            return;
        }
        // The default ringtone, audio service and vibrator are looked up here because
        // startRingtone and stopRingtone use them later.
        mRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Overrides the default of 6 before the log config below reads the level.
        LOG_LEVEL = 1;
        mContext = context;
        // The observer is static, so it is built once and survives deinit. Its callbacks run on
        // pjsip threads.
        if (observer == null) {
            observer = new SipCallObserver() {
                @Override
                public void notifyIncomingCall(SipCall call) {
                    AppLogger.i(TAG, "notify incoming call");
                    ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
                    // An active SIP or AVD call makes the new incoming call be rejected at once
                    // with 486 Busy Here, before handleMessage sees it.
                    if (VoIpManager.getInstance().getmCurrentCall() != null || threeTeeCall != null) {
                        try {
                            CallOpParam param = new CallOpParam();
                            param.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                            call.hangup(param);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // incoming call
                    handleMessage(SipCall.INCOMING_CALL, call, null, null);
                }

                @Override
                public void notifyRegState(pjsip_status_code status_code, String reason, int code) {
                    AppLogger.i(TAG, "notify reg state:" + status_code + ",reason:" + reason + ",expiration:" + code);
                    String cmd = "";
                    // An expiration of 0 means the account has just unregistered; any other value
                    // means a registration.
                    if (code == 0) {
                        cmd += "Unregistration";
                    } else {
                        cmd += "Registration";
                    }
                    // Integer division by 100 picks the SIP status class. 200 gives 2 and counts
                    // as success; 403 gives 4 and appends the reason as a failure.
                    if ((status_code.swigValue() / 100) == 2) {
                        cmd += " successful";
                    } else {
                        cmd += " failed: " + reason;
                    }
                    // registration state
                    handleMessage(SipCall.REG_STATE, cmd, status_code, reason);
                }

                @Override
                public void notifyCallState(SipCall call) {
                    SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
                    // Callbacks with no current call, or for a call other than the current one
                    // (compared by pjsip call id), are dropped.
                    if (call == null || currentCall == null) {
                        AppLogger.w(TAG, "null call,current call:" + currentCall + ",call:" + call);
                        return;
                    }
                    AppLogger.i(TAG, "notify call state");
                    if (call.getId() != currentCall.getId()) {
                        AppLogger.w(TAG, "different call id");
                        return;
                    }
                    CallInfo info = null;
                    try {
                        // getInfo can throw once the native call is gone; the state change is then
                        // skipped.
                        info = call.getInfo();
                        AppLogger.i(TAG, "notify call state,state:" + info.getStateText());
                    } catch (Exception e) {
                        AppLogger.w(TAG, "get info failed");
                        e.printStackTrace();
                        return;
                    }
                    // call state
                    handleMessage(SipCall.CALL_STATE, info, null, null);
                }

                @Override
                public void notifyCallMediaState(SipCall call, int status) {
                    AppLogger.i(TAG, "notify call media state:" + status);
                    // A conference media change reopens the call screen with purpose update_state,
                    // and startCallActivity passes the room id as the callId extra. A direct call
                    // only posts event 11.
                    if (call != null && call.isConference) {
                        startCallActivity(call.getCallUsername(), getmCurrentCall().akeyCallId, "update_state", -1);
                        return;
                    }
                    if (call != null) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(11, null, "notify-media-changed"));
                    }
                }

                @Override
                public void notifyInstantMessage(OnInstantMessageParam prm) {
                    AppLogger.i(TAG, "notify instant message");
                    AppLogger.i(TAG, "From     : " + prm.getFromUri());
                    AppLogger.i(TAG, "To       : " + prm.getToUri());
                    AppLogger.i(TAG, "Contact  : " + prm.getContactUri());
                    AppLogger.i(TAG, "Mimetype : " + prm.getContentType());
                    AppLogger.i(TAG, "Body     : " + prm.getMsgBody());
                }
            };
        }
        // deinit nulls the static endpoint, so a later init builds a new one here.
        if (endpoint == null) {
            endpoint = new Endpoint();
        }
        // A failure in libCreate, libInit or libStart returns before isInit is set, so the next
        // init runs the whole sequence again.
        try {
            endpoint.libCreate();
        } catch (Exception e) {
            return;
        }
        TransportConfig sipTpConfig = new TransportConfig();
        /* Override log level setting */
        epConfig.getLogConfig().setLevel(LOG_LEVEL);
        epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
        /* Set log config. */
        LogConfig log_cfg = epConfig.getLogConfig();
        logWriter = new SipLogWriter();
        log_cfg.setWriter(logWriter);
        // Clears the CR and newline decoration bits, so each line that reaches the log writer
        // carries no trailing line break.
        log_cfg.setDecor(log_cfg.getDecor() & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        /* Set ua config. */
        UaConfig uaConfig = epConfig.getUaConfig();
        // The device name is sent as the SIP User-Agent header.
        uaConfig.setUserAgent(Build.DEVICE);

        // STUN servers are set only when the server config enables them.
        if (serverConfig.isUseStun()) {
            StringVector vector = new StringVector();
            vector.add(serverConfig.getStunHost());
            uaConfig.setStunServer(vector);
        }
        /* Init endpoint */
        Integer tls_srv_port = serverConfig.getTlsPort();
        try {
            endpoint.libInit(epConfig);
        } catch (Exception e) {
            return;
        }
        /* Create transports. */
        try {
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
        } catch (Exception e) {
            System.out.println(e);
        }
        // st and tls_t hold transport ids. tls_t becomes the direct account's transport and st the
        // MCU account's transport. Each stays 0 if its creation throws.
        int st = 0, tls_t = 0;
        try {
            st = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, sipTpConfig);
        } catch (Exception e) {
            AppLogger.w(TAG, "tcp create error");
        }
        // A positive TLS port adds a TLS transport for the direct account.
        if (tls_srv_port > 0) {
            try {
                tls_t = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
            } catch (Exception e) {
                AppLogger.w(TAG, "tls create error");
            }
        } else {
            // without tls the account uses the tcp transport
            tls_t = st;
        }

        try {
            endpoint.libStart();
        } catch (Exception e) {
            return;
        }
        try {
            User me = UserManager.getInstance().getUserMe();
            AppLogger.i(TAG, "init sip,sip host:" + serverConfig.getSipHost() + ",mcu host:" + serverConfig.getMcuIP());
            /* Configure an AccountConfig */
            mAccountCfg = new AccountConfig();
            AccountRegConfig regConfig = new AccountRegConfig();
            // NAT handling for the direct account: default STUN for SIP and media, ICE on, Contact
            // rewrite on and Via rewrite off.
            mAccountCfg.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
            mAccountCfg.getNatConfig().setIceEnabled(true);
            mAccountCfg.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
            mAccountCfg.getNatConfig().setContactRewriteUse(1);
            mAccountCfg.getNatConfig().setViaRewriteUse(0);
            mAccountCfg.getSipConfig().setTransportId(tls_t);
            regConfig.setRegisterOnAdd(true);

            // With TLS, SRTP is optional and the registrar and identity URIs use the TLS port with
            // transport=tls. Without TLS, they use the SIP port and the protocol field.
            if (tls_srv_port > 0) {
                AccountMediaConfig mediaConfig = new AccountMediaConfig();
                mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL);
                mAccountCfg.setMediaConfig(mediaConfig);
                regConfig.setRegistrarUri("sip:" + serverConfig.getSipHost() + ":" + serverConfig.getTlsPort() + ";transport=tls ");
                mAccountCfg.setIdUri(" <sip:" + me.getPhone() + "@" + serverConfig.getSipHost() + ":" + serverConfig.getTlsPort() + ">");
            } else {
                regConfig.setRegistrarUri("sip:" + serverConfig.getSipHost() + ":" + serverConfig.getSipPort() + ";transport=" + protocol);
                mAccountCfg.setIdUri(" <sip:" + me.getPhone() + "@" + serverConfig.getSipHost() + ":" + serverConfig.getSipPort() + ";transport=" + protocol + ">");
            }

            // Failed registrations retry every 10 seconds, and the session timer expires after 90
            // seconds.
            long totalTime = 10;
            regConfig.setRetryIntervalSec(totalTime);
            mAccountCfg.getCallConfig().setTimerSessExpiresSec(90);
            AppLogger.i(TAG, "default reg time:" + regConfig.getTimeoutSec());
            mAccountCfg.setRegConfig(regConfig);
            AccountVideoConfig videoConfig = mAccountCfg.getVideoConfig();
            videoConfig.setAutoTransmitOutgoing(true);
            videoConfig.setAutoShowIncoming(true);
            // addAcc returns null when account creation throws. isInit is still set in that case,
            // so later init calls do not retry the setup.
            mAccount = addAcc(mAccountCfg);
            if (mAccount == null) {
                AppLogger.w(TAG, "add account failed return");
                isInit.compareAndSet(isInit.get(), true);
                return;
            }
            mAccount.getInfo().setRegExpiresSec(600);
            // Every video codec gets the same format. It encodes 480x640 (640 / 4 * 3 = 480) and
            // decodes 720x1280 (720 / 9 * 16 = 1280), both at 20 fps, and ignores the remote fmtp.
            CodecInfoVector codecInfoVector = endpoint.videoCodecEnum();
            long size = codecInfoVector.size();
            for (int i = 0; i < size; ++i) {
                /**
                 * config codec params.
                 */
                VidCodecParam param = endpoint.getVideoCodecParam(codecInfoVector.get(i).getCodecId());
                MediaFormatVideo encFmt = param.getEncFmt();
                MediaFormatVideo decFmt = param.getDecFmt();
                encFmt.setWidth(640 / 4 * 3);
                encFmt.setHeight(640);
                encFmt.setFpsNum(20);
                decFmt.setWidth(720);
                decFmt.setHeight(720 / 9 * 16);
                decFmt.setFpsNum(20);
                param.setIgnoreFmtp(true);
                // A codec that rejects the parameters keeps its defaults; the loop carries on with
                // the next codec.
                try {
                    endpoint.setVideoCodecParam(codecInfoVector.get(i).getCodecId(), param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only logs the decoder fmtp pairs that the codec reports after the update.
                long length = param.getDecFmtp().size();
                for (int j = 0; j < length; ++j) {
                    String name = param.getDecFmtp().get(j).getName();
                    String val = param.getDecFmtp().get(j).getVal();
                    AppLogger.w(TAG, "check video params,name:" + name + ",val:" + val);
                }
                AppLogger.i(TAG, "check codec:" + codecInfoVector.get(i).getCodecId());
            }
             /*
              for mutil call
              */
            mMcuAccountCfg = new AccountConfig();
            String name = me.getNickName();
            // The identity carries the nickname as display name and points at the MCU host and
            // port over TCP.
            mMcuAccountCfg.setIdUri(name + " <sip:" + me.getPhone() + "@" + serverConfig.getMcuIP() + ":" + serverConfig.getMcuPort()  + ";transport=tcp>");
            AccountVideoConfig mcuVideoConfig = mMcuAccountCfg.getVideoConfig();
            mcuVideoConfig.setAutoTransmitOutgoing(true);
            mcuVideoConfig.setAutoShowIncoming(true);
            AccountMediaConfig mediaConfig = new AccountMediaConfig();
            mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
            mMcuAccountCfg.setMediaConfig(mediaConfig);

            String host = serverConfig.getTurnServerHost();
            int port = serverConfig.getTurnServerPort();
            AppLogger.i(TAG, "check turn server:" + host + ":" + port);
            // TURN over UDP is enabled only when both a host and a positive port are configured.
            if (TextUtils.isEmpty(host) || port <= 0) {
                AppLogger.w(TAG, "we wo't enable turn server");
            } else {
                mMcuAccountCfg.getNatConfig().setTurnServer(host + ":" + port);
                mMcuAccountCfg.getNatConfig().setTurnEnabled(true);
                mMcuAccountCfg.getNatConfig().setTurnConnType(pj_turn_tp_type.PJ_TURN_TP_UDP);
            }
            mMcuAccountCfg.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
            mMcuAccountCfg.getNatConfig().setIceEnabled(true);
            mMcuAccountCfg.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);
            mMcuAccountCfg.getSipConfig().setTransportId(st);
            mMcuAccount = addAcc(mMcuAccountCfg);
            // A push that arrived before the accounts existed is handled now.
            checkMCUPush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isInit.compareAndSet(isInit.get(), true);
    }

    /**
     * Current SIP call or null; every handler reads it before acting.
     */
    public SipCall getmCurrentCall() {
        return mCurrentCall.get();
    }

    /**
     * handle messages from pjsip callback thread
     *
     * @param status message kind
     * @param obj    messages obj
     * @return true if handled,otherwise,return false.
     */
    private boolean handleMessage(int status, Object obj, pjsip_status_code reason, String description) {
        // Dispatches the event kinds raised by the observer. Kinds 0 and 4 are also accepted; any
        // other kind returns false.
        AppLogger.i(TAG, "handle one message ,status is:" + status);
        if (status == 0) {
            AppLogger.i(TAG, "status is 0");
        } else if (status == SipCall.CALL_STATE) {
            // call state changed
            AKSipCallEvent event = new AKSipCallEvent(4, null, "call-state");
            // Every call state change is posted as event 4, carrying the CallInfo for the call
            // screens.
            CallInfo info = (CallInfo) obj;
            event.callInfo = info;
            EventBusUtils.sendEvent(event);
            // CONFIRMED means the call was answered: ringing stops and, for direct calls only, the
            // call timer starts.
            if (STATE_CONFIRMED.equals(info.getStateText())) {
                stopRingtone();
                SipCall currentCall = getmCurrentCall();
                if (currentCall != null && !currentCall.isConference) {
                    startTimer();
                }
            }
            // On disconnect a direct call is logged with STATUSCODE_CALL_REFUSED. Then the
            // overlay, the notification and the ringtone are cleared and the current slot is
            // emptied, so a new call can start.
            if (info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
                SipCall currentCall = getmCurrentCall();
                if (currentCall == null) {
                    AppLogger.w(TAG, "current call is null");
                } else {
                    if (!currentCall.isConference) {
                        CallLog callLog = new CallLog(currentCall);
                        callLog.setStatusCode(STATUSCODE_CALL_REFUSED);
                        saveSipCallMessage(callLog);
                    }
                }
                hideCallFloatWindow();
                NoticeManager.getInstance().clearVVCallNotify();
                stopRingtone();
                setmCurrentCall(null);
            }
        } else if (status == 4) {
            // call tick
            SipCall call = getInstance().getmCurrentCall();
            observer.notifyCallState(call);
        } else if (status == SipCall.REG_STATE) {
            // registration state
            String s = (String) obj;
            AppLogger.i(TAG, "register status:" + s);
            // Same status-class test as notifyRegState. A 2xx result marks the account registered
            // and sends any parked push-ready IQ.
            int code = reason.swigValue();
            if ((code / 100) == 2) {
                isRegisterSuccess = true;
                checkVoIPPush();
            } else {
                isRegisterSuccess = false;
                // 503 means the server could not be reached: the current call is hung up and event
                // 10 tells the UI.
                if (code == 503) {
                    hangUpSipCall(null);
                    EventBusUtils.sendEvent(new AKSipCallEvent(10, null, "network-unreachable"));
                }
            }
        } else if (status == SipCall.INCOMING_CALL) {
            // incoming call
            AppLogger.i(TAG, "handle incoming call");
            SipCall call = (SipCall) obj;
            CallOpParam prm = new CallOpParam();
            SipCall currentCall = getInstance().getmCurrentCall();
            // A second busy check for a call that became current after the observer's own check.
            // The incoming call is rejected with 486 and its native object deleted.
            if (currentCall != null) {
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                try {
                    AppLogger.w(TAG, "has a call hangup current in coming call");
                    call.hangup(prm);
                    setmCurrentCall(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                call.delete();
            } else {
                // The call becomes current before it is answered with 180 Ringing, a provisional
                // reply. acceptSipCall later sends 200 OK when the user accepts.
                setmCurrentCall(call);
                startRingtone();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                try {
                    call.answer(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLogger.i(TAG, "start incoming call activity");
                // The local user is the callee, so the screen receives the caller name and the
                // local name.
                call.setCalleeUsername(AppConfigManager.getInstance().getUsername());
                startCallActivity(call.getCallUsername(), call.getCalleeUsername(), "voip_p2p_incoming", -1);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Creates the native account and appends it to accList. It returns null if creation throws, so
     * callers must check the result.
     */
    public SipAccount addAcc(AccountConfig cfg) {

        SipAccount account = new SipAccount(cfg);
        try {
            account.create(cfg);

        } catch (Exception e) {
            return null;
        }

        accList.add(account);
        return account;
    }

    /**
     * Tears down pjsip and the local call UI. isInit is reset so the next init builds everything
     * again.
     */
    public void deinit() {
        // Asks for a collection before libDestroy, so pending Java wrappers of native objects can
        // be finalized first.
        Runtime.getRuntime().gc();
        try {
            endpoint.libDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Force delete Endpoint here, to avoid deletion from Java GC */
        if (endpoint != null) {
            endpoint.delete();
            endpoint = null;
        }
        // compareAndSet with the value just read acts as a plain set unless another thread changed
        // the flag in between.
        isInit.compareAndSet(isInit.get(), false);
        stopRingtone();
        stopTimer();
        hideCallFloatWindow();
        setmCurrentCall(null);
    }

    /**
     * Places a SIP call to a conference room on the MCU host, using the room id as the SIP user.
     * Returns 0 on success and -1 on a null argument. Returns 7 when makeCall throws, after
     * deleting the native call and clearing the current slot.
     */
    private int makeVideoConferenceCall(SipCall targetCall, CallOpParam param, String callee) {
        if (param == null || targetCall == null || callee == null) {
            AppLogger.w(TAG, "illegal params for make call:" + callee);
            return -1;
        }
        try {
            ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
            targetCall.makeCall("<sip:" + callee + "@" + serverConfig.getMcuIP() + ":" + serverConfig.getMcuPort() + ";transport=tcp>", param);
        } catch (Exception e) {
            AppLogger.w(TAG, "video conference call excp");
            targetCall.delete();
            e.printStackTrace();
            setmCurrentCall(null);
            return 7;
        }
        AppLogger.i(TAG, "successful call");
        return 0;
    }

    /**
     * Same contract as the conference variant, but dials the SIP host. It uses the TLS port with
     * transport=tls when one is set, and otherwise the SIP port with the protocol field.
     */
    private int makeP2PCall(SipCall targetCall, CallOpParam param, String callee) {
        if (param == null || targetCall == null || callee == null) {
            AppLogger.w(TAG, "illegal params for make call:" + callee);
            return -1;
        }
        AppLogger.i(TAG, "we will call:" + callee);
        try {
            ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
            Integer tls_srv_port = serverConfig.getTlsPort();
            String destUri = tls_srv_port > 0 ? "sip:" + callee + "@" + serverConfig.getSipHost() + ":" + tls_srv_port + ";transport=tls" : "sip:" + callee + "@" + serverConfig.getSipHost() + ":" + serverConfig.getSipPort() + ";transport=" + protocol;
            targetCall.makeCall(destUri, param);
        } catch (Exception e) {
            AppLogger.w(TAG, "p2p call excp");
            targetCall.delete();
            e.printStackTrace();
            setmCurrentCall(null);
            return 7;
        }
        return 0;
    }

    /**
     * Installs targetCall as current only if the slot is empty, then dials the room named by
     * callId. With video false, the call offers no video stream.
     */
    public void makeVideoConferenceCall(String callId, SipCall targetCall, boolean video) {
        if (mCurrentCall.get() != targetCall) {
            mCurrentCall.compareAndSet(null, targetCall);
        }
        CallOpParam callOpParam = new CallOpParam(true);
        if (!video) {
            callOpParam.getOpt().setVideoCount(0);
        }
        // Registers the calling thread with pjsip before makeCall, because callers reach this from
        // RxJava threads.
        makeSureCurrentThreadIsRegisteredInPjSip();
        AppLogger.i(TAG, "start video call");
        makeVideoConferenceCall(targetCall, callOpParam, callId);
    }

    /**
     * Starts an outgoing direct call unless one is already current. The name needs at least two
     * characters because its first character is dropped before dialing: u12345 dials 12345.
     */
    public void makeP2PCall(String to, boolean audioOnly) {
        if (TextUtils.isEmpty(to) || to.length() < 2) {
            AppLogger.w(TAG, "illegal user name do not call");
            return;
        }
        if (mCurrentCall.get() != null) {
            AppLogger.w(TAG, "there is a call");
            if (!mCurrentCall.get().getCallUsername().equals(to)) {
                AppLogger.w(TAG, "not current ,ignore ,maybe need handle it");
            }
            return;
        }
        // The call is recorded as current before dialing, so pjsip callbacks and the busy checks
        // already see it.
        SipCall targetCall = new SipCall(mAccount, 1);
        targetCall.setCallUsername(AppConfigManager.getInstance().getUsername());
        targetCall.isVideo = !audioOnly;
        targetCall.isConference = false;
        targetCall.setCalleeUsername(to);
        mCurrentCall.compareAndSet(null, targetCall);
        makeSureCurrentThreadIsRegisteredInPjSip();
        CallOpParam callOpParam = new CallOpParam();
        CallSetting callSetting = new CallSetting();
        // One audio stream, plus one video stream unless audioOnly is set.
        callSetting.setAudioCount(1);
        if (audioOnly) {
            callSetting.setVideoCount(0);
        } else {
            callSetting.setVideoCount(1);
        }
        callOpParam.setOpt(callSetting);
        AppLogger.i(TAG, "start p2p call");
        makeP2PCall(targetCall, callOpParam, to.substring(1));
    }

    /**
     * Replaces the current call. Clearing it also hides the overlay, and any previous call stops
     * the running timer first. The compare-and-set with the value just read acts as a set unless
     * another thread changed it in between.
     */
    public void setmCurrentCall(SipCall mCurrentCall) {
        if (mCurrentCall == null) {
            hideCallFloatWindow();
        }
        if (this.mCurrentCall.get() != null) {
            stopTimer();
        }
        this.mCurrentCall.compareAndSet(this.mCurrentCall.get(), mCurrentCall);
    }

    /**
     * Opens the call screen. For the restore and outgoing purposes while a call is active, it
     * reopens the screen only when `to` is the other party of that call. Otherwise it toasts which
     * party the user is already talking to and returns.
     */
    public void startCallActivity(String callee, String to, String purpose, int callType) {
        SipCall currentCall = getmCurrentCall();
        if (currentCall != null &&
                ("voip_restore_call_ui".equals(purpose) || "voip_p2p_call".equals(purpose))) {
            //check in call
            if (currentCall.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                if (currentCall.getCalleeUsername().equals(to)) {
                    restartCallActivity(currentCall.getCallUsername(), currentCall.getCalleeUsername(), callType);
                } else {
                    User user = UserManager.getInstance().getUserInfoByName(currentCall.getCalleeUsername());
                    if (user != null) {
                        EventBusUtils.sendEvent(new ToastEvent(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x), user.getDisplayName())));
                    } else {
                        EventBusUtils.sendEvent(new ToastEvent(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x), StringUtils2.getStrByResId(R.string.navi_contacts))));
                    }
                }
            } else {
                if (currentCall.getCallUsername().equals(to)) {
                    restartCallActivity(currentCall.getCallUsername(), currentCall.getCalleeUsername(), callType);
                } else {
                    User user = UserManager.getInstance().getUserInfoByName(currentCall.getCallUsername());
                    if (user != null) {
                        EventBusUtils.sendEvent(new ToastEvent(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x), user.getDisplayName())));
                    } else {
                        EventBusUtils.sendEvent(new ToastEvent(String.format(StringUtils2.getStrByResId(R.string.in_a_call_with_x), StringUtils2.getStrByResId(R.string.navi_contacts))));
                    }
                }
            }
            AppLogger.w(TAG, "some reason return:" + purpose);
            return;
        }

        Intent intent = new Intent(mContext, CallActivity.class);
        // The intent starts from the topmost tracked activity when one exists. Starting from the
        // stored context instead requires FLAG_ACTIVITY_NEW_TASK, because Android demands it
        // outside an activity.
        List<Activity> akeyActivities = AKApplication.getAkeyActivities();
        Activity lastTopActivity = null;
        if (akeyActivities != null && akeyActivities.size() > 0) {
            lastTopActivity = akeyActivities.get(akeyActivities.size() - 1);
        }
        if (lastTopActivity == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Outgoing direct calls pass both names and start the ringback. Push-incoming passes the
        // local user as callee and returns when no SIP call is current yet. Every other purpose
        // passes `to` as the callId extra.
        if ("voip_p2p_call".equals(purpose)) {
            intent.putExtra("call_er_key", callee);
            intent.putExtra("call_ee_key", to);
            startCallRingtone();
        } else if ("voip_p2p_push_incoming".equals(purpose)) {
            intent.putExtra("call_er_key", callee);
            intent.putExtra("call_ee_key", AppConfigManager.getInstance().getUsername());
            if (currentCall == null) {
                AppLogger.w(TAG, "current call is null stop it");
                return;
            }
        } else {
            intent.putExtra("callId", to);
        }
        intent.putExtra("call_type_key", callType);
        intent.putExtra("start_purpose", purpose);
        if (lastTopActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return;
        }
        // Turning off the transition animation makes the call screen appear at once.
        lastTopActivity.startActivity(intent);
        lastTopActivity.overridePendingTransition(0, 0);
    }

    /**
     * Reopens the call screen with purpose voip_restore_call_ui for the given parties, using the
     * same activity-or-new-task choice as startCallActivity.
     */
    private void restartCallActivity(String callee, String to, int callType) {
        Intent intent = new Intent(mContext, CallActivity.class);
        List<Activity> akeyActivities = AKApplication.getAkeyActivities();
        Activity lastTopActivity = null;
        if (akeyActivities != null && akeyActivities.size() > 0) {
            lastTopActivity = akeyActivities.get(akeyActivities.size() - 1);
        }
        if (lastTopActivity == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("call_er_key", callee);
        intent.putExtra("call_ee_key", to);

        intent.putExtra("call_type_key", callType);
        intent.putExtra("start_purpose", "voip_restore_call_ui");
        if (lastTopActivity == null) {
            mContext.startActivity(intent);
            return;
        }
        lastTopActivity.startActivity(intent);
        lastTopActivity.overridePendingTransition(0, 0);
    }

    /**
     * Starts an MCU audio or video conference. Returns -1 without a server config or while an AVD
     * call runs, 0 when launched or handed to the AVD path, 6 without an MCU account, and 8 when a
     * SIP call already exists, whose screen is restored instead.
     */
    public int launchAVConference(ArrayList<String> members, String simpleGroupId, boolean isVideo, boolean isP2P) {
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        if (serverConfig == null) {
            AppLogger.w(TAG, "server is null can't launch av conference");
            return -1;
        }
        McuType mcuType = null;
        if (isVideo) {
            mcuType = McuType.VideoMcu;
        } else {
            mcuType = McuType.AudioMcu;
        }
        // Video on provider three goes to the AVD engine, so the MCU account check below does not
        // apply to it.
        if (isVideo && "three".equals(serverConfig.getVideoProvider())) {
            launch3TeeVideoConference(members, simpleGroupId, isP2P);
            return 0;
        }
        if (mMcuAccount == null) {
            AppLogger.i(TAG, "empty account ");
            return 6;
        }

        if (getCurrentThreeTeeCall() != null) {
            AppLogger.w(TAG, "there is a three tee call");
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.has_another_call));
            return -1;
        }
        SipCall targetCall = getmCurrentCall();
        if (targetCall != null) {
            AppLogger.w(TAG, "current call is null not");
            int callType = targetCall.isVideo ? SipCall.TYPE_VIDEO_CONFERENCE : SipCall.TYPE_AUDIO_CONFERENCE;
            restartCallActivity(targetCall.getCallUsername(), targetCall.getCalleeUsername(), callType);
            return 8;
        } else {
            // The new call is not made current here. makeVideoConferenceCall installs it only
            // after the MCU has answered the invite.
            targetCall = new SipCall(mMcuAccount, 1);
            try {
                targetCall.setCaller(AppConfigManager.getInstance().getUsername());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Room id made of the local username and the current milliseconds, e.g. user_123456.
            targetCall.akeyCallId = AppConfigManager.getInstance().getUsername() + "_" + System.currentTimeMillis();
            targetCall.isConference = true;
            targetCall.isVideo = isVideo;
            targetCall.simpleGroupName = simpleGroupId;
            targetCall.callees = new ArrayList<>(members.size());
            McuType finalMcuType = mcuType;
            {
                SipCall finalTargetCall = targetCall;
                // Runs on an io thread. It first sends a voip_call chat invite to each member,
                // then asks the server to open the MCU room, then dials the room.
                Observable.create((ObservableEmitter<String> onSubscribe) -> {
                    User userMe = UserManager.getInstance().getUserMe();
                    if (userMe == null) {
                        AppLogger.w(TAG, "illegal status ,pls check,cancel voip call");
                        return;
                    }
                    JSONObject invite = new JSONObject();
                    invite.put("callId", finalTargetCall.akeyCallId);
                    invite.put("caller", finalTargetCall.getCaller());
                    invite.put("conference", finalTargetCall.isConference);
                    invite.put("video", finalTargetCall.isVideo);
                    JSONArray callees = new JSONArray(members.size());
                    Group group = null;
                    boolean isGroupCall = !TextUtils.isEmpty(simpleGroupId);
                    if (isGroupCall) {
                        group = GroupManager.getInstance().getGroupBySimpleName(simpleGroupId);
                    }
                    {
                        CallParty party = new CallParty();
                        party.name = userMe.getName();
                        party.nick = userMe.getDisplayNickName();
                        party.setCaller(true);
                        party.setInRoom(true);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", userMe.getName());
                        jsonObject.put("nick", userMe.getDisplayNickName());
                        callees.add(jsonObject);
                        finalTargetCall.callees.add(party);
                    }
                    for (String member : members) {
                        CallParty party = new CallParty();
                        JSONObject jsonObject = new JSONObject();
                        if (isGroupCall) {
                            // Group calls read names from the group roster; other calls read them
                            // from the contact list.
                            GroupUser groupUser = group.getMemberByName(member);
                            party.name = groupUser.getName();
                            party.nick = groupUser.getDisplayNameIgnorRemark();
                            jsonObject.put("name", groupUser.getName());
                            jsonObject.put("nick", groupUser.getDisplayNameIgnorRemark());
                        } else {
                            User u = UserManager.getInstance().getUserInfoByName(member);
                            jsonObject.put("name", u.getName());
                            jsonObject.put("nick", u.getDisplayNickName());
                            party.name = u.getName();
                            party.nick = u.getDisplayNickName();
                        }
                        callees.add(jsonObject);
                        finalTargetCall.callees.add(party);
                    }
                    invite.put("callees", callees);
                    XMPPConnection XMPPConnection = ConnectionManager.Companion.getInstance().getConnection();
                    // Each member receives the same JSON invite as a control chat message. A
                    // failed send ends the stream with an error, so no MCU invite follows.
                    for (String member : members) {
                        String to = null;
                        if (isGroupCall) {
                            to = group.getMemberByName(member).getJID();

                        } else {
                            to = UserManager.getInstance().getUserInfoByName(member).getJID();
                        }
                        EntityBareJid toJid = UserManager.getEntityJid(to);
                        final Message message = new Message(toJid, Message.Type.chat);
                        MessageManager.addProperty(message, "message.prop.id", StringUtils2.genMessageUniqueId());
                        MessageManager.addProperty(message, "message.prop.timestamp", TimeUtils.getRightTime());
                        MessageManager.addProperty(message, "message.prop.with", to);
                        MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_call");
                        message.setBody(invite.toJSONString());
                        if (XMPPConnection != null) {
                            try {
                                XMPPConnection.sendStanza(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onSubscribe.onError(e);
                                return;
                            }
                        } else {
                            AppLogger.w(TAG, "call failed for empty call");
                        }
                    }
                    onSubscribe.onNext(finalTargetCall.akeyCallId);
                    onSubscribe.onComplete();
                }).flatMap(new Function<String, ObservableSource<McuInviteResponse>>() {
                    @Override
                    public ObservableSource<McuInviteResponse> apply(String callId) throws Exception {
                        return sendMCUInvite(finalTargetCall.akeyCallId, members, new ArrayList<>(members), finalMcuType);
                    }
                }).subscribeOn(Schedulers.io())
                        .subscribe(new SafeObserver<McuInviteResponse>() {
                            @Override
                            public void onNext(McuInviteResponse o) {
                                // The SIP call is placed only after a non-null reply from the MCU
                                // invite.
                                if (o != null) {
                                    makeVideoConferenceCall(finalTargetCall.akeyCallId, finalTargetCall, finalTargetCall.isVideo);
                                } else {
                                    AppLogger.w(TAG, "empty response");
                                }
                            }
                        });
            }
        }

        return 0;
    }

    /**
     * invite new member into conference(p2p||av)
     *
     * @param newMembers new members list
     * @param simpleName simple name of group
     */
    public void inviteNewMemberIntoSipCallConference(ArrayList<String> newMembers, String simpleName) {
        // Adds members to the running SIP or AVD conference. The MCU invite goes first with the
        // full member list; chat invites follow only after its reply.
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        // timer(0) on the io scheduler moves the IQ round trip off the calling thread.
        Observable
                .timer(0, TimeUnit.SECONDS, Schedulers.io())
                .flatMap((Function<Long, ObservableSource<McuInviteResponse>>) aLong -> {
                    ArrayList<String> allMembers = new ArrayList<>();
                    String roomId = null;
                    ArrayList<CallParty> callees = null;
                    String currentCaller = null;
                    McuType mcuType = null;
                    // The SIP call wins here when both exist, while the reply handler below checks
                    // the AVD call first.
                    if (currentCall != null) {
                        roomId = currentCall.akeyCallId;
                        callees = currentCall.callees;
                        currentCaller = currentCall.getCallUsername();
                        mcuType = currentCall.isVideo ? McuType.VideoMcu : McuType.AudioMcu;
                    } else if (currentThreeTeeCall != null) {
                        callees = currentThreeTeeCall.getList();
                        currentCaller = currentThreeTeeCall.getCaller();
                        mcuType = currentThreeTeeCall.isVideo() ? McuType.VideoMcu : McuType.AudioMcu;
                        roomId = currentThreeTeeCall.getRoomId();
                    }
                    // The full list drops the caller and adds each new name once. Callees [a
                    // (caller), b] with new [b, c] give [b, c], and sendMCUInvite then appends the
                    // local user.
                    for (CallParty party : callees) {
                        if (party.name.equals(currentCaller)) {
                            continue;
                        }
                        allMembers.add(party.name);
                    }
                    for (String newMember : newMembers) {
                        if (!allMembers.contains(newMember)) {
                            allMembers.add(newMember);
                        }
                    }
                    return sendMCUInvite(roomId, allMembers, newMembers, mcuType);
                }).subscribe(new SafeObserver<McuInviteResponse>() {
            @Override
            public void onNext(McuInviteResponse o) {
                {
                    JSONObject invite = new JSONObject();
                    String roomId = null;

                    String caller = null;
                    String subject = null;
                    boolean isVideo = false;
                    {

                        // Room id, caller, subject and video flag come from whichever call is
                        // active, to build the same invite shape as launchAVConference.
                        if (currentThreeTeeCall != null) {
                            roomId = currentThreeTeeCall.getRoomId();
                            caller = currentThreeTeeCall.getCaller();
                            subject = currentThreeTeeCall.subject;
                            isVideo = currentThreeTeeCall.isVideo();
                        } else if (currentCall != null) {
                            roomId = currentCall.akeyCallId;
                            caller = currentCall.getCallUsername();
                            subject = currentCall.subject;
                            isVideo = currentCall.isVideo;
                        }
                    }
                    invite.put("callId", roomId);
                    invite.put("caller", caller);
                    invite.put("subject", subject);
                    invite.put("conference", true);
                    invite.put("video", isVideo);
                    ArrayList<CallParty> currentList = null;
                    if (currentThreeTeeCall != null) {
                        currentList = currentThreeTeeCall.getList();
                    } else if (currentCall != null) {
                        currentList = currentCall.callees;
                    } else {
                        AppLogger.w(TAG, "illegal state,null call pls check");
                        return;
                    }
                    int size = currentList.size();
                    JSONArray callees = new JSONArray(size + newMembers.size());
                    // The invite lists every current party, then each new member who is not
                    // already a party. Those members are also appended to the call's own list, so
                    // later invites include them.
                    for (CallParty party : currentList) {
                        JSONObject theJsonObject = new JSONObject();
                        theJsonObject.put("name", party.name);
                        theJsonObject.put("nick", party.nick);
                        callees.add(theJsonObject);
                    }
                    Group group = null;
                    boolean isGroup = !TextUtils.isEmpty(simpleName);
                    if (isGroup) {
                        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                    }
                    for (String member : newMembers) {
                        if (currentThreeTeeCall != null && currentThreeTeeCall.isUserInCallParties(member)) {
                            AppLogger.w(TAG, "user:" + member + " had in call parties");
                            continue;
                        }
                        if (currentCall != null && currentCall.isUserInCallList(member)) {
                            AppLogger.w(TAG, "user:" + member + " had in call-pj parties");
                            continue;
                        }
                        JSONObject jsonObject = new JSONObject();
                        String memberNick = null;
                        if (isGroup) {
                            GroupUser groupUser = group.getMemberByName(member);
                            memberNick = groupUser.getDisplayNameIgnorRemark();
                            jsonObject.put("nick", memberNick);
                            jsonObject.put("name", member);
                        } else {
                            User u = UserManager.getInstance().getUserInfoByName(member);
                            memberNick = u.getDisplayNickName();
                            jsonObject.put("nick", memberNick);
                            jsonObject.put("name", u.getName());
                        }
                        callees.add(jsonObject);
                        CallParty party = new CallParty();
                        party.setCaller(false);
                        party.setNick(memberNick);
                        party.setName(member);
                        if (currentThreeTeeCall != null) {
                            currentThreeTeeCall.getList().add(party);
                        } else if (currentCall != null) {
                            currentCall.callees.add(party);
                        }
                    }
                    invite.put("callees", callees);

                    // Every name in newMembers is sent the invite, including names skipped above
                    // as existing parties.
                    for (String member : newMembers) {
                        String to = null;
                        if (isGroup) {
                            to = group.getMemberByName(member).getJID();
                        } else {
                            to = UserManager.getInstance().getUserInfoByName(member).getJID();
                        }
                        Message message = createVoipCtrlMessage(to);
                        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_call");
                        message.setBody(invite.toJSONString());
                        sendVoIPCtrlMessage(to, message);
                    }
                }
            }
        });
    }

    /**
     * Builds a control chat message with id, timestamp, peer and type properties. Callers add the
     * msgtype and body, and sendVoIPCtrlMessage sets the recipient.
     */
    private Message createVoipCtrlMessage(String to) {
        Message message = new Message();
        message.setType(Message.Type.chat);
        MessageManager.addProperty(message, "message.prop.id", StringUtils2.genMessageUniqueId());
        MessageManager.addProperty(message, "message.prop.timestamp", TimeUtils.getRightTime());
        MessageManager.addProperty(message, "message.prop.with", to);
        MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
        return message;
    }

    /**
     * Asks one member to turn video output on or off. The body is the call info JSON plus
     * outputswitch, and handleVoIPVideoCtrlMessage processes it on the other side.
     */
    public void ctrlConferenceMemberVideoOutputSwitch(String to, boolean open) {
        String jid = StringUtils2.getJidByName(to);
        Message message = createVoipCtrlMessage(jid);
        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_video_control");
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        JSONObject jsonObject = null;
        if (currentCall != null) {
            jsonObject = currentCall.callInfoToJsonObjWithoutNick();
        } else if (currentThreeTeeCall != null) {
            jsonObject = currentThreeTeeCall.callInfoToJsonObjWithoutNick();
        }
        jsonObject.put("outputswitch", open);
        message.setBody(jsonObject.toJSONString());
        sendVoIPCtrlMessage(jid, message);
    }

    /**
     * Audio counterpart of the video switch; handleVoIPAudioCtrlMessage processes it on the other
     * side.
     */
    public void ctrlConferenceMemberAudioOutputSwitch(String to, boolean open) {
        String jid = StringUtils2.getJidByName(to);
        Message message = createVoipCtrlMessage(jid);
        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_audio_control");
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        JSONObject jsonObject = null;
        if (currentCall != null) {
            jsonObject = currentCall.callInfoToJsonObjWithoutNick();
        } else if (currentThreeTeeCall != null) {
            jsonObject = currentThreeTeeCall.callInfoToJsonObjWithoutNick();
        }
        jsonObject.put("outputswitch", open);
        message.setBody(jsonObject.toJSONString());
        sendVoIPCtrlMessage(jid, message);
    }

    /**
     * update current conference status
     */
    public Observable<String> updateAudioConferenceStatus(String status) {
        // Public form that reports on whatever call is current when the observable runs.
        return updateAudioConferenceStatus(status, null);
    }

    /**
     * @param call the call to report on; null for the current call when the update runs
     */
    private Observable<String> updateAudioConferenceStatus(String status, SipCall call) {
        // Deferred until subscribed. It completes without emitting when there is no call or no
        // party to tell.
        return Observable.create(
                (ObservableEmitter<String> onSubscribe) -> {
                    SipCall currentCall = call != null ? call : getmCurrentCall();
                    if (currentCall == null) {
                        AppLogger.w(TAG, "error state , ignore it");
                        onSubscribe.onComplete();
                        return;
                    }
                    ArrayList<CallParty> conferencePart = null;
                    // mute and unmute go only to the party named by getCallUsername(). Other
                    // statuses go to every party that getCallPartyInConference returns.
                    if ("mute".equals(status) || "unmute".equals(status)) {
                        conferencePart = new ArrayList<>(1);
                        conferencePart.add(currentCall.getCallParty(currentCall.getCallUsername()));
                    } else {
                        conferencePart = currentCall.getCallPartyInConference();
                    }
                    if (conferencePart == null || conferencePart.size() == 0) {
                        AppLogger.w(TAG, "empty");
                        onSubscribe.onComplete();
                        return;
                    }
                    // The body holds status and callId. Each receiver's
                    // handleAudioConferenceUpdateStatus ignores it unless the callId matches its
                    // own call.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", status);
                    jsonObject.put("callId", currentCall.akeyCallId);
                    String content = jsonObject.toJSONString();
                    for (CallParty party : conferencePart) {
                        String jid = StringUtils2.getJidByName(party.name);
                        Message message = createVoipCtrlMessage(jid);
                        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_audio_status");
                        message.setBody(content);
                        sendVoIPCtrlMessage(jid, message);
                    }
                    onSubscribe.onNext("success");
                    onSubscribe.onComplete();
                }
        );
    }

    /**
     * Kicks a member. For an AVD call the member is first removed locally, so the body lists only
     * the remaining parties. The receiver handles it in handleVoIPKickMessage.
     */
    public void kickMemberFormSipConference(String to) {
        String jid = StringUtils2.getJidByName(to);
        Message message = createVoipCtrlMessage(jid);
        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_kick");
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        JSONObject jsonObject = null;
        if (currentCall != null) {
            jsonObject = currentCall.callInfoToJsonObjWithoutNick();
        } else if (currentThreeTeeCall != null) {
            currentThreeTeeCall.removeUser(to);
            jsonObject = currentThreeTeeCall.callInfoToJsonObjWithoutNick();
        } else {
            AppLogger.w(TAG, "illegal state");
            return;
        }
        message.setBody(jsonObject.toJSONString());
        sendVoIPCtrlMessage(jid, message);
    }

    /**
     * Sets the recipient and sends over the current XMPP connection. A send failure is only
     * printed, and a missing connection is only logged.
     */
    private void sendVoIPCtrlMessage(String to, Message message) {
        XMPPConnection mXMPPConnection = ConnectionManager.Companion.getInstance().getConnection();

        EntityBareJid toJid = UserManager.getEntityJid(to);
        if (mXMPPConnection != null) {
            try {
                message.setTo(toJid);
                mXMPPConnection.sendStanza(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.w(TAG, "voip msg send failed for empty chat");
        }
    }

    /**
     * mute current voip call
     *
     * @param isMute true if needed,otherwise,we do not set
     * @return true if set success,otherwise,we haven't tried to set
     */
    public boolean setVoIPIsMute(boolean isMute) {
        // Conference calls also broadcast mute or unmute asynchronously; the local mute is applied
        // right away in both cases. Returns false only when no call is current.
        SipCall currentCall = getmCurrentCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "current call is null");
            return false;
        }
        String mode = isMute ? "mute" : "unmute";
        if (currentCall.isConference) {
            VoIpManager.getInstance().updateAudioConferenceStatus(mode)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SafeObserver<String>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(String o) {
                            AppLogger.i(TAG, "check mute result:" + o);
                        }
                    });
        }
        currentCall.setMuteMode(isMute);
        return true;
    }

    public boolean setVoIPIsOutPutVideo(boolean isOutPutVideo) {
        // Returns false only when no call is current; otherwise the local video output is
        // switched.
        SipCall currentCall = getmCurrentCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "current call is null");
            return false;
        }
        currentCall.setOutputVideoMode(isOutPutVideo);
        return true;
    }

    public void handleVoIpInviteCallMessage(Message msg) {
        // Handles a voip_call invite received in chat. It is ignored while any SIP or AVD call
        // exists; otherwise it builds a ringing AVD call or an MCU SipCall from the JSON and opens
        // its screen.
        if (msg == null) {
            AppLogger.w(TAG, "empty voip invite message");
            return;
        }
        if (getmCurrentCall() != null) {
            AppLogger.w(TAG, "is pjsip call");
            return;
        }
        if (getCurrentThreeTeeCall() != null) {
            AppLogger.w(TAG, "is three tee call");
            return;
        }
        String body = msg.getBody();
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            String callId = jsonObject.getString("callId");
            JSONArray callees = jsonObject.getJSONArray("callees");
            String subject = jsonObject.getString("subject");
            String caller = jsonObject.getString("caller");
            boolean isVideo = jsonObject.getBoolean("video");
            ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
            boolean conference = jsonObject.getBoolean("conference");
            // Same provider test as on the sender side: video on provider three becomes an AVD
            // call whose room id is the callId.
            if (isVideo && "three".equals(serverConfig.getVideoProvider())) {
                ThreeTeeCall threeCall = new ThreeTeeCall();
                threeCall.setCaller(caller);
                threeCall.setIsCaller(false);
                threeCall.setWindowMode(ThreeTeeCall.WINDOW_MODE_DEFAULT);
                threeCall.subject = subject;
                threeCall.setP2P(!conference);
                ArrayList<CallParty> list = new ArrayList<>(callees.size());
                for (int index = 0; index < callees.size(); ++index) {
                    CallParty party = new CallParty();
                    JSONObject calleeJson = callees.getJSONObject(index);
                    party.name = calleeJson.getString("name");
                    party.nick = calleeJson.getString("nick");
                    list.add(party);
                }
                threeCall.setList(list);
                threeCall.setRoomId(callId);
                threeCall.setStatus(ThreeTeeCall.STATUS_RINGING);
                setThreeTeeCall(threeCall);
                startRingtone();
                startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_INCOMING_VIDEO_CALL);
            } else {
                // A SIP invitation only records the call. acceptSipCall dials the room when the
                // user accepts, because this call has no media yet.
                SipCall currentCall = new SipCall(mMcuAccount, 1);
                currentCall.setCaller(caller);
                currentCall.isVideo = isVideo;
                currentCall.isConference = conference;
                currentCall.subject = subject;
                ArrayList<CallParty> calleeList = new ArrayList<>(callees.size());
                for (int index = 0; index < callees.size(); ++index) {
                    CallParty party = new CallParty();
                    JSONObject calleeJson = callees.getJSONObject(index);
                    party.nick = calleeJson.getString("nick");
                    party.name = calleeJson.getString("name");
                    // The party whose name equals the call's username is flagged as caller, for
                    // the member list on screen.
                    if (currentCall.getCallUsername().equals(party.name)) {
                        party.setCaller(true);
                    }
                    calleeList.add(party);
                }
                currentCall.callees = calleeList;
                currentCall.akeyCallId = callId;
                // The call is installed only if the slot is still empty; the busy checks above
                // make that the expected case.
                mCurrentCall.compareAndSet(null, currentCall);
                startRingtone();
                int callType = currentCall.isVideo ? SipCall.TYPE_VIDEO_CONFERENCE : SipCall.TYPE_AUDIO_CONFERENCE;
                // The callId travels as `to`, which startCallActivity puts into the callId extra.
                startCallActivity(currentCall.getCallUsername(), callId, "voip_sip_conf_invite", callType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleVoIPKickMessage(Message msg) {
        // Acts only when the kick's callId matches the current SIP call or the current AVD room.
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        String body = msg.getBody();
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            String callId = jsonObject.getString("callId");
            if (currentCall != null && currentCall.akeyCallId.equals(callId)) {
                EventBusUtils.sendEvent(new AKSipCallEvent(3, callId, "handle-kick-1"));
                hangUpSipCall(null);
            } else if (currentThreeTeeCall != null && currentThreeTeeCall.getRoomId().equals(callId)) {
                // With the AVD overlay shown, the kick is completed here: leave the room, clear
                // the call, ringtone and timer, toast the caller's name, and detach the video.
                if (mThreeTeeFloatLayout != null) {
                    VoIpManager.getInstance().leaveThreeTeeRoom();
                    VoIpManager.getInstance().setThreeTeeCall(null);
                    VoIpManager.getInstance().stopRingtone();
                    VoIpManager.getInstance().stopTimer();
                    AppLogger.w(TAG, "is in float window handle this");
                    User user = UserManager.getInstance().getUserInfoByName(currentThreeTeeCall.getCaller());
                    if (user != null) {
                        String nick = user.getDisplayNickName();
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.x_voip_kick_hint, nick)));
                    }
                    hideThreeTeeCallFloatWindow(true);
                } else {
                    //CallActivity will handle it./kick in float window,we need handle it by float window.
                    EventBusUtils.sendEvent(new AKSipCallEvent(3, callId, "handle-kick-2"));
                }
            } else {
                AppLogger.w(TAG, "not current call in kick opposite sile:" + callId);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void handleVoIPAudioCtrlMessage(Message msg) {
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        String body = msg.getBody();
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            String callId = jsonObject.getString("callId");
            boolean outputswitch = jsonObject.getBoolean("outputswitch");
            ///only current call set video/audio for remote side.
            if (currentThreeTeeCall != null && currentThreeTeeCall.getRoomId().equals(callId)) {
                AKSipCallEvent akSipCallEvent = new AKSipCallEvent(1, callId, "audio-changed-2");
                akSipCallEvent.value = outputswitch;
                EventBusUtils.sendEvent(akSipCallEvent);
            } else if (currentCall != null && currentCall.akeyCallId.equals(callId)) {
                setVoIPIsMute(!outputswitch);
                AKSipCallEvent akSipCallEvent = new AKSipCallEvent(1, callId, "audio-changed-1");
                akSipCallEvent.value = outputswitch;
                EventBusUtils.sendEvent(akSipCallEvent);
            } else {
                AppLogger.w(TAG, "not current call set video ,local id:" + (currentThreeTeeCall == null ? " null 2" : currentThreeTeeCall.getRoomId()) + ",opposite side:" + callId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleAudioConferenceUpdateStatus(Message msg) {
        // Applies another member's status broadcast to the current SIP conference; direct calls
        // and calls with a different callId are ignored.
        SipCall currentCall = getmCurrentCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "call is null do not handle update status");
            return;
        }
        if (!currentCall.isConference) {
            AppLogger.w(TAG, "current call is not pjsip conference ignore it");
            return;
        }
        String body = msg.getBody();
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            String callId = jsonObject.getString("callId");
            String status = jsonObject.getString("status");
            String from = UserManager.getStrJid(msg.getFrom());
            AppLogger.i(TAG, "recv cmd,status:" + status + ",form:" + from + ",call id:" + callId);
            if (!currentCall.akeyCallId.equals(callId)) {
                AppLogger.w(TAG, "illegal msg ignore,local call id:" + currentCall.akeyCallId + ",msg call id:" + callId);
                return;
            }
            // The sender's name is the local part of its JID, e.g. bob@host gives bob. Unknown
            // senders and messages from the local user are dropped.
            CallParty party = currentCall.getCallParty(from.split("@")[0]);
            if (party == null) {
                AppLogger.w(TAG, "we can't find target call party:" + from);
                return;
            }
            if (party.name.equals(AppConfigManager.getInstance().getUsername())) {
                AppLogger.w(TAG, "this msg is from me,ignore it");
                return;
            }
            AKSipCallEvent event = null;
            // enter and leave toggle the party's in-room flag and post events 8 and 9; leave also
            // removes the member. mute and unmute set its audio flag and post event 1 with the new
            // value.
            if ("enter".equals(status)) {
                party.setInRoom(true);
                event = new AKSipCallEvent(8, callId, "enter-in-status");
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.x_enter_conf), party.nick)));
            } else if ("leave".equals(status)) {
                party.setInRoom(false);
                currentCall.removeMember(party.name);
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.x_exit_conf), party.nick)));
                event = new AKSipCallEvent(9, callId, "leave-in-status");
            } else if ("mute".equals(status)) {
                party.setOutAudio(false);
                event = new AKSipCallEvent(1, callId, "mute-in-status");
                event.value = false;
            } else if ("unmute".equals(status)) {
                party.setOutAudio(true);
                event = new AKSipCallEvent(1, callId, "unmute-in-status");
                event.value = true;
            } else {
                AppLogger.w(TAG, "other status ignore it");
            }
            if (event != null) {
                EventBusUtils.sendEvent(event);
            } else {
                AppLogger.w(TAG, "empty sip event do not dispatch it.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleVoIPVideoCtrlMessage(Message msg) {
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        String body = msg.getBody();
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            String callId = jsonObject.getString("callId");
            ///only current call set video/audio for remote side
            if (currentCall != null && currentCall.akeyCallId.equals(callId)) {
                // setVoIPIsOutPutVideo returns true here because a call exists, so event 2 follows
                // the switch.
                boolean outputSwitch = setVoIPIsOutPutVideo(jsonObject.getBoolean("outputswitch"));
                if (outputSwitch) {
                    EventBusUtils.sendEvent(new AKSipCallEvent(2, callId, "handle-changed-v"));
                }
            } else if (currentThreeTeeCall != null && currentThreeTeeCall.getRoomId().equals(callId)) {
                AKSipCallEvent akSipCallEvent = new AKSipCallEvent(2, callId, "handle-changed-v2");
                akSipCallEvent.value = jsonObject.getBoolean("outputswitch");
                EventBusUtils.sendEvent(akSipCallEvent);
            } else {
                AppLogger.w(TAG, "not current call set video ,local id:" + (currentCall == null ? " null 1" : currentCall.akeyCallId) + (currentThreeTeeCall == null ? " null 2" : currentThreeTeeCall.getRoomId()) + ",opposite side:" + callId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start play ring tone
     */
    protected synchronized void startRingtone() {
        // Vibrate when incoming call
        mVibrator.vibrate(Constants.VIBRATE_PATTERN, 0);
        // The vibration pattern repeats from index 0 until stopRingtone cancels it.
        // MediaPlayer.create returns null when the URI cannot be played; that and any other
        // failure end in the catch, leaving only the vibration.
        try {
            mRingTone = MediaPlayer.create(mContext, mRingtoneUri);
            mRingTone.setLooping(true);
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            mRingTone.setVolume(streamVolume, streamVolume);
            mRingTone.start();
        } catch (Exception e) {
            AppLogger.w(TAG, "Error while trying to play ringtone!");
        }
    }

    /**
     * stop play ring tone
     */
    protected synchronized void stopRingtone() {
        // Can run when nothing is playing. It cancels vibration, stops playback if it is running,
        // then resets and releases the player, catching errors at each step. Being synchronized,
        // it cannot interleave with the start methods.
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (mRingTone != null) {
            try {
                if (mRingTone.isPlaying()) {
                    mRingTone.stop();
                }
            } catch (Exception e) {
                AppLogger.w(TAG, "some err ignore-2");
            }
            try {
                mRingTone.reset();
                mRingTone.release();
            } catch (Exception e) {
                AppLogger.w(TAG, "some err ignore");
            }
        }
    }

    /**
     * Outgoing ringback from a bundled sound, played on the speaker. It shares mRingTone, so
     * stopRingtone ends it too.
     */
    protected synchronized void startCallRingtone() {
        try {
            mRingTone = MediaPlayer.create(mContext, R.raw.call_ringtone);
            mRingTone.setLooping(true);
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            mRingTone.setVolume(streamVolume, streamVolume);
            mRingTone.start();
            AudioManager audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
        } catch (Exception e) {
            AppLogger.w(TAG, "Error while trying to play custom-ringtone!");
        }
    }

    public static boolean getIsWantLogout() {
        return isWantLogout.get();
    }

    public static void setIsWantLogout(boolean isWantLogout) {
        VoIpManager.isWantLogout.set(isWantLogout);
    }



    public void acceptThreeTeeCall(Room.JoinResultListener listener, IBaseActivity activity) {
        // Stops ringing and joins the current AVD call's room; the listener receives the join
        // result.
        stopRingtone();
        ThreeTeeCall currentThreeTeeCall = getCurrentThreeTeeCall();
        AppLogger.i(TAG, "to string:" + currentThreeTeeCall);
        if (currentThreeTeeCall != null) {
            joinConference(currentThreeTeeCall.getRoomId(), listener);
        }
    }

    /**
     * accept sip call current call in progressing.
     *
     * @param activity maybe null.
     */
    public void acceptSipCall(IBaseActivity activity) {
        // Accepts whatever is ringing. A conference without media came from a chat or push
        // invitation, so accepting it dials the MCU room. Otherwise the pending incoming INVITE is
        // answered with 200 OK.
        stopRingtone();
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "sip call is null");
            return;
        }
        if (!currentCall.hasMedia() && currentCall.isConference) {
            AppLogger.i(TAG, "current callid:" + currentCall.akeyCallId);
            VoIpManager.getInstance().makeVideoConferenceCall(currentCall.akeyCallId, currentCall, currentCall.isVideo);
        } else {
            CallOpParam prm = new CallOpParam();
            SipCall call = getInstance().getmCurrentCall();
            if (call == null) {
                AppLogger.w(TAG, "sip call is null");
                return;
            }
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                call.answer(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Accepting a conference is then broadcast as enter to the parties in the conference.
        if (currentCall.isConference) {
            VoIpManager.getInstance().updateAudioConferenceStatus("enter").subscribeOn(Schedulers.io()).subscribe(new SafeObserver<String>() {
                @Override
                public void onNext(String o) {
                    AppLogger.i(TAG, "check accept result");
                }
            });
        }
    }

    /**
     * hangup current call in progressing.
     *
     * @param activity maybe null.
     */
    public void hangUpSipCall(IBaseActivity activity) {
        // Hang-up runs on the main thread. The native call gets 487 Request Terminated while still
        // valid and is then deleted. A conference broadcasts leave and clears state when that
        // finishes; a direct call is logged and cleared at once.
        Observable.just("hangup")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onNext(String o) {
                        NoticeManager.getInstance().clearVVCallNotify();
                        stopRingtone();
                        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
                        if (currentCall != null) {
                            try {
                                // This code runs on the main thread, which must be registered with
                                // pjsip before hangup.
                                makeSureCurrentThreadIsRegisteredInPjSip();
                                AppLogger.i(TAG, "check current call");
                                if (currentCall.isCallValid()) {
                                    CallOpParam prm = new CallOpParam();
                                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
                                    currentCall.hangup(prm);
                                }
                                currentCall.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (currentCall.isConference) {
                                // The call is passed on, as hanging up may already have cleared it.
                                VoIpManager.getInstance().updateAudioConferenceStatus("leave", currentCall)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new SafeObserver<String>() {
                                            @Override
                                            public void onComplete() {
                                                VoIpManager.getInstance().setmCurrentCall(null);
                                                VoIpManager.getInstance().stopRingtone();
                                                clearVoIPPushWaitingTask();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                                VoIpManager.getInstance().setmCurrentCall(null);
                                                VoIpManager.getInstance().stopRingtone();
                                                clearVoIPPushWaitingTask();
                                            }

                                            @Override
                                            public void onNext(String o) {
                                                AppLogger.i(TAG, "check hang up result is:" + o);
                                            }
                                        });
                                AppLogger.w(TAG, "is conference hangup return from here");
                                return;
                            } else {
                                CallLog callLog = new CallLog(currentCall);
                                saveSipCallMessage(callLog);
                            }
                        }
                        VoIpManager.getInstance().setmCurrentCall(null);
                        clearVoIPPushWaitingTask();
                    }
                });
    }

    /**
     * Logs a direct call that was not answered in time and stops ringing. The current call slot is
     * left as it is.
     */
    public void handleInviteTimeout(IBaseActivity activity) {
        SipCall currentCall = getmCurrentCall();
        if (currentCall == null || currentCall.isConference) {
            AppLogger.w(TAG, "current call is null");
        } else {
            CallLog callLog = new CallLog(currentCall);
            saveSipCallMessage(callLog);
        }
        stopRingtone();
    }
    public void handleThreeTeeInviteTimeout(IBaseActivity activity) {
        // Drops the ringing AVD call and stops the ringtone.
        setThreeTeeCall(null);
        stopRingtone();
    }

    /**
     * pjsua2 needs every thread it did not create to be registered before calling into the
     * library. Threads already registered are left alone.
     */
    public void makeSureCurrentThreadIsRegisteredInPjSip() {
        if (endpoint != null && !endpoint.libIsThreadRegistered()) {
            try {
                endpoint.libRegisterThread(Thread.currentThread().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Session id and send time of the last push invite sent as caller.
     */
    private static class WaitingCallerPartInfo {
        private String id;
        private long currentTimestamp;

        public WaitingCallerPartInfo(String id, long currentTimestamp) {
            this.id = id;
            this.currentTimestamp = currentTimestamp;
        }
    }

    /**
     * send voip invite iq as the caller
     */
    public Observable<VoipInviteResponse> sendVoIPInvite(String caller, VoIPType type) {
        // Runs on io. The collector is created before sending, so the reply cannot be missed.
        // Errors become IQException: OFFLINE without a connection or on IllegalStateException,
        // SERVER_INTERNAL_ERR when the reply is not a VoipInviteIQ, and TIMEOUT when nothing
        // arrives within SipCall.INVITE_TIMEOUT seconds.
        return Observable.create((ObservableEmitter<VoipInviteResponse> onSubscribe) -> {
            XMPPConnection mXMPPConnection = ConnectionManager.Companion.getInstance().getConnection();
            if (mXMPPConnection == null) {
                AppLogger.w(TAG, "connection is null send voip invite failed");
                onSubscribe.onError(new IQException(IQException.OFFLINE));
                return;
            } else {
                AppLogger.i(TAG, "will send voip invite push request");
            }
            VoipInviteIQ iq = new VoipInviteIQ(caller, type);
            // Recorded before sending, so handleVoIPNotifyMessage can match the server's notify to
            // this session.
            mWaitingCall = new WaitingCallerPartInfo(iq.getCurrentCallId(), TimeUtils.getRightTime());
            StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
            StanzaCollector collector = mXMPPConnection.createStanzaCollector(
                    filter);
            VoipInviteIQ resultIQ = null;
            try {
                mXMPPConnection.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite ");
                collector.cancel();
                if (e instanceof IllegalStateException) {
                    onSubscribe.onError(new IQException(IQException.OFFLINE));
                } else {
                    onSubscribe.onError(e);
                }
                return;
            }
            try {
                // nextResult takes milliseconds, hence the factor of 1000.
                resultIQ = (VoipInviteIQ) collector.nextResult(SipCall.INVITE_TIMEOUT * 1000);
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite  result");
                if (e instanceof ClassCastException) {
                    onSubscribe.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                }
            }
            if (resultIQ == null) {
                onSubscribe.onError(new IQException(IQException.TIMEOUT));
                AppLogger.i(TAG, "invite time out");
                return;
            }
            onSubscribe.onNext(resultIQ.getmResponse());
            onSubscribe.onComplete();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Asks the server to open or extend an MCU room. It uses the same collector pattern and error
     * mapping as sendVoIPInvite.
     */
    public Observable<McuInviteResponse> sendMCUInvite(String callId, ArrayList<String> members, ArrayList<String> inviteMembers, McuType type) {
        return Observable.create((ObservableEmitter<McuInviteResponse> onSubscribe) -> {
            XMPPConnection mXMPPConnection = ConnectionManager.Companion.getInstance().getConnection();
            if (mXMPPConnection == null) {
                AppLogger.w(TAG, "connection is null send voip invite failed");
                onSubscribe.onError(new IQException(IQException.OFFLINE));
                return;
            } else {
                AppLogger.i(TAG, "will send mcu invite push request");
            }
            // Appends the local username to the list passed in, so the caller's list grows by one
            // on each subscription.
            members.add(AppConfigManager.getInstance().getUsername());

            McuInviteIQ iq = new McuInviteIQ(callId, "", members, type, inviteMembers);
            StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
            StanzaCollector collector = mXMPPConnection.createStanzaCollector(
                    filter);
            McuInviteIQ resultIQ = null;
            try {
                mXMPPConnection.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite ");
                collector.cancel();
                if (e instanceof IllegalStateException) {
                    onSubscribe.onError(new IQException(IQException.OFFLINE));
                } else {
                    onSubscribe.onError(e);
                }
                return;
            }
            try {
                resultIQ = (McuInviteIQ) collector.nextResult(SipCall.INVITE_TIMEOUT * 1000);
                collector.cancel();
            } catch (Exception e) {
                collector.cancel();
                e.printStackTrace();
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite  result");
                if (e instanceof ClassCastException) {
                    onSubscribe.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                }
            }
            if (resultIQ == null) {
                onSubscribe.onError(new IQException(IQException.TIMEOUT));
                AppLogger.i(TAG, "invite time out");
                return;
            }
            onSubscribe.onNext(resultIQ.getmResponse());
            onSubscribe.onComplete();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * tell the caller that this callee is ready
     *
     * @param caller caller
     */
    public Observable<WaitingCalleePartInfo> sendVoIPInviteReady(String caller, Akeychat.VoIPType type, String voipSessionId) {
        // Callee side: tells the server this device is ready for the call. It has no scheduler of
        // its own; checkVoIPPush chooses one. A send failure does not stop it, and the wait then
        // ends in TIMEOUT.
        return Observable.create((ObservableEmitter<WaitingCalleePartInfo> onSubscribe) -> {
            XMPPConnection mXMPPConnection = ConnectionManager.Companion.getInstance().getConnection();
            if (mXMPPConnection == null) {
                AppLogger.w(TAG, "connection is null send voip invite ready failed");
                onSubscribe.onError(new IQException(IQException.OFFLINE));
                return;
            }
            VoipReadyIQ iq = new VoipReadyIQ(caller, type, voipSessionId);
            StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
            StanzaCollector collector = mXMPPConnection.createStanzaCollector(
                    filter);
            VoipReadyIQ resultIQ = null;
            try {
                mXMPPConnection.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite ready ");
            }
            try {
                // Waits for Smack's default reply timeout rather than the invite timeout.
                resultIQ = (VoipReadyIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ClassCastException) {
                    onSubscribe.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                }
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite ready result");
            }
            if (resultIQ == null) {
                onSubscribe.onError(new IQException(IQException.TIMEOUT));
                return;
            }
            // Any reply counts as success; the result carries the caller and session id on to
            // checkVoIPPush's subscriber.
            WaitingCalleePartInfo waitingCalleePartInfo = new WaitingCalleePartInfo();
            waitingCalleePartInfo.caller = caller;
            waitingCalleePartInfo.isSuccess = true;
            waitingCalleePartInfo.voipSessionId = voipSessionId;
            onSubscribe.onNext(waitingCalleePartInfo);
            onSubscribe.onComplete();
        });
    }

    public Observable<MCUWaiting> queryMcuMember(String caller, String subject, Akeychat.McuType type, String voipSessionId) {
        // Fetches the member list of the MCU room and stores it in mWaitingMCU.
        // handleMCUPushMessage must have set that field before this observable is subscribed.
        return Observable.create((ObservableEmitter<MCUWaiting> onSubscribe) -> {
            XMPPConnection mXMPPConnection = ConnectionManager.Companion.getInstance().getConnection();
            if (mXMPPConnection == null) {
                AppLogger.w(TAG, "connection is null send voip invite ready failed");
                onSubscribe.onError(new IQException(IQException.OFFLINE));
                return;
            }
            McuMemberQueryIQ iq = new McuMemberQueryIQ(voipSessionId);
            StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
            StanzaCollector collector = mXMPPConnection.createStanzaCollector(
                    filter);
            McuMemberQueryIQ resultIQ = null;
            try {
                mXMPPConnection.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite ready ");
            }
            try {
                resultIQ = (McuMemberQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ClassCastException) {
                    onSubscribe.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                }
                AppLogger.w(TAG, "encounter excp(fail) when send voip invite ready result");
            }
            if (resultIQ == null) {
                onSubscribe.onError(new IQException(IQException.TIMEOUT));
                return;
            }
            mWaitingMCU.members = resultIQ.getmResponse().getMemberlistList();
            AppLogger.i(TAG, "check members:" + mWaitingMCU.members.toString());
            onSubscribe.onNext(mWaitingMCU);
            onSubscribe.onComplete();
        });
    }

    /**
     * handle the voip notify sent back to the caller
     *
     * @param msg
     */
    public void handleVoIPNotifyMessage(Message msg) {
        // Caller side of a push call: handles the server's notify that the callee is ready, then
        // dials the callee.
        if (mWaitingCall == null) {
            EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "handle-invite-timeout"));
            AppLogger.w(TAG, "there is nothing waiting call do ignore it");
            return;
        }
        String timestamp = MessageManager.getStringProperty(msg, "message.prop.timestamp");
        long longTimestamp = 0;
        // A missing or unparseable timestamp stays 0, so the difference below is huge and the
        // notify counts as timed out.
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                longTimestamp = Long.parseLong(timestamp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        long currentTimestamp = TimeUtils.getRightTime();
        // Notifies more than four invite timeouts away from now, in either direction, are rejected
        // and event 7 is posted.
        if (Math.abs(currentTimestamp - longTimestamp) > SipCall.INVITE_TIMEOUT * 4 * 1000) {
            AppLogger.w(TAG, "this call is timeout,cur:" + currentTimestamp + ",invite:" + longTimestamp);
            EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "handle-invite-timeout2"));
            return;
        }
        String body = msg.getBody();
        try {
            // The body is a Base64-encoded protobuf VoipNotify; a parse failure is only printed.
            Akeychat.VoipNotify voipNotify = Akeychat.VoipNotify.parseFrom(Base64Codec.decode(body));
            String peerJid = voipNotify.getPeerJid();
            String voipSessionId = voipNotify.getVoipSessionId();
            Akeychat.VoIPType voIPType = voipNotify.getType();
            Akeychat.VoipReadyStatus status = voipNotify.getStatus();
            // Notifies for any session other than the last invite sent are ignored.
            if (!mWaitingCall.id.equals(voipSessionId)) {
                AppLogger.w(TAG, "not current waiting call,local id:" + mWaitingCall.id + ",o id:" + voipSessionId);
                return;
            }
            AppLogger.w(TAG, "session id:" + voipSessionId);
            if (status == Akeychat.VoipReadyStatus.VoipNotReady) {
                AppLogger.w(TAG, "opposite side do not support voip push");
                return;
            }
            AppLogger.i(TAG, "voip push success");
            makeSureCurrentThreadIsRegisteredInPjSip();
            // The peer's JID local part is dialed, and makeP2PCall then drops its first character.
            makeP2PCall(peerJid.split("@")[0], voIPType == Akeychat.VoIPType.AudioCall);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    public void handleVoIPPushMessage(JSONObject jsonObject) {
        // Callee side of a push-started direct call. Stale pushes get a toast after 3 seconds.
        // Otherwise the ready IQ is parked and sent now if the account is registered, or later
        // when registration reports success.
        if (jsonObject == null) {
            AppLogger.w(TAG, "error params," + jsonObject);
            return;
        }
        String caller = jsonObject.getString("caller");
        String voipSessionId = jsonObject.getString("voipSessionId");
        String type = jsonObject.getString("type");
        long timestamp = jsonObject.getLong("timestamp");
        long cuTimestamp = TimeUtils.getRightTime();
        if (Math.abs(cuTimestamp - timestamp) > SipCall.INVITE_TIMEOUT * 4 * 1000) {
            AppLogger.w(TAG, "this invite is timeout:" + voipSessionId);
            Observable.timer(3, TimeUnit.SECONDS, Schedulers.io()).subscribe(aLong ->
                    {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.invite_call_timeout)));
                    }
            );
            return;
        }
        mWaitHandlingVoIPPushCall = sendVoIPInviteReady(caller, "Video".equals(type)
                ? Akeychat.VoIPType.VideoCall : Akeychat.VoIPType.AudioCall, voipSessionId);
        AppLogger.i(TAG, "set waiting handle call:" + mWaitHandlingVoIPPushCall);
        if (isRegisterSuccess) {
            checkVoIPPush();
        }
    }

    private void checkInit() {
        if (isInit.get()) {
            return;
        }
    }

    public void handleMCUPushMessage(JSONObject jsonObject) {
        // Stores an MCU invite from a push as mWaitingMCU plus a deferred member query. Nothing is
        // subscribed here; checkMCUPush does that.
        if (jsonObject == null) {
            AppLogger.w(TAG, "error params-mcu-push," + jsonObject);
            return;
        }
        checkInit();
        String caller = jsonObject.getString("caller");
        String voipSessionId = jsonObject.getString("callId");
        String type = jsonObject.getString("type");
        String subject = jsonObject.getString("subject");
        long timestamp = jsonObject.getLong("timestamp");
        long cuTimestamp = TimeUtils.getRightTime();
        // invites older than ten minutes are dropped
        if (Math.abs(cuTimestamp - timestamp) > 10 * 60 * 1000) {
            AppLogger.w(TAG, "this invite is timeout:" + voipSessionId);
            Observable.timer(3, TimeUnit.SECONDS, Schedulers.io()).subscribe(aLong ->
                    {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.mcu_invite_call_timeout)));
                    }
            );
            return;
        }
        Akeychat.McuType mcuType;
        if ("Video".equals(type)) {
            mcuType = Akeychat.McuType.VideoMcu;
        } else {
            mcuType = Akeychat.McuType.AudioMcu;
        }
        mWaitingMCU = new MCUWaiting();
        mWaitingMCU.callId = voipSessionId;
        // Only the local part of the caller JID is kept, matching the plain names used for call
        // parties.
        mWaitingMCU.caller = caller.split("@")[0];
        mWaitingMCU.type = mcuType;
        mWaitingMCU.timestamp = timestamp;
        mWaitingMCU.callSubject = subject;
        mWaitHandlingMCUPushCall = queryMcuMember(caller, subject, mcuType, voipSessionId);
        AppLogger.i(TAG, "check mcu call id:" + voipSessionId);
        AppLogger.i(TAG, "set waiting mcu handle call:" + mWaitHandlingMCUPushCall);
    }

    /**
     * Turns a parked MCU push into a ringing call once all gates pass. initPJSIP and the AVD init
     * callback both call it, because either may be the last to become ready.
     */
    public void checkMCUPush() {
        if (mWaitingMCU == null) {
            AppLogger.w(TAG, "waiting mcu is null");
            return;
        }
        // Video pushes on provider three wait for the AVD engine.
        if (mWaitingMCU.type == Akeychat.McuType.VideoMcu &&
                "three".equals(AppConfigManager.getInstance().getServer().getVideoProvider())) {
            if (!isThreeTeeInitSuccess) {
                AppLogger.w(TAG, "three tee is not init success");
                return;
            }
        }
        if (mWaitHandlingMCUPushCall == null) {
            AppLogger.w(TAG, "waiting handle is null");
            return;
        }
        // The call screen needs the main activity, so the push stays parked until it exists.
        if (!AKApplication.isMainActivityExist()) {
            AppLogger.w(TAG, "main activity is not exist");
            return;
        }
        long currentTimestamp = TimeUtils.getRightTime();
        // 600000 ms is ten minutes, the same limit handleMCUPushMessage applies when the push
        // arrives.
        if (currentTimestamp - mWaitingMCU.timestamp > 600000) {
            AppLogger.w(TAG, "mcu timeout,cur:" + currentTimestamp + ",server:" + mWaitingMCU.timestamp);
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.call_timeout)));
            return;
        }
        mWaitHandlingMCUPushCall
                .subscribeOn(Schedulers.io())
                .subscribe(new SafeObserver<MCUWaiting>() {
                    @Override
                    public void onComplete() {
                        AppLogger.i(TAG, "query member iq is finish");

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        AppLogger.w(TAG, "query member iq failed");
                    }

                    @Override
                    public void onNext(MCUWaiting MCUWaiting) {
                        // Builds an AVD call or an MCU SipCall from the member list, as
                        // handleVoIpInviteCallMessage does for chat invites, then clears the
                        // parked push.
                        AppLogger.i(TAG, "query member is normal next:" + MCUWaiting);
                        if ("three".equals(AppConfigManager.getInstance().getServer().getVideoProvider())
                                && MCUWaiting.type == Akeychat.McuType.VideoMcu) {
                            ThreeTeeCall threeCall = new ThreeTeeCall();
                            threeCall.setCaller(MCUWaiting.caller);
                            threeCall.setIsCaller(false);
                            threeCall.setWindowMode(ThreeTeeCall.WINDOW_MODE_DEFAULT);
                            threeCall.subject = MCUWaiting.callSubject;
                            ArrayList<CallParty> list = new ArrayList<>(MCUWaiting.members.size());
                            for (int index = 0; index < MCUWaiting.members.size(); ++index) {
                                CallParty party = new CallParty();
                                party.name = MCUWaiting.members.get(index);
                                AppLogger.i(TAG, "check name:" + party.name);
                                User userInfoByName = UserManager.getInstance().getUserInfoByName(party.name);
                                if (userInfoByName != null) {
                                    party.nick = userInfoByName.getDisplayNickName();
                                } else {
                                    AppLogger.w(TAG, "u is null:" + party.name + ",nick is empty");
                                }
                                list.add(party);
                            }
                            threeCall.setList(list);
                            threeCall.setRoomId(MCUWaiting.callId);
                            threeCall.setStatus(ThreeTeeCall.STATUS_RINGING);
                            setThreeTeeCall(threeCall);
                            startRingtone();
                            startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_INCOMING_VIDEO_CALL);
                        } else {
                            SipCall currentCall = new SipCall(mMcuAccount, 1);
                            currentCall.setCallUsername(MCUWaiting.caller);
                            currentCall.isVideo = MCUWaiting.type == McuType.VideoMcu;
                            currentCall.isConference = true;
                            currentCall.subject = MCUWaiting.callSubject;
                            ArrayList<CallParty> calleeList = new ArrayList<>(MCUWaiting.members.size());
                            for (int index = 0; index < MCUWaiting.members.size(); ++index) {
                                CallParty party = new CallParty();
                                party.name = MCUWaiting.members.get(index);
                                User userInfoByName = UserManager.getInstance().getUserInfoByName(party.name);
                                if (userInfoByName != null) {
                                    party.nick = userInfoByName.getDisplayNickName();
                                } else {
                                    AppLogger.w(TAG, "u is null:" + party.name + ",nick is empty");
                                }
                                if (currentCall.getCallUsername().equals(party.name)) {
                                    party.setCaller(true);
                                }
                                calleeList.add(party);
                            }
                            currentCall.callees = calleeList;
                            currentCall.akeyCallId = MCUWaiting.callId;
                            // The call is installed only if the slot is empty.
                            mCurrentCall.compareAndSet(null, currentCall);
                            startRingtone();
                            int callType = currentCall.isVideo ? SipCall.TYPE_VIDEO_CONFERENCE : SipCall.TYPE_AUDIO_CONFERENCE;
                            startCallActivity(currentCall.getCallUsername(), currentCall.akeyCallId, "voip_sip_conf_invite", callType);
                        }
                        // Lock mode below 3 forces the lock screen before the call is shown.
                        if (AppConfigManager.getInstance().getLockMode() < 3) {
                            AKApplication.forceShowLock();
                        }
                        clearMCUPushWaitingTask();
                    }
                });
    }

    /**
     * Sends the parked ready IQ once the XMPP connection is usable. The field is nulled right
     * after subscribing, so a second successful registration does not send it again.
     */
    public void checkVoIPPush() {
        boolean xmppConnectionIsEffective = ConnectionManager.Companion.getInstance().isEffective();
        if (!xmppConnectionIsEffective) {
            AppLogger.w(TAG, "xmpp is not effective");
            return;
        }
        if (mWaitHandlingVoIPPushCall != null) {
            mWaitHandlingVoIPPushCall
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new SafeObserver<WaitingCalleePartInfo>() {
                        @Override
                        public void onComplete() {
                            AppLogger.i(TAG, "tell caller iq is finish");

                        }

                        @Override
                        public void onError(Throwable e) {
                            AppLogger.w(TAG, "tell caller iq failed");
                        }

                        @Override
                        public void onNext(WaitingCalleePartInfo waitingCalleePartInfo) {
                            AppLogger.i(TAG, "tell caller iq is normal next:" + waitingCalleePartInfo);
                            clearVoIPPushWaitingTask();
                            if (!waitingCalleePartInfo.isSuccess) {
                                AppLogger.w(TAG, "callee is not  success");
                                return;
                            }
                            if (AppConfigManager.getInstance().getLockMode() < 3) {
                                AKApplication.forceShowLock();
                            }
                            // The push-incoming purpose opens the screen only if the SIP INVITE
                            // has already made a call current; otherwise startCallActivity
                            // returns.
                            startCallActivity(waitingCalleePartInfo.caller.split("@")[0], waitingCalleePartInfo.voipSessionId, "voip_p2p_push_incoming", -1);
                        }
                    });
            mWaitHandlingVoIPPushCall = null;
        } else {
            AppLogger.w(TAG, "mWaitHandlingVoIPPushCall is null");
        }
    }

    /**
     * Forgets both the caller-side session and the callee-side ready IQ.
     */
    public void clearVoIPPushWaitingTask() {
        mWaitingCall = null;
        mWaitHandlingVoIPPushCall = null;
        AppLogger.w(TAG, "set waiting handle call is null");
    }

    /**
     * Forgets the parked MCU push and its query, so checkMCUPush will not act on them again.
     */
    public void clearMCUPushWaitingTask() {
        mWaitingMCU = null;
        mWaitHandlingMCUPushCall = null;
        AppLogger.w(TAG, "set waiting mcu handle call is null");
    }

    /**
     * Shows a small draggable overlay for the current SIP call, except while the call screen is on
     * top. With video output it hosts a SurfaceView bound to the call's video window; otherwise it
     * shows a timer label. Both register with the call timer.
     */
    public void displayCallFloatWindow() {
        List<Activity> akeyActivities = AKApplication.getAkeyActivities();
        if (akeyActivities != null && akeyActivities.size() > 0) {
            Activity lastTopActivity = akeyActivities.get(akeyActivities.size() - 1);
            if (lastTopActivity instanceof CallActivity) {
                AppLogger.w(TAG, "do not show float window");
                return;
            }
        }
        if (params == null) {
            params = new WindowManager.LayoutParams();
        }
        SipCall currentCall = getmCurrentCall();
        if (currentCall == null) {
            AppLogger.w(TAG, "call is null do not dispatch");
            return;
        }
        Context context = AppContext.get();
        // Built only when no overlay exists, so a second display reuses the views made for the
        // first call state.
        if (mFloatLayout == null) {
            mFloatLayout = new RelativeLayout(context);
            TextView nickTxt = new TextView(context);
            if (currentCall.isOutputVideo()) {
                SurfaceView floatSurface = new SurfaceView(context);
                floatSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {

                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        SipCall call = VoIpManager.getInstance().getmCurrentCall();
                        // Each surface size change rebinds the native video window to this
                        // surface, on an io thread registered with pjsip.
                        if (call != null && call.vidWin != null) {
                            Observable
                                    .timer(0, TimeUnit.SECONDS, Schedulers.io())
                                    .subscribe((Long aLong) -> {
                                        {
                                            {
                                                VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
                                                VideoWindowHandle vidWinHandle = new VideoWindowHandle();
                                                vidWinHandle.getHandle().setWindow(floatSurface.getHolder().getSurface());
                                                try {
                                                    call.vidWin.setWindow(vidWinHandle);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        } else {
                            AppLogger.i(TAG, "for some reason remote video do not display:" + call);
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {

                    }
                });
                AkeyChatUtils.setTextColor(nickTxt, R.color.transparent_white);
                nickTxt.setBackgroundResource(R.color.transparent);
                nickTxt.setTextSize(12);
                nickTxt.setText(AKApplication.getAppName());
                RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txtParams.setMargins(10, 0, 0, 10);
                txtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                nickTxt.setLayoutParams(txtParams);
                mFloatLayout.addView(floatSurface);
                // 90x120 dp for video and 82x67 dp for audio.
                params.width = DensityUtils.dip2px(90);
                params.height = DensityUtils.dip2px(120);
                registerTimerTxt(nickTxt);
                mFloatLayout.addView(nickTxt);
            } else {
                params.width = DensityUtils.dip2px(82);
                params.height = DensityUtils.dip2px(67);
                View inflatedLayout = LayoutInflater.from(context).inflate(R.layout.call_float_window, null);
                TextView txtTips = (TextView) inflatedLayout.findViewById(R.id.tv_tips);
                // A call with media shows its elapsed time so far; one still connecting shows the
                // calling text.
                if (currentCall.hasMedia()) {
                    txtTips.setText(getTimeStrByLong(currentCall.getCallConnectTime()));
                } else {
                    txtTips.setText(mContext.getString(R.string.calling));
                }
                registerTimerTxt(txtTips);
                mFloatLayout.addView(inflatedLayout);
            }
            // A tap brings the task forward and reopens the call screen with the conference or
            // direct call type.
            mFloatLayout.setOnClickListener(v -> {
                AppLogger.i(TAG, "check ak-call click float layout");
                AKApplication.moveTaskToForeground();
                SipCall call = getInstance().getmCurrentCall();
                if (call != null && call.isConference) {
                    int callType = currentCall.isVideo ? SipCall.TYPE_VIDEO_CONFERENCE : SipCall.TYPE_AUDIO_CONFERENCE;
                    restartCallActivity(call.getCallUsername(), call.akeyCallId, callType);
                } else {
                    int callType = currentCall.isOutputVideo() ? SipCall.TYPE_P2P_VIDEO : SipCall.TYPE_P2P_AUDIO;
                    restartCallActivity(call.getCallUsername(), call.getCalleeUsername(), callType);
                }
            });
            // Drag handler: a move offsets params from their position at touch down. Releasing
            // more than 20 px away returns true, which consumes the up event so the tap does not
            // also fire. Down at x 100 and up at x 130 moves by 30, so no click follows.
            mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
                int lastX, lastY;
                int paramX, paramY;
                int THRESHOLD = 20;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            paramX = params.x;
                            paramY = params.y;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            int upX = (int) event.getRawX();
                            int upY = (int) event.getRawY();
                            if (Math.abs(upX - lastX) > THRESHOLD || Math.abs(upY - lastY) > THRESHOLD)
                                return true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;
                            params.x = paramX + dx;
                            params.y = paramY + dy;
                            // 更新悬浮窗控件布局
                            wm.updateViewLayout(mFloatLayout, params);
                            break;
                    }
                    return false;
                }
            });
        }
        if (wm == null) {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        // TYPE_SYSTEM_ALERT draws over other apps, which Android allows only with the overlay
        // permission. The flags let touches outside the overlay pass through.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        AppLogger.i(TAG, "check for float window,display it-pjsip");
        ScreenUtils.screenHeight();
        // Placed at the right edge and moved up by half its height. A height of 240 px gives y =
        // -120, because the unary minus binds before the shift.
        params.x = ScreenUtils.screenWidth() - params.width;
        params.y = -params.height >> 1;
        // A layout still attached to a window is not added a second time.
        if (mFloatLayout.getParent() == null) {
            wm.addView(mFloatLayout, params);
        } else {
            AppLogger.w(TAG, "error happen,");
        }
        isAddFloat = true;
    }

    public void hideCallFloatWindow() {
        // Posted to the main thread, as window changes must happen there. wm and the layout are
        // nulled so the next display rebuilds them.
        Observable.timer(0, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe((Long aLong) -> {
            if (wm != null && mFloatLayout != null) {
                if (isAddFloat) {
                    wm.removeViewImmediate(mFloatLayout);
                    isAddFloat = false;
                    mFloatLayout = null;
                    wm = null;
                }
            }
        });
    }

    /**
     * Keyed by hashCode, so registering the same view twice keeps one entry. Null views are
     * ignored, although the map is still created.
     */
    public void registerTimerTxt(TextView tv) {
        if (mTimerTxts == null) {
            mTimerTxts = new SparseArray<>();
        }
        if (tv == null) {
            AppLogger.w(TAG, "empty text view");
            return;
        }
        mTimerTxts.put(tv.hashCode(), tv);
    }

    public void unregisterTimerTxt() {
        if (mTimerTxts == null) {
            return;
        }
        mTimerTxts.clear();
    }

    /**
     * start timer.
     */
    public void startTimer() {
        // Starts the one-second call timer for the current SIP or AVD call. It returns when there
        // is no call, when the SIP call's timer already ran, when a ticker is active, or when no
        // text view was ever registered.
        SipCall currentCall = getmCurrentCall();
        ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
        if (currentCall == null && threeTeeCall == null) {
            AppLogger.w(TAG, "empty call obj do not start timer");
            return;
        }
        if (currentCall != null && currentCall.isTimerStarted()) {
            AppLogger.w(TAG, "voip call timer is started do not start it again");
            return;
        }
        if (mTimerSub != null) {
            AppLogger.w(TAG, "timer is running do not need run new one,pls check code you should not start it again");
            return;
        }
        if (mTimerTxts == null) {
            AppLogger.w(TAG, "timer txt is null");
            return;
        }
        mTimerSub = new SafeObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                // Each tick is the number of seconds since start. It is stored on the call, so a
                // rebuilt overlay can show the elapsed time.
                if (currentCall != null) {
                    currentCall.setCallConnectTime(aLong);
                    currentCall.setTimerStarted(true);
                }
                if (threeTeeCall != null) {
                    threeTeeCall.setConnectedTime(aLong);
                }
                String currentTimeStr = getTimeStrByLong(aLong);
                AppLogger.i(TAG, "set current time:" + aLong);
                if (mTimerTxts == null) {
                    AppLogger.w(TAG, "timer text is null do not continue");
                    return;
                }
                // Every registered view gets the same text, e.g. 75 ticks show 01:15 everywhere.
                for (int index = 0; index < mTimerTxts.size(); ++index) {
                    //需要判空
                    TextView tv = mTimerTxts.get(mTimerTxts.keyAt(index));
                    if (tv != null) {
                        tv.setText(currentTimeStr);
                    } else {
                        AppLogger.i(TAG, "tv is null:" + tv);
                    }
                }
            }
        };
        // Ticks begin at 0 immediately on io and are delivered on the main thread for the view
        // updates.
        Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mTimerSub);
    }

    /**
     * Formats seconds as mm:ss below one hour and hh:mm:ss from there on: 9 gives 00:09, 75 gives
     * 01:15, and 3725 gives 01:02:05.
     */
    private String getTimeStrByLong(long aLong) {
        String timeStr = null;
        {
            if (aLong < 60) {
                timeStr = "00:" + (aLong < 10 ? "0" + aLong : aLong + "");
            } else if (aLong >= 60 && aLong < 3600) {
                timeStr = (aLong / 60 < 10 ? ("0" + aLong / 60) : aLong / 60)
                        + ":" + (aLong % 60 < 10 ? ("0" + aLong % 60) : aLong % 60);
            } else if (aLong >= 3600) {
                String time = aLong / 3600 < 10 ? "0" + aLong / 3600 : aLong / 3600 + "";
                time = aLong % 3600 / 60 < 10 ? time + ":0" + aLong % 3600 / 60 : time + ":" + aLong % 3600 / 60;
                timeStr = aLong % 60 < 10 ? time + ":0" + aLong % 60 : time + ":" + aLong % 60;
            }
        }
        return timeStr;
    }

    /**
     * stop timer.
     */
    public void stopTimer() {
        // Also forgets every registered timer view.
        if (mTimerSub != null) {
            mTimerSub.dispose();
            mTimerSub = null;
        }
        unregisterTimerTxt();
    }

    /**
     * Saves a call log only for friends. The chat item is posted at once for the UI, and the
     * database write runs on an io thread.
     */
    public void saveSipCallMessage(CallLog callLog) {
        UserManager userManager = UserManager.getInstance();
        if (!userManager.isMyFriend(callLog.getWith())) {
            AppLogger.w(TAG, "not a friend do not save call log");
            return;
        }
        ChatMessage callLogMsg = getCallLogMsg(callLog);
        ChatMessageItem itemE = new ChatMessageItem(callLogMsg);
        de.greenrobot.event.EventBus.getDefault().post(itemE);
        Observable
                .create(e -> {
                    MessageManager.getInstance().saveIMMessage(callLogMsg);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SafeObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Same pattern as saveSipCallMessage, but updates a stored message instead of inserting one.
     */
    public void updateSipCallMessage(ChatMessage updateMessage) {
        ChatMessageItem itemE = new ChatMessageItem(updateMessage);
        de.greenrobot.event.EventBus.getDefault().post(itemE);
        Observable
                .create(e -> {
                    MessageManager.getInstance().updateIMMessage(updateMessage);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SafeObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the chat message for a call log. The type is voip_call for video and sip_call
     * otherwise, the direction follows isIncoming, and both addresses use the XMPP domain.
     */
    public ChatMessage getCallLogMsg(CallLog callLog) {
        ChatMessage msg = new ChatMessage();
        msg.setReadStatus("read");
        msg.setStatus("success");
        msg.setWith(callLog.getWith() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        msg.setType(callLog.isVideo() ? "voip_call" : "sip_call");
        msg.setDestroy("never_burn");
        msg.setTimestamp(callLog.getStartime() + "");
        msg.setSecurity(callLog.getSecurity());
        msg.setAKeyType(AKeyManager.getWorkingKeyType());
        msg.setChatType(callLog.getChatType());
        msg.setCallLog(callLog);
        msg.setContent(callLog.dumps());
        msg.setFrom((callLog.getCaller() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain()));
        if (callLog.isIncoming()) {
            msg.setDir("recv_message");
        } else {
            msg.setDir("send_message");
        }
        msg.setUniqueId(StringUtils2.genMessageUniqueId());
        return msg;
    }

    /**
     * Starts the AVD engine only when the server supports video MCU. Dump and log files under the
     * global cache path are named with a yyyyMMdd_HHmmss stamp.
     */
    public void initAVD() {
        AppLogger.i(TAG, "start ini avd");
        AppLogger.i(TAG, "start ini avd2");
        if (!isSupportVideoMcu()) {
            AppLogger.w(TAG, "not support video mcu");
            return;
        }
        AppLogger.i(TAG, "start ini avd 3");
        N2MSetting.getInstance().init(mContext);
        AppLogger.i(TAG, "onCreate, begin init AVDEngine ");
        String globalFile = FileUtils.getGlobalCachePath();
        String dumpFile = globalFile;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dumpFileN = "nice2meet" + format.format(new Date()) + ".dump";
        dumpFile += dumpFileN;
        AVDEngine.instance().setDumpFile(dumpFile);
        String logFile = globalFile;
        String logFileN = "nice2meet" + format.format(new Date()) + ".log";
        logFile += logFileN;
        AVDEngine.instance().setLogParams("debug info", logFile);
        // The listener is kept in a field so initAVDAfterFailed can retry with the same callbacks.
        avdListener = new AVDEngine.Listener() {

            @Override
            public void onInitResult(int result) {
                Log.i(TAG, "onInitResult result:" + result);
                // A failed init is retried after 5 seconds. Because the retry reports back here,
                // it repeats until init succeeds.
                if (result != 0) {
                    Log.w(TAG, "init failed");
                    initAVDAfterFailed();
                    return;
                }
                cancelInitTask();
                isThreeTeeInitSuccess = true;
                AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_mode_frontback, "true");
                AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_capability_default, N2MSetting.getInstance().getVideoResolutionOption());
                AVDEngine.instance().setOption(AVDEngine.Option.eo_video_codec_priority, N2MSetting.getInstance().getVideoCodecOption());
                AVDEngine.instance().setOption(AVDEngine.Option.eo_data_channel_tcp_priority, N2MSetting.getInstance().getDataChannelNetOption());
                // A video MCU push may have been waiting for the engine to become ready.
                VoIpManager.getInstance().checkMCUPush();
            }

            @Override
            public void onUninitResult(int reason) {
                Log.i(TAG, "onUninitResult reason:" + reason);
            }

            @Override
            public void onCancelRoomResult(int result, String roomId) {
            }

            @Override
            public void onGetRoomResult(int result, RoomInfo roomInfo) {
                Log.i(TAG, "onGetRoomResult," + "result=" + result + ",roomId=" + roomInfo.toString());
            }

            @Override
            public void onScheduleRoomResult(int result, String roomId) {
                // The room id from scheduleRoom is stored on the current AVD call. Then the invite
                // observable prepared by sendThreeTeeConfInvite is subscribed, and its result goes
                // to mJoinResultListener with the schedule result and room id.
                Log.i(TAG, "onScheduleRoomResult," + "result=" + result + ",roomId=" + roomId);

                ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (currentThreeTeeCall != null) {
                    currentThreeTeeCall.setRoomId(roomId);
                    if (willLaunchVideoConf != null) {
                        {
                            willLaunchVideoConf
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SafeObserver<String>() {
                                        @Override
                                        public void onComplete() {
                                            AppLogger.w(TAG, "invite complete");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            if (e != null) {
                                                e.printStackTrace();
                                            }
                                            AppLogger.w(TAG, "invite excp");
                                        }

                                        @Override
                                        public void onNext(String o) {
                                            ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                                            if (currentThreeTeeCall == null) {
                                                AppLogger.w(TAG, "null empty");
                                                return;
                                            }
                                            AppLogger.i(TAG, "schedule room id:" + currentThreeTeeCall.getRoomId());
                                            if (mJoinResultListener != null) {
                                                mJoinResultListener.result(result, currentThreeTeeCall.getRoomId());
                                            } else {
                                                AppLogger.w(TAG, "join result is null");
                                            }
                                        }
                                    });
                        }

                    }
                } else {
                    AppLogger.w(TAG, "call is null return");
                }
            }

            @Override
            public void onFindRoomsResult(int result, List<RoomInfo> list) {
            }
        };

        try {
            // A nonzero synchronous return is only logged; the asynchronous outcome arrives in
            // onInitResult.
            int result = AVDEngine.instance().init(mContext, avdListener,
                    getThreeTeeServer()
                    , getThreeTeeAccessKey()
                    , getThreeTeeSecretKey());

            if (result != 0) {
                Log.e(TAG, "onCreate, init AVDEngine failed. ret=" + result);
            }
            AppLogger.i(TAG, "init avd success");
        } catch (Exception e) {
            AppLogger.w(TAG, "init avd excp:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private void initAVDAfterFailed() {
        // Retries init on a fresh thread after 5 seconds, with the same listener and credentials.
        Observable
                .timer(5, TimeUnit.SECONDS, Schedulers.newThread())
                .subscribe(aLong -> {
                    AVDEngine.instance().init(mContext, avdListener,
                            getThreeTeeServer(), getThreeTeeAccessKey()
                            , getThreeTeeSecretKey());
                })
        ;
    }

    AVDEngine.Listener avdListener;

    private void cancelInitTask() {
        // Disposes the init subscription if it is still active and forgets it.
        if (mAVDInitSub != null && !mAVDInitSub.isDisposed()) {
            mAVDInitSub.dispose();
        }
        mAVDInitSub = null;
    }

    public void setJoinResultListener(ThreeTeeCallActivity.JoinResultListener pJoinResultListener) {
        this.mJoinResultListener = pJoinResultListener;
    }

    public boolean isSupportVideoMcu() {
        // False without a server config; otherwise the server's video MCU flag.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            AppLogger.w(TAG, "null server");
            return false;
        }
        return server.isVideoMcu();
    }

    /**
     * built server url
     *
     * @return server url
     */
    private String getThreeTeeServer() {
        // Returns host:port of the AVD server, or null without a server config.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            AppLogger.w(TAG, "null server");
            return null;
        }
        return server.getThreeTeeIP() + ":" + server.getThreeTeePort();
    }

    private String getThreeTeeAccessKey() {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            AppLogger.w(TAG, "null server-access key");
            return null;
        }
        return server.getThreeTeeAccessKey();
    }

    private String getThreeTeeSecretKey() {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            AppLogger.w(TAG, "null server-secret key");
            return null;
        }
        return server.getThreeTeeSecretKey();
    }

    public void setThreeTeeCall(ThreeTeeCall threeTeeCall) {
        // The holder is created on first use; afterwards the call is replaced atomically.
        if (mThreeCall == null) {
            mThreeCall = new AtomicReference<>();
        }
        mThreeCall.set(threeTeeCall);
    }

    public ThreeTeeCall getCurrentThreeTeeCall() {
        // Null both before any AVD call was set and after setThreeTeeCall(null).
        if (mThreeCall == null) {
            AppLogger.w(TAG, "three three tee call is null");
            return null;
        }
        return mThreeCall.get();
    }

    /**
     * Asks the AVD engine to create a room. Its id is AK- followed by the MD5 of the username and
     * the current milliseconds, and the result comes back through onScheduleRoomResult.
     */
    public void scheduleRoom() {
        RoomInfo info = new RoomInfo();

        String to = AppConfigManager.getInstance().getUsername() + System.currentTimeMillis();
        String md5 = Md5Util.MD5Encode(to);
        info.setRoomId("AK-" + md5);
        info.setAppRoomId("APP" + md5);
        int mode = Integer.MIN_VALUE;
        info.setRoomMode(mode);
        // Room limits: 32 audio streams, 8 video streams and 8 attendees.
        info.setMaxAudio(32);
        info.setMaxVideo(8);
        info.setMaxAttendee(8);
        info.setHostPassword(null);
        info.setOwnerId(AppConfigManager.getInstance().getUsername());
        AVDEngine.instance().scheduleRoom(info);
    }

    /**
     * AV call initiator
     *
     * @param membersName members' name
     * @param isP2P       true if p2p ,otherwise false.
     */
    public void launch3TeeVideoConference(ArrayList<String> membersName, String simpleGroupName, boolean isP2P) {
        // Starts an AVD video call as caller, or reopens the screen of an AVD call already
        // running. It is refused while the engine is not ready or a SIP call exists.
        if (!isThreeTeeInitSuccess) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.initializing_pls_wait)));
            AppLogger.w(TAG, "is not successfully init");
            return;
        }
        if (getmCurrentCall() != null) {
            AppLogger.w(TAG, "there is a pjsip call");
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.has_another_call)));
            return;
        }
        AppLogger.i(TAG, "launch 3tee video call:" + isP2P + ",simple name:" + simpleGroupName);
        ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            threeTeeCall = new ThreeTeeCall();
            threeTeeCall.setP2P(isP2P);
            // The local user comes first as caller; members unknown to the contact list are
            // skipped.
            ArrayList<CallParty> partyArrayList = new ArrayList<>();
            User userMe = UserManager.getInstance().getUserMe();
            CallParty callParty = new CallParty();
            callParty.setName(userMe.getName());
            callParty.setNick(userMe.getDisplayNickName());
            callParty.setCaller(true);
            threeTeeCall.setCaller(userMe.getName());
            threeTeeCall.setIsCaller(true);
            threeTeeCall.setStatus(ThreeTeeCall.STATUS_CALLING);
            threeTeeCall.setWindowMode(ThreeTeeCall.WINDOW_MODE_DEFAULT);
            partyArrayList.add(callParty);
            for (String member : membersName) {
                User u = UserManager.getInstance().getUserInfoByName(member);
                if (u == null) {
                    AppLogger.w(TAG, "illegal state,pls check code");
                    continue;
                }
                CallParty party = new CallParty();
                party.setCaller(false);
                party.setName(u.getName());
                party.setNick(u.getDisplayNickName());
                partyArrayList.add(party);
            }
            threeTeeCall.setList(partyArrayList);
            threeTeeCall.setSimpleName(simpleGroupName);
            setThreeTeeCall(threeTeeCall);
            startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_VIDEO_CALL);
        } else {
            AppLogger.w(TAG, "current call is not null");
            startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_RESTORE);
        }

    }

    /**
     * Prepares the invites for the current AVD call without sending them. onScheduleRoomResult
     * subscribes this once the room id is set, so it has to be prepared before the room is
     * scheduled.
     */
    public void sendThreeTeeConfInvite() {
        willLaunchVideoConf = Observable.create(onSubscribe -> {
            User userMe = UserManager.getInstance().getUserMe();
            if (userMe == null) {
                AppLogger.w(TAG, "illegal status ,pls check,cancel voip call");
                return;
            }
            ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
            JSONObject invite = new JSONObject();
            invite.put("callId", threeTeeCall.getRoomId());
            invite.put("caller", threeTeeCall.getCaller());
            invite.put("subject", threeTeeCall.getSubject());
            // A P2P AVD call is sent with conference false, which the receiver maps back through
            // setP2P.
            invite.put("conference", !threeTeeCall.isP2P());
            invite.put("video", true);
            ArrayList<CallParty> list = threeTeeCall.getList();
            JSONArray callees = new JSONArray(list.size());
            Group group = null;
            boolean isGroup = !TextUtils.isEmpty(threeTeeCall.getSimpleName());
            if (isGroup) {
                group = GroupManager.getInstance().getGroupBySimpleName(threeTeeCall.getSimpleName());
            }
            // Group calls read names from the group roster, and others from contacts.
            for (CallParty party : list) {
                CallParty member = new CallParty();
                JSONObject jsonObject = new JSONObject();
                if (isGroup) {
                    GroupUser groupUser = group.getMemberByName(party.name);
                    member.name = groupUser.getName();
                    member.nick = groupUser.getDisplayNameIgnorRemark();
                    jsonObject.put("name", groupUser.getName());
                    jsonObject.put("nick", groupUser.getDisplayNameIgnorRemark());
                } else {
                    User u = UserManager.getInstance().getUserInfoByName(party.name);
                    jsonObject.put("name", u.getName());
                    jsonObject.put("nick", u.getDisplayNickName());
                    member.name = u.getName();
                    member.nick = u.getDisplayNickName();
                }
                callees.add(jsonObject);
            }
            invite.put("callees", callees);
            XMPPConnection XMPPConnection = ConnectionManager.Companion.getInstance().getConnection();
            // Each party in the call list is sent the invite as a voip_call control message; one
            // failed send ends the stream with an error.
            for (CallParty party : list) {
                Message message = new Message();
                message.setType(Message.Type.chat);
                String to = null;
                if (isGroup) {
                    to = group.getMemberByName(party.name).getJID();
                } else {
                    to = UserManager.getInstance().getUserInfoByName(party.name).getJID();
                }
                EntityBareJid toJid = UserManager.getEntityJid(to);
                MessageManager.addProperty(message, "message.prop.id", StringUtils2.genMessageUniqueId());
                MessageManager.addProperty(message, "message.prop.timestamp", TimeUtils.getRightTime());
                MessageManager.addProperty(message, "message.prop.with", to);
                MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "voip_call");
                message.setBody(invite.toJSONString());
                if (XMPPConnection != null) {
                    try {
                        message.setTo(toJid);
                        XMPPConnection.sendStanza(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onSubscribe.onError(e);
                        return;
                    }
                } else {
                    AppLogger.w(TAG, "call failed for empty call");
                }
            }
            onSubscribe.onNext(threeTeeCall.getRoomId());
            onSubscribe.onComplete();
        });
    }

    /**
     * Data of an MCU invite received by push, waiting in checkMCUPush for its gates.
     */
    private static class MCUWaiting {
        String caller;
        String callId;
        String callSubject;
        Akeychat.McuType type;
        List<String> members;
        long timestamp;

        @Override
        public String toString() {
            return "MCUWaiting{" +
                    "caller='" + caller + '\'' +
                    ", callId='" + callId + '\'' +
                    ", callSubject='" + callSubject + '\'' +
                    ", type=" + type +
                    ", members=" + members +
                    ", memtimestampbers=" + timestamp +
                    '}';
        }
    }

    /**
     * Outcome of the ready IQ, carried to checkVoIPPush's subscriber.
     */
    private static class WaitingCalleePartInfo {
        String caller;
        String voipSessionId;
        boolean isSuccess;

        @Override
        public String toString() {
            return "WaitingCalleePartInfo{" +
                    "caller='" + caller + '\'' +
                    ", voipSessionId='" + voipSessionId + '\'' +
                    ", isSuccess=" + isSuccess +
                    '}';
        }
    }

    /**
     * Joins the AVD room of the current call, reusing its Room or obtaining one by id. Join and
     * leave notices update the call's party flags, post ThreeTeeCallStatusChanged and toast the
     * member's display name.
     */
    public void joinConference(String roomId, Room.JoinResultListener listener) {
        ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            return;
        }
        User userMe = UserManager.getInstance().getUserMe();
        Room room;
        if (threeTeeCall.getRoom() != null) {
            room = threeTeeCall.getRoom();
        } else {
            room = Room.obtain(roomId);
            threeTeeCall.setRoom(room);
        }
        if (room == null) {
            Log.w(getClass().getName(), "joinConference room is  null. RoomId=" + roomId);
            return;
        }
        MUserManager mUserManager = MUserManager.getUserManager(room);
        mUserManager.setListener(new MUserManager.Listener() {
            @Override
            public void onUserJoinNotify(cn.tee3.avd.User user) {
                ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
                AppLogger.i(TAG, "user join:" + user.getUserName());
                if (threeTeeCall != null) {
                    String userName = user.getUserName();
                    threeTeeCall.setUserJoinRoom(userName, true);
                    EventBusUtils.sendEvent(new ThreeTeeCallStatusChanged(threeTeeCall.getRoomId()));
                    User u = UserManager.getInstance().getUserInfoByName(userName);
                    String realName = userName;
                    if (u != null) {
                        realName = u.getDisplayName();
                    }
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.x_enter_conf), realName)));
                } else {
                    AppLogger.w(TAG, "null call in join");
                }
            }

            @Override
            public void onUserLeaveNotify(cn.tee3.avd.User user) {
                AppLogger.i(TAG, "user leave:" + user.getUserName());
                ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
                if (threeTeeCall != null) {
                    String userName = user.getUserName();
                    threeTeeCall.setUserJoinRoom(userName, false);
                    EventBusUtils.sendEvent(new ThreeTeeCallStatusChanged(threeTeeCall.getRoomId()));
                    User u = UserManager.getInstance().getUserInfoByName(userName);
                    String realName = userName;
                    if (u != null) {
                        realName = u.getDisplayName();
                    }
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils2.getStrByResId(R.string.x_exit_conf), realName)));
                } else {
                    AppLogger.w(TAG, "null call in leave");
                }
            }

            @Override
            public void onUserUpdateNotify(cn.tee3.avd.User user) {

            }

            @Override
            public void onUserStatusNotify(int status, String userList) {

            }

            @Override
            public void onUserDataNotify(String useDataKey, String useDataVal) {

            }
        });

        //设置用户别名
        String userIdT = userMe.getName();
        String aliasT = userMe.getName();
        String tokenT = "";

        // Media DTLS is switched off on this room before joining.
        room.setOption(Room.Option.ro_media_use_dtls, "false");

        // The user id and the alias are both the local username, and the token is empty.
        cn.tee3.avd.User user = new cn.tee3.avd.User(userIdT, aliasT, tokenT);
        AppLogger.i(TAG, "start join room");
        room.join(user, null, listener);
    }

    /**
     * Opens the AVD call screen from the topmost tracked activity, which must exist.
     */
    private void startThreeTeeActivity(String purpose) {
        List<Activity> akeyActivities = AKApplication.getAkeyActivities();
        Activity lastTopActivity = akeyActivities.get(akeyActivities.size() - 1);
        Intent intent = new Intent();
        intent.setClass(lastTopActivity, ThreeTeeCallActivity.class);
        intent.putExtra("purpose", purpose);
        lastTopActivity.startActivity(intent);
        lastTopActivity.overridePendingTransition(0, 0);
    }

    public void leaveThreeTeeRoom() {
        ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
        // Leaves only when the call has a Room, i.e. after joinConference ran for it.
        if (threeTeeCall != null && threeTeeCall.getRoom() != null) {
            threeTeeCall.getRoom().leave(0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void displayThreeTeeCallFloatWindow(String maxVideoOwner) {
        // Shows the AVD overlay. A null owner becomes empty, which selects the local user's video.
        // Without a video object, a green circle with the elapsed time is shown instead.
        if (maxVideoOwner == null) {
            AppLogger.w(TAG, "video id is null");
            maxVideoOwner = "";
        }
        if (mContext == null) {
            AppLogger.w(TAG, "illegal context");
            return;
        }
        if (threeTeeparams == null) {
            threeTeeparams = new WindowManager.LayoutParams();
        }
        ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            AppLogger.w(TAG, "call is null do not dispatch");
            return;
        }
        MVideo video = MVideo.getVideo(threeTeeCall.getRoom());
        Context context = AppContext.get();
        if (mThreeTeeFloatLayout == null) {
            mThreeTeeFloatLayout = new RelativeLayout(context);
            TextView nickTxt = new TextView(context);
            if (video != null) {
                T3VideoView t = new T3VideoView(context);
                String videoId = maxVideoOwner;
                String ownerName = video.getOwnerName(videoId);
                if (TextUtils.isEmpty(maxVideoOwner)) {
                    ownerName = AppConfigManager.getInstance().getUsername();
                }
                User u = UserManager.getInstance().getUserInfoByName(ownerName);
                String realName = "";
                if (u != null) {
                    realName = u.getDisplayName();
                }
                t.setVideo(videoId, realName);
                t.getRender().setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Full);
                // The owner's video is rendered into the overlay view; hideThreeTeeCallFloatWindow
                // detaches it again when asked to release video.
                video.attachRender(videoId, t.getRender());

                AkeyChatUtils.setTextColor(nickTxt, R.color.transparent_white);
                nickTxt.setBackgroundResource(R.color.transparent_absolute);
                nickTxt.setText(AKApplication.getAppName());
                nickTxt.setTextSize(12);
                RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txtParams.setMargins(10, 0, 0, 10);
                txtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                nickTxt.setLayoutParams(txtParams);
                mThreeTeeFloatLayout.addView(t);
                t.setNickTxt((int) mContext.getResources().getDimension(R.dimen.small_video_window_nick_height), 12);
                threeTeeparams.width = DensityUtils.dip2px(90);
                threeTeeparams.height = DensityUtils.dip2px(120);
            } else {
                // 70x70 dp circle for the no-video case, against 90x120 dp for video.
                threeTeeparams.width = DensityUtils.dip2px(70);
                threeTeeparams.height = DensityUtils.dip2px(70);
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(threeTeeparams.width, threeTeeparams.height);
                rp.addRule(RelativeLayout.CENTER_IN_PARENT);
                nickTxt.setGravity(Gravity.CENTER);
                nickTxt.setLayoutParams(rp);
                nickTxt.setText(getTimeStrByLong(threeTeeCall.getConnectedTime()));
                nickTxt.setBackgroundResource(R.drawable.circle_green_btn_shape);
                nickTxt.setClickable(false);
                nickTxt.setTextSize(14);
                AkeyChatUtils.setTextColor(nickTxt, R.color.white);
            }
            registerTimerTxt(nickTxt);
            mThreeTeeFloatLayout.addView(nickTxt);
            // A tap brings the task forward and reopens the AVD call screen for restore.
            mThreeTeeFloatLayout.setOnClickListener(v -> {
                AppLogger.w(TAG, "start three tee activity in float window");
                AKApplication.moveTaskToForeground();
                startThreeTeeActivity(ThreeTeeCallActivity.PURPOSE_FOR_RESTORE);
            });
            // Same drag and click-suppression logic as the SIP overlay, working on threeTeeparams.
            mThreeTeeFloatLayout.setOnTouchListener(new View.OnTouchListener() {
                int lastX, lastY;
                int paramX, paramY;
                int THRESHOLD = 20;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            paramX = threeTeeparams.x;
                            paramY = threeTeeparams.y;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            int upX = (int) event.getRawX();
                            int upY = (int) event.getRawY();
                            if (Math.abs(upX - lastX) > THRESHOLD || Math.abs(upY - lastY) > THRESHOLD)
                                return true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;
                            threeTeeparams.x = paramX + dx;
                            threeTeeparams.y = paramY + dy;
                            // 更新悬浮窗控件布局
                            threeTeewm.updateViewLayout(mThreeTeeFloatLayout, threeTeeparams);
                            break;
                    }
                    return false;
                }
            });
        }
        if (threeTeewm == null) {
            threeTeewm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        threeTeeparams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        threeTeeparams.format = PixelFormat.RGBA_8888;
        threeTeeparams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        int screenHeight = ScreenUtils.screenHeight();
        // Right edge minus 20 px, centered vertically in the top three quarters. A 1920 px screen
        // and a 240 px height give y = (1920 - 480 - 240) >> 1 = 600.
        threeTeeparams.x = ScreenUtils.screenWidth() - threeTeeparams.width - 20;
        threeTeeparams.y = ((screenHeight - (screenHeight >> 2) - (threeTeeparams.height)) >> 1);
        AppLogger.i(TAG, "check for float window,display it-3tee");
        threeTeewm.addView(mThreeTeeFloatLayout, threeTeeparams);

        isAddThreeTeeFloat = true;
    }

    @SuppressLint("CheckResult")
    public void hideThreeTeeCallFloatWindow(boolean releaseVideo) {
        // On the main thread: when releaseVideo is set, renders of T3VideoView children are
        // detached from the call's video before the overlay is removed. threeTeewm is kept for
        // reuse.
        Observable.timer(0, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe((Long aLong) -> {
            if (threeTeewm != null && mThreeTeeFloatLayout != null) {
                if (isAddThreeTeeFloat) {
                    int childCount = mThreeTeeFloatLayout.getChildCount();
                    ThreeTeeCall threeTeeCall = getCurrentThreeTeeCall();
                    if (threeTeeCall != null && threeTeeCall.getVideo() != null && releaseVideo) {
                        for (int index = 0; index < childCount; ++index) {
                            View childAt = mThreeTeeFloatLayout.getChildAt(index);
                            if (childAt instanceof T3VideoView) {
                                T3VideoView t = (T3VideoView) childAt;
                                VideoRenderer render = t.getRender();
                                threeTeeCall.getVideo().detachRender(render);
                            }
                        }
                    }
                    threeTeewm.removeViewImmediate(mThreeTeeFloatLayout);
                    isAddThreeTeeFloat = false;
                    mThreeTeeFloatLayout = null;
                }
            }
        });
    }

    /**
     * query MCU members of the current call from the app server
     *
     * @return
     */
    public Observable<ArrayList<String>> queryMCUMember() {

        // Fetches the current call's MCU members over HTTPS from the app server. Returns null, not
        // an observable, when there is no call or no server config.
        SipCall call = getmCurrentCall();
        if (call == null) {
            AppLogger.w(TAG, "empty call pls check your code");
            return null;
        }
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            AppLogger.w(TAG, "server is null");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("https").append("://").append(server.getAppSrvHost())
                .append(":").append(server.getAppSrvPort());
        OkHttpClient.Builder okHttpClientBuilder = HttpsUtils.getOkHttpClientBuilder(sb.toString(), AppConfigManager.getInstance().getAccessToken(), false);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        // Retrofit client with RxJava 2 call adapters and Gson conversion, built fresh on each
        // query.
        Retrofit restClient = new Retrofit.Builder().baseUrl(sb.toString()).client(okHttpClient).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        MucMembersApi chatApi = restClient.create(MucMembersApi.class);
        return chatApi
                .getMUCMembers(call.akeyCallId).map(mucMembersResult -> {
                    if (mucMembersResult == null) {
                        AppLogger.w(TAG, "query result is null");
                        return null;
                    }
                    // A missing or failed result maps to null, and a missing member list maps to
                    // an empty list.
                    if (mucMembersResult.returnCode != 0) {
                        AppLogger.i(TAG, "return code is not 0:" + mucMembersResult.returnCode + ",des:" + mucMembersResult.description);
                        return null;
                    }
                    if (mucMembersResult.members == null) {
                        return new ArrayList<String>();
                    }
                    ArrayList<String> list = new ArrayList<>(mucMembersResult.members.size());
                    for (String member : mucMembersResult.members) {
                        // Each member gets a u prefix, e.g. 123 becomes u123.
                        list.add("u" + member);
                    }
                    return list;
                });
    }

    /**
     * check whether the user is the other side of the current p2p call.
     *
     * @param us the deleted user
     * @return true if we are in a p2p call with it ,otherwise,return false
     */
    public boolean isDeletedUser(User us) {
        // True only for a direct call whose caller or callee is that user; null users and
        // conferences give false.
        if (us == null) {
            return false;
        }
        SipCall currentCall = getmCurrentCall();
        if (currentCall == null) {
            return false;
        }
        String caller = currentCall.getCallUsername();
        String callee = currentCall.getCalleeUsername();
        String nameU = us.getName();
        return !currentCall.isConference && (nameU.equals(caller) || nameU.equals(callee));
    }

    /**
     * hang up the current call when the deleted user is in it.
     *
     * @param us user
     */
    public void handleUserDelete(User us) {
        // Hangs up only when the removed user is the other party of the current direct call.
        if (isDeletedUser(us)) {
            hangUpSipCall(null);
        }
    }

    public boolean isThreeTeeVideoServer() {
        // True when the server names three as its video provider, which routes video calls to the
        // AVD engine.
        return "three".equals(AppConfigManager.getInstance().getServer().getVideoProvider());
    }
}
