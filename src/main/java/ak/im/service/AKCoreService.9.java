package ak.im.service;

import ak.application.AKApplication;
import app.AppResources;
import app.Constants;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.im.module.AKStrException;
import app.im.module.DiscoverException;
import app.im.module.ServerConfig;
import app.im.module.UnStableCallInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.handler.MessageReliabilityWorker;
import ak.handler.ReOperationWorker;
import ak.handler.SendUnStableChatCtrlMessageHandler;
import app.smack.AKLoginException;
import app.smack.LoginResult;

import ak.rx.SafeObserver;
import ak.im.listener.ConnectionListener;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.mrpc.core.HttpException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.LoginException;

import io.reactivex.schedulers.Schedulers;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Long-running service that owns login and reconnection and sends the control messages for
 * unstable chats. The ConnectionManager doLogin flag is the lock against parallel logins: whoever
 * sets it must clear it on every path that ends the attempt.
 */
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service{

    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;
    public static final String imRightAction= "asimCoreService.imright.action_" + Constants.PID;
    public static long   lastLoginMillis;// 上次登陆时间;
    static int requestCode = 775;
    private  Handler handler = null;

    private boolean initialized = false;

    /**
     * Accepts only Message stanzas whose type is normal or absent; under XMPP a missing message
     * type means normal.
     */
    StanzaFilter normalMessageFilter = new StanzaFilter() {
        @Override
        public boolean accept(Stanza stanza) {
            if (stanza == null) {
                return false;
            } else if (!(stanza instanceof Message)) {
                return false;
            } else {
                Message msg = (Message)stanza;
                Message.Type type = msg.getType();
                return type == null || type == Message.Type.normal;
            }
        }
    };
    StanzaFilter acceptAllFilter = new StanzaFilter() {
        @Override
        public boolean accept(Stanza packet) {
            return true;
        }
    };

    private boolean isShowing = false;
    /**
     * Matches stanzas carrying an "x" extension in the muc#user namespace.
     */
    private StanzaFilter  mucUserFilter = new org.jivesoftware.smack.filter.StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");
    private Context context ;
    /**
     * Holds the single login worker, created lazily and reused so login tasks run one after
     * another.
     */
    AtomicReference<ReOperationWorker> activeTask = new AtomicReference<>();

    /**
     * Runs on the login worker. loginType 3 is the automatic reconnect used by autoLogin and
     * reconnectIfNeeded.
     */
    private void login(int loginType){
        AppLogger.i("AKCoreService","login,thread:" +
                Thread.currentThread().getName());
        // Already connected: clear the flag set by executeLoginTask, or every later login request
        // would be refused.
        if(ConnectionManager.Companion.getInstance().isEffective()){
            AppLogger.w("AKCoreService","is effective do not continue");
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            return;
        }

        //服务器是否可用
        ServerConfig mServer = AppConfigManager.getInstance().getServer();
        boolean isAutoLogin = 3 == loginType;
        // && binds tighter than ||, so auto login skips the wait for discovery even without a
        // usable server. Discovery still runs in the background here, but only to refresh the
        // saved server config.
        if(mServer != null && mServer.isEffective() || isAutoLogin){
            AppLogger.i("AKCoreService","server address is "
                    +" available or is auto login we login directly,is auto login:" + isAutoLogin);
            checkLoginPrecondition(loginType);
            io.reactivex.w<ServerConfig> observable = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(),
                                                                                                    false,false);
            if(observable != null){
                observable.observeOn(Schedulers.io()).subscribe(new SafeObserver<ServerConfig>() {
                    @Override
                    public void onNext(ServerConfig serverConfig) {
                        AppConfigManager.getInstance().setAndSaveServerInfo(serverConfig);
                    }
                });
            }
            return;
        }
        AppLogger.i("AKCoreService","server address is not available,query and parse.");
        // No usable server yet, so login must wait for discovery to produce one.
        io.reactivex.w<ServerConfig> observable = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(),
                false,false);
        try {
            if (observable == null) {
                // No observable to wait on, so fall back to checking the stored server.
                checkServerAvailable();
            } else {
                observable.subscribe(new SafeObserver<ServerConfig>() {
                    @Override
                    public void onComplete() {
                        AppLogger.i("AKCoreService", "discover complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // Cleared before anything else so a failed discovery never leaves the
                        // login lock held.
                        ConnectionManager.Companion.getInstance().setDoLogin(false);
                        String strError = null;
                        int strErrorId = -1;
                        int code = -1;
                        boolean isSocketTimeout = false;
                        if (e instanceof DiscoverException) {
                            DiscoverException dException = (DiscoverException) e;
                            if (dException.mCode == DiscoverException.HAS_NOT_CHOOSE_ENTERPRISE) {
                                strErrorId = AppResources.StringKeys.pls_choose_a_server;
                            } else {
                                strErrorId = AppResources.StringKeys.unkown_error;
                            }
                        } else if (e instanceof SocketTimeoutException) {
                            strErrorId = AppResources.StringKeys.discover_server_unavailable;
                            isSocketTimeout = true;
                        } else if (e instanceof ConnectException) {
                            strErrorId = AppResources.StringKeys.discover_server_unavailable;
                            isSocketTimeout = true;
                        } else if(e instanceof UnknownHostException) {
                            strErrorId = AppResources.StringKeys.please_check_your_network_configure;
                        } else if (e instanceof SSLHandshakeException) {
                            String message = ((SSLHandshakeException) e).getMessage();
                            if (!TextUtils.isEmpty(message) && message.contains("invalid date of")) {
                                strErrorId = AppResources.StringKeys.certificate_invalid_data;
                            } else {
                                strErrorId = AppResources.StringKeys.ssl_handshake_failed;
                            }

                        } else if (e instanceof AKStrException) {
                            // The exception supplies its own text and code; the resource lookup
                            // below runs only when this text is empty.
                            strError = ((AKStrException) e).des;
                            code = ((AKStrException) e).errorCode;
                        } else if (((Object) e) instanceof HttpException) {
                            strErrorId = AppResources.StringKeys.discover_server_unavailable;
                            isSocketTimeout = true;
                        } else {
                            strErrorId = AppResources.StringKeys.unkown_error;
                        }

                        //服务器不可用,可能是由于断网等不确定原因导致的.此时直接进入下面语句,会进行尝试联网.
                        if (isSocketTimeout) {
                            ServerConfig server = AppConfigManager.getInstance().getServer();
                            AppLogger.w("AKCoreService", "socket time out:" + server);
                            if (server != null) {
                                server.setEffective(true);
                                checkLoginPrecondition(loginType);
                                return;
                            }
                        }
                        if (TextUtils.isEmpty(strError)) {
                            strError = getString(strErrorId);
                        }
                        // 911 is the code reported for any discovery failure that carries no code
                        // of its own.
                        if (code == -1) {
                            code = 911;
                        }

                        EventBusUtils.sendEvent(new LoginResult(code, strError));
                        AppLogger.w("AKCoreService", "discover failed");
                    }

                    @Override
                    public void onNext(ServerConfig value) {
                        AppLogger.i("AKCoreService", "on next-discover");
                        if (value != null && value.isEffective()) {
                            // Only an effective config is stored into the login config before
                            // login continues; anything else goes to checkServerAvailable.
                            AppConfigManager.getInstance().getmLoginCfg().setServer(value);
                            checkLoginPrecondition(loginType);
                            return;
                        } else {
                            checkServerAvailable();
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            checkServerAvailable();
        }

    }

    /**
     * Missing keys in the saved notice end up as null map values. Text that fails to parse drops
     * the resend without an error.
     */
    private void resendCollectLog(){
        String resendNotice = AppConfigManager.getInstance().getReSendCollectLogNotice();
        if(resendNotice != null){
            JSONObject jsonObject ;

            try{
                jsonObject =JSONObject.parseObject(resendNotice);
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            Map<String,String> collectLogInfo = new HashMap<>();
            collectLogInfo.put("collect_id",jsonObject.getString("collect_id"));
            collectLogInfo.put("status",jsonObject.getString("status"));
            collectLogInfo.put("logurl",jsonObject.getString("logurl"));
            uploadCollectLog(collectLogInfo);
        }

    }

    /**
     * The checks run from cheapest to most specific: a login already running, then background
     * limits, then a live connection, then a stored password. Any one of them cancels the
     * reconnect.
     */
    private void reconnectIfNeeded(String reason){
        if (ConnectionManager.Companion.getInstance().isDoLogin()) {
            AppLogger.w("AKCoreService", "is login give up reconnect :" + reason);
            return;
        }
        if(AKApplication.inBackground){
            if(!AkeyChatUtils.isIgnoringBatteryOptimizations()){
                AppLogger.w("AKCoreService","app run background-stop re-connect");
                return;
            }
            AppLogger.i("AKCoreService","ignore battery optimize so reconnect");
        }
        if (ConnectionManager.Companion.getInstance().isEffective()) {
            AppLogger.w("AKCoreService", "xmpp connection is ok,do not reconnect:" + reason);
            return;
        }
        AppLogger.i("AKCoreService", "start reconnect thread in-" + reason);

        // Without a stored password an automatic login cannot succeed, so it is not queued.
        if (TextUtils.isEmpty(AppConfigManager.getInstance().getPassword())) {
            AppLogger.w("AKCoreService", "pwd is null stop reconnect");
            return;
        }
        executeLoginTask(3);

    }

    private void executeLoginTask(int loginType) {
        // In the background a login is refused only when the failure count has overflowed and
        // battery optimisation still applies to the app.
        if(AKApplication.inBackground){
            if(ConnectionManager.Companion.getInstance().isFailedTimesOverflow()
                    && !AkeyChatUtils.isIgnoringBatteryOptimizations()) {
                AppLogger.w("AKCoreService", "app run background and do not ignore battery optimization stop re-connect");
                return;
            }
            AppLogger.w("AKCoreService","app run bg we still allow it reconnect");
        }
        ReOperationWorker worker = activeTask.get();
        if (worker == null) {
            worker = new ReOperationWorker();
            worker.initilize("login-W-"+worker.hashCode());
            activeTask.set(worker);
        }
        AppLogger.i("AKCoreService", "executeLoginTask,thread:" +
                Thread.currentThread().getName() + ",login-type:" + loginType);
        // The flag is set before the task is queued, so a second caller arriving meanwhile sees it
        // and backs off. Only one login task sits in the worker at a time.
        if (!ConnectionManager.Companion.getInstance().isDoLogin()) {
            final int finalLoginType = loginType;
            ConnectionManager.Companion.getInstance().setDoLogin(true);
            if (worker.isWorkerEmpty()) {
                worker.addHandler(() -> login(finalLoginType));
            } else {
                AppLogger.w("AKCoreService", "there is a login task do not add it repeat");
            }
        } else {
            AppLogger.w("AKCoreService",  "other br ,do not login,is logining");
        }
    }

    /**
     * Returns true when environment detection yields a result, which blocks login. The result code
     * is saved as the login code, broadcast, and the current connection is torn down.
     */
    private boolean checkEnvironment(){
        LoginResult loginResult = AkeyChatUtils.getEnvironmentDetectResult(this);
        if(loginResult == null){
            return false;
        }
        ConnectionManager.Companion.setmLoginCode(loginResult.code);
        EventBusUtils.sendEvent(loginResult);
        ConnectionManager.Companion.getInstance().destroy();
        return true;
    }

    @SuppressLint("CheckResult")
    private void startLogin(int loginType){
        AppLogger.i("AKCoreService","start login progress,current thread:" + Thread.currentThread().getName());
        AppConfigManager.getInstance().loadSimpleData();

        // loginType 2 refreshes how long the saved password stays valid. Every other type is
        // refused once the password has expired, reporting 441 and clearing it.
        if (loginType == 2) {
            int validDate = AppConfigManager.getInstance().getPwdSaveValidDate();
            if (validDate > 0) {
                AppConfigManager.getInstance().updatePwdSaveValidDate(validDate).subscribeOn(Schedulers.io()).subscribe();
            }
        } else if (AppConfigManager.getInstance().isPwdInvalid()) {
            AppLogger.i("AKCoreService", "pwd invalid do not auto login");
            AppConfigManager.getInstance().clearPwdInSharedPref();
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            EventBusUtils.sendEvent(new LoginResult(441,getString(AppResources.StringKeys.pwd_invalid)));
            return;
        }

        //检查环境
        boolean forbidden = checkEnvironment();
        int loginCode = ConnectionManager.getLoginCode();
        // 902 blocks login for every login type, like a blocking environment result.
        forbidden |= 902 == loginCode;
        if(forbidden){
            AppLogger.w("AKCoreService","forbidden go on:"+loginCode);
            return;
        }
        // | binds tighter than &&, so "loginType != 2" guards the whole list. A type 2 login goes
        // ahead despite any of these stored codes; other types stop here and release the login
        // flag.
        forbidden |= 903 == loginCode | 403 == loginCode | 900 == loginCode | 901 == loginCode | 483 == loginCode |
                401 == loginCode | 13 == loginCode |
                814 == loginCode|815 == loginCode|816 == loginCode |
                12 == loginCode && loginType != 2;
        if(forbidden){
            AppLogger.w("AKCoreService","for login code is:"+loginCode+",forbidden login");
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            return;
        }
        // Recorded only once every gate has passed, just before the connection attempt.
        lastLoginMillis=System.currentTimeMillis();

        ConnectionManager connectionManager = ConnectionManager.Companion.getInstance();
        // Existing listeners are removed first so exactly one ConnectionListener sees connection
        // changes.
        connectionManager.unregisterConnectionChangeListeners();
        connectionManager.registerConnectionChangeListener(new ConnectionListener());

        try {
            ConnectionManager.Companion.getInstance().reconnect(loginType == 2);
        }catch (Exception e){
            AppLogger.i("AKCoreService","login - exception");

            ConnectionManager.Companion.getInstance().increaseLoginFailedTimes();
            e.printStackTrace();
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            boolean hadLogined = AKApplication.isAppHadLogin();
            // Delay before retrying: 200 ms in the foreground, 5000 ms in the background.
            long makeWaitTime = 200L;
            if (AKApplication.inBackground) {
                makeWaitTime = 5000L;
            }
            // No server response: mark offline, and retry only when the user has logged in before,
            // so a first login fails with 502 instead of looping.
            if(e instanceof SmackException.NoResponseException){
                sleepQuietly(makeWaitTime);

                AppConfigManager.getInstance().setOnline(false);
                if (hadLogined) {
                    reconnectIfNeeded("xmpp_reconnect");
                }
                EventBusUtils.sendEvent(new LoginResult(502, getString(AppResources.StringKeys.bad_network_environment)));

            } else if (e instanceof CertificateException) {
                // 483 is also in the blocked code list above, so after a certificate failure only
                // a type 2 login is attempted again.
                ConnectionManager.Companion.setmLoginCode(483);
                EventBusUtils.sendEvent(new LoginResult(483, getString(AppResources.StringKeys.certificate_verify_failed)));

            } else if (e instanceof  SocketTimeoutException) {
                ConnectionManager.Companion.setmLoginCode(914);;
                EventBusUtils.sendEvent(new LoginResult(914, getString(AppResources.StringKeys.please_check_your_network_configure)));
            } else if (e instanceof LoginException) {

                String errorText = StringUtils2.getStrByResId(AppResources.StringKeys.pls_repeat_choose_server);
                EventBusUtils.sendEvent(new LoginResult(301, errorText));
            } else if (e instanceof SmackException.ConnectionException || e instanceof  SSLHandshakeException) {
                String errorText = StringUtils2.getStrByResId(AppResources.StringKeys.net_con_unstable);
                //1.检查网络
                if(AkeyChatUtils.isNetWorkAvailableInPhysical()) {
                    EventBusUtils.sendEvent(new LoginResult(405, errorText));
                    sleepQuietly(makeWaitTime);
                    reconnectIfNeeded("xmpp_reconnect");
                }else {
                    EventBusUtils.sendEvent(new LoginResult(913, errorText));
                    AppLogger.w("AKCoreService","network is unavailable");

                }

            } else if (!(e instanceof AKLoginException)){
                EventBusUtils.sendEvent(new LoginResult(-1, getString(AppResources.StringKeys.unrecoverable_error)));
            }

        }
        // Runs whether or not the login succeeded. If the clock cannot be confirmed, the time
        // recorder is set up and the user directories created on an io thread.
        if(!TimeUtils.isInternetTimeRight()){
            io.reactivex.w.timer(0,TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(t -> {
                try {
                    TimeUtils.initTimeRecorder();
                } catch (InterruptedException error) {
                    AppLogger.w("AKCoreService","timer init is interrupted");
                }
                createUserDirs();
            });
        }
    }

    /**
     * Announces the call as "calling", queues the launch message and arms both timeout checks. If
     * no message can be built, nothing is sent or broadcast.
     */
    private void makeUnStableChatCall(String fromJid,String toJid,String chatID){
        AppLogger.i("AKCoreService", "make_unstablechat_call_ >");
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,toJid,fromJid,"launch_unstablechat_in");
        if (message != null) {
            AppLogger.i("AKCoreService", "make_unstablechat_call_ ===");
            Intent intent = new Intent(Constants.ACTION_UNSTABLE_CHAT_STATUS);
            UnStableCallInfo unStableCallInfo = new UnStableCallInfo(toJid,"callstate_calling",chatID);
            intent.putExtra(UnStableChatStatusReceiver.callStateKey, unStableCallInfo);
            sendBroadcast(intent);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
            // handler is set in onCreate, so the timeout threads start only once the service has
            // been created.
            if (handler != null) {
                new Thread(new InviteTimeoutChecker(fromJid, toJid, chatID)).start();
                new Thread(new AcceptTimeoutChecker(fromJid, toJid, chatID)).start();
            }
        }
        AppLogger.i("AKCoreService", "make_unstablechat_call_ <");
    }

    /**
     * After 30 s, reports a ring timeout for an invite that is still active, unaccepted and past
     * its response time.
     */
    class InviteTimeoutChecker implements Runnable {
        private String callerId;
        private String peerJid;
        private String chatId;

        public InviteTimeoutChecker(String from,String to,String chatId) {
            callerId = from;
            peerJid = to;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // An interrupted sleep still falls through to the check, just earlier.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (UnStableManager.getIntance().hasActiveUnstableChat(callerId,peerJid) &&
                    chatId.equals(UnStableManager.getIntance().getmActiveUnstableChatID()) &&
                    !UnStableManager.getIntance().isAccepted() &&
                    UnStableManager.getIntance().isInviteResponseOutTime(chatId)) {
                // Clearing the active chat ID stops AcceptTimeoutChecker from reporting the same
                // call again, because its ID comparison then fails.
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime",peerJid,chatId);
            }else {
                AppLogger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * After 30 s, if this chat is still active and unaccepted, reports a ring timeout and sends a
     * hangup to the peer.
     */
    class AcceptTimeoutChecker implements Runnable {
        private String fromJid;
        private String toJid;
        private String chatId;

        private AcceptTimeoutChecker(String from,String to,String chatId) {
            fromJid = from;
            toJid = to;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Any mismatch means the call was answered, replaced or ended, so nothing is sent.
            if( !chatId.equalsIgnoreCase(UnStableManager.getIntance().getmActiveUnstableChatID()) ||
                    !UnStableManager.getIntance().hasActiveUnstableChat(fromJid,toJid) ||
                    UnStableManager.getIntance().isAccepted())
            {
                AppLogger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
                return;
            }
            // Cleared before the broadcast and hangup so InviteTimeoutChecker cannot act on the
            // same chat.
            UnStableManager.getIntance().setmActiveUnstableChatID(null);
            akUnstableChatBroadcast("callstate_recvring_outtime",toJid,chatId);
            sendUnStableChatHangup(fromJid, toJid,chatId);
        }
    }

    private void sendUnStableChatHangup(String fromJid,String toJid,final String chatID) {
        AppLogger.i("AKCoreService", "unstablechat_hangup_ >");
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,toJid,fromJid,"launch_unstablechat_cancle");
        if (message != null) {
            AppLogger.i("AKCoreService", "unstablechat_hangup_ =====");
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
            // Once the cancel message is queued, the reliability tracking for this chat is
            // cancelled.
            MessageReliabilityWorker.getInstance().cancelSYSReliability(chatID);
        }
        AppLogger.i("AKCoreService", "unstablechat_hangup_ <");
    }

    private void sendUnStableChatBusy(final String from,final String to,final String chatID) {
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,to,from,"launch_unstablechat_busy");
        if (message != null) {
            // Heartbeat reception is switched off before the busy reply is queued.
            UnStableManager.getIntance().setRecvHeart(false);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
        }
    }

    public void unstablechat_heart_(final String fromjid,final String tojid,final String chatId){
        Message heart = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatId,tojid,fromjid,"unstablechat_heart");
        if (heart != null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(heart));
        }
    }

    public void unstablechat_destroy_(final String fromjid,final String tojid,final String chatId) {
        Message msg = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatId,tojid,fromjid,"destroy_unstatblechat_in");
        if (msg!=null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(msg));
        }
    }

    private void sendUnStableChatAccept(String from,String to,final String chatID) {
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,to,from,"launch_unstablechat_accept");
        if (message != null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
        }
    }

    private void sendUnStableChatConfig(String from,String to,final String chatID) {
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,to,from,"launch_unstablechat_config");
        if (message != null) {
            // Carries the locally set destroy time to the peer with the config message.
            MessageManager.addProperty(message,"message.unstable.destroytime", UnStableManager.getIntance().getmSendSetTime());
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
        }
    }

    private UnStableChatStatusReceiver unStableChatStatusReceiver = null;
    private void registerStatusReceiver() {
        // The null check keeps repeat calls from registering a second receiver.
        if (unStableChatStatusReceiver == null) {
            unStableChatStatusReceiver = new UnStableChatStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.ACTION_UNSTABLE_CHAT_STATUS);
            context.registerReceiver(unStableChatStatusReceiver, filter);
        }
    }

    private void unregisterStatusReceiver() {
        if (unStableChatStatusReceiver != null) {
            context.unregisterReceiver(unStableChatStatusReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        AppLogger.i("AKCoreService", "onBind");
        return coreServiceStub;
    }

    private boolean autoRestart = true;

    @Override
    public void onCreate(){
        super.onCreate();
        AppLogger.i("AKCoreService", "core service create ");
        // Reset on every create, together with the login flag below, so a new service instance
        // starts unlocked.
        autoRestart = true;
        MessageManager.initWorker();
        
        context = this;
        // A value left over from a previous instance would otherwise block autoLogin.
        ConnectionManager.Companion.getInstance().setDoLogin(false);
        handler = new Handler();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        localFilter.addAction(restartLoginAction);
        localFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//3:网络的广播断开或连接
        localFilter.addAction(Constants.ACTION_c);
        localFilter.addAction(Constants.ACTION_s);
        localFilter.addAction(Constants.ACTION_u);
        localFilter.addAction(Constants.ACTION_y);
        localFilter.addAction(Constants.ACTION_A);
        localFilter.addAction(Constants.ACTION_x);
        localFilter.addAction(Constants.ACTION_w);
        localFilter.addAction(Constants.ACTION_B);
        localFilter.addAction(Constants.ACTION_C);
        localFilter.addAction(ABKeySettingActivity.UPDATE_BINDED_ACTION);
        localFilter.addAction(Constants.ACTION_q);
        localFilter.addAction(Constants.ACTION_T);
        localFilter.addAction(Constants.ACTION_D);
        localFilter.addAction(Constants.ACTION_V);
        localFilter.addAction(Constants.ACTION_E);
        localFilter.addAction(Constants.ACTION_X);
        localFilter.addAction(Constants.ACTION_G);
        localFilter.addAction(Constants.ACTION_U);
        localFilter.addAction(Constants.ACTION_F);
        localFilter.addAction(Constants.ACTION_z);
        registerReceiver(coreServiceReceiver,localFilter);


        // AKeyManager init runs on the message sender worker rather than the main thread.
        MessageManager.addHandlerIntoSender(() -> AKeyManager.getInstance().init());
        registerStatusReceiver();
        registerEventBus();
        //自动登录
        autoLogin();
    }

    /**
     * Queues an automatic login only with a stored name and password, no login in progress and not
     * already online. In the background this also requires that battery optimisation is ignored.
     */
    private void autoLogin() {
        String name = AppConfigManager.getInstance().getUsername();
        String psd = AppConfigManager.getInstance().getPassword();
        boolean isNull = TextUtils.isEmpty(name);
        boolean psdEmpty = TextUtils.isEmpty(psd);
        AppLogger.i("AKCoreService", "auto re-login + empty name :" + isNull + " empty psd :" + psdEmpty);
        if (AKApplication.inBackground) {
            if(!AkeyChatUtils.isIgnoringBatteryOptimizations()){
                AppLogger.w("AKCoreService","app run background do not auto login");
                return;
            }else {
                AppLogger.i("AKCoreService","run bg but user ignore battery so we connect");
            }
        }
        if(!isNull && !psdEmpty && !ConnectionManager.Companion.getInstance().isDoLogin() && !AppConfigManager.getInstance().isOnline()){
            AppLogger.i("AKCoreService","user name and pwd is not null so login now");
            executeLoginTask(3);
        }else{
            AppLogger.i("AKCoreService","can not auto re-login");
        }
    }

}
