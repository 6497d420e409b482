package ak.im.service;

import ak.application.AKApplication;
import ak.database.ChatConfig;
import ak.event.BackgroundSwitchEvent;
import ak.event.ChatMessageContext;
import ak.event.ChatMessageFlags;
import ak.event.EventTypeHolder;
import ak.event.FlagEvent;
import ak.event.OptionalText;
import ak.event.SingletonText;
import ak.event.ToastEvent;
import ak.handler.Job;
import ak.handler.MessageReliabilityWorker;
import ak.handler.ReJoinAllGroupHandler;
import ak.handler.ReOperationWorker;
import ak.handler.RecvGroupTextMsgHandler;
import ak.handler.SendPresenceHandler;
import ak.handler.SendReportMessageHandler;
import app.AppContext;
import app.AppResources;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.ReliabilityStanzaListener;
import app.im.module.SessionDeleteElement;
import app.im.module.SingleChatDeleteElement;
import ak.im.receiver.KeepLiveReceiver;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BadgeManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.chat.utils.AppLogger;
import app.chat.utils.AppUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import ak.rx.SafeObserver;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;
import app.smack.CleanUnreadPresenceExtension;
import app.smack.ClearAllMessagePresenceExtension;
import app.smack.DeleteAllMessagePresence;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.LoginResult;
import app.smack.UnfollowBotPresence;
import app.smack.UnfollowChannelPresence;
import app.smack.UpdateBotPresence;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    public static final String CORE_SERVICE_ACTION = "asimCoreService.imright.action_" + Constants.ACTION_SUFFIX;

    long lastActiveTime;

    private Context context;
    private Handler handler = null;
    private ReliabilityStanzaListener connectionState = new ReliabilityStanzaListener();

    // 定义接收及过滤条件
    StanzaFilter normalMessageFilter = stanza -> {
        if (stanza == null) {
            return false;
        }
        if (!(stanza instanceof Message)) {
            return false;
        }
        Message.Type type = ((Message) stanza).getType();
        // A message with no type is treated like a normal one; chat, groupchat, headline and error
        // are rejected.
        if (type == null || type == Message.Type.normal) {
            return true;
        } else {
            return false;
        }
    };

    /**
     * Passes every stanza, including null.
     */
    StanzaFilter acceptAllFilter = stanza -> {
        return true;
    };
    private String currentUsername = null;
    private boolean active = false;

    /**
     * Matches stanzas with an x child in the MUC user namespace.
     */
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");

    private StanzaListener channelUnfollowListener = packet -> {
        // getExtension returns null when the packet lacks the element; these listeners pass the
        // result on unchecked.
        UnfollowChannelPresence unfollowChannel = packet.getExtension(UnfollowChannelPresence.ELEMENT, UnfollowChannelPresence.NAMESPACE);
        ChannelManager.getSingleton().handleUnFollowPresence(unfollowChannel);
    };
    private StanzaListener botUnfollowListener = packet -> {
        UnfollowBotPresence unfollowBot = packet.getExtension(UnfollowBotPresence.ELEMENT, UnfollowBotPresence.NAMESPACE);
        BotManager.getSingleton().handleUnFollowPresence(unfollowBot);
    };
    private StanzaListener botUpdatePresenceListener = packet -> {
        UpdateBotPresence updateBotPresence = packet.getExtension(UpdateBotPresence.ELEMENT, UpdateBotPresence.NAMESPACE);
        BotManager.getSingleton().handleUpdatePresence(updateBotPresence);
    };
    private StanzaListener channelFollowListener = packet -> {
        ChannelSubscribeExtension channelSubscribe = packet.getExtension(ChannelSubscribeExtension.ELEMENT, ChannelSubscribeExtension.NAMESPACE);
        ChannelManager.getSingleton().handleFollowPresence(channelSubscribe);
    };
    private StanzaListener botFollowListener = packet -> {
        BotSubscribeExtension botSubscribe = packet.getExtension(BotSubscribeExtension.ELEMENT, BotSubscribeExtension.NAMESPACE);
        BotManager.getSingleton().handleFollowPresence(botSubscribe);
    };
    private StanzaListener topMsgConfirmListener = packet -> {
        GroupTopMessageConfirmPresenceExtension presence = packet.getExtension(GroupTopMessageConfirmPresenceExtension.ELEMENT, GroupTopMessageConfirmPresenceExtension.NAMESPACE);
        MessageManager.getInstance().handleTopMsgConfirmPresence(presence);
    };

    /**
     * Holds the running ReOperationWorker so onDestroy can destroy it from whichever thread it
     * runs on.
     */
    AtomicReference<ReOperationWorker> activeTask = new AtomicReference<>();

    /**
     * autoRestart makes onDestroy restart the service; when it is false, the other flags decide
     * which login data is cleared and whether the process is killed.
     */
    private boolean autoRestart = true;
    private boolean clearName = false;
    private boolean clearPassword = false;
    private boolean started = false;
    private boolean killProcessOnExit = false;

    static int requestCode = 775;

    /**
     * Hangs up an unstable chat call that has not been accepted within 30 seconds.
     */
    class CheckAcceptOutTimeRunnable implements Runnable {
        private String fromJid;
        private String toJid;
        private String chatId;

        private CheckAcceptOutTimeRunnable(String fromJid, String toJid, String chatId) {
            this.fromJid = fromJid;
            this.toJid = toJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // An interrupt only logs and falls through, so the check below then runs early.
                Thread.sleep(30000L);
            } catch (InterruptedException ex) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            }
            // Hang up only if the same chat id is still active (case-insensitive), the same pair
            // still has an active call, and it was not accepted.
            if (chatId.equalsIgnoreCase(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && UnStableManager.getIntance().hasActiveUnstableChat(fromJid, toJid)
                    && !UnStableManager.getIntance().isAccepted()) {
                // The active chat id is cleared before the broadcast and hangup, so a second check
                // for this chat no longer matches.
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                AKCoreService.this.akUnstableChatBroadcast("callstate_recvring_outtime", toJid, chatId);
                AKCoreService.this.sendUnStableChatHangup(fromJid, toJid, chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    private void scheduleKeepLiveAlarm() {
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alm == null) {
            AppLogger.w("AKCoreService", "alar mgr is null");
            return;
        }
        Intent intent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
        // Request code 0 and this same intent must stay in step with onDestroy, or the cancel
        // there will not find this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 1000 * 60 * 5 = 300000 ms, so the broadcast fires every five minutes of elapsed
        // realtime.
        int interval = 1000 * 60 * 5;
        // Despite the name this is milliseconds: an absolute elapsed-realtime trigger one interval
        // from now.
        long elapsedSecs = SystemClock.elapsedRealtime() + interval;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedSecs, pi);
        }
        alm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedSecs, interval, pi);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.i("AKCoreService", "service start");
        BackgroundSwitchEvent event = new BackgroundSwitchEvent("start-check-login-in-on-start-service");
        EventBusUtils.sendEvent(event);
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;

    }


    /**
     * onDestroy方法
     */
    @Override
    @SuppressLint("CheckResult")
    public void onDestroy() {
        super.onDestroy();
        AppLogger.i("AKCoreService", "onDestroy");
        unregisterStatusReceiver();
        unregisterEventBus();
        ReOperationWorker task = activeTask.get();
        if (task != null) {
            task.destroy();
        }
        NoticeManager.getInstance().clearAllMessageNotify();
        unregisterReceiver(coreServiceReceiver);
        Intent intent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
        // AlarmManager matches a PendingIntent by request code and intent, not by flags, so this
        // cancels the alarm set with request code 0 in scheduleKeepLiveAlarm.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alm != null) {
            alm.cancel(pi);
        }
        if (autoRestart) {
            // On Android O and later a background app may not call startService, so the restart is
            // skipped while in background; the catch covers any other refusal.
            if (AKApplication.inBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppLogger.w("AKCoreService", "run bg do not start service");
            } else {
                Intent localIntent = new Intent(this, AKCoreService.class);
                localIntent.putExtra("launch-mode", "auto_login");
                try {
                    startService(localIntent);
                } catch (Exception ex) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                }
            }

        } else {

            AppLogger.i("AKCoreService", "clear name:" + clearName + ",clear pwd:" + clearPassword + ",needKillPro:" + killProcessOnExit + ",need clear data:" + started);
            //删除路径资料
            if (started) {
                String path = FileUtils.getUserRootPath();
                AppLogger.i("AKCoreService", "delete file path:" + path);
                FileUtils.deleteFile(path);

                // The database path is derived from the current username, so this must run before
                // clearName sets the username to null further down.
                File encryptedFile = ChatConfig.getEncryptedDatabasePath(this, AppConfigManager.getInstance().getUsername());
                FileUtils.deleteFile(encryptedFile);

                FileUtils.deleteFile(FileUtils.getDownloadPath(this));

                AppLogger.w("AKCoreService", "after delete folder,ret:" + FileUtils.checkPathValid(path));
                boolean encryETBoo = FileUtils.checkPathValid(encryptedFile.getAbsolutePath());

                AppLogger.w("AKCoreService", "after delete db-file:" + encryptedFile.getAbsolutePath() + ",ret:" + encryETBoo);
            }
            if (clearName) {
                AppConfigManager.getInstance().setUsername(null);
                AppConfigManager.getInstance().setCountryCode(null);
            }
            if (clearPassword) {
                AppConfigManager.getInstance().setPassword(null);
                // Clearing the password also cancels the connectivity job scheduler.
                AppUtils.cancelConnectivityJobScheduler();
            }
            AppConfigManager.getInstance().saveCollect_log(null);
            AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
            AppConfigManager.getInstance().saveLoginConfig();
            // The kill runs on an io thread with zero delay, after the login config is saved
            // above; the subscription result is ignored, hence the CheckResult suppression.
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> {
                if (killProcessOnExit) {// 是否需要杀掉进程
                    stopForeground(true);
                    BadgeManager.getSingleton().clearBadge(context);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }
    }

    public void sendAKBroadcast(String action) {
        Intent it = new Intent(action);
        this.context.sendBroadcast(it);
    }


    private void showToastById(int resId, int type) {
        showToast(getString(resId), type);
    }

    private void showToastText(String des) {
        showToast(des, Toast.LENGTH_SHORT);
    }

    /**
     * <p>显示消息 Toast 消息提示
     *
     * @param var      要显示的字符串信息
     * @param duration 显示的时间长度
     */
    public void showToast(String var, int duration) {
        // Toasts are dropped while the app is in the background.
        if (AKApplication.inBackground) {
            AppLogger.w("AKCoreService", "app run bg we do not toast:" + var);
            return;
        }
        Toast.makeText(context, var, duration).show();
    }

    /**
     * The runnable is silently dropped when handler is null.
     */
    public void asimCoreServicePostRunner(Runnable r, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(r, delayMillis);
        }
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
    }

    private boolean exiting = false;

    /**
     * <p>系统退出
     *
     * @param reason
     */
    private void exitWithReason(String reason, int resid, int pid) {
        // Only the first call acts; exiting is never reset, so later reasons are dropped for the
        // life of the service.
        if (exiting) {
            return;
        }
        exiting = true;
        if ("unknow".equals(reason)) {
            this.showToastById(AppResources.StringKeys.unknow_error_asim_will_exit, Toast.LENGTH_LONG);
        } else if ("conflict".equals(reason)) {
            this.showToastById(resid, Toast.LENGTH_LONG);
        }

        // The two-second delay gives the toast time to appear before the service stops and the
        // process is killed.
        Observable.timer(2000L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(new SafeObserver<Long>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long aLong) {
                AppLogger.w("AKCoreService", ",pid:" + pid + ",my pid:" + android.os.Process.myPid());
                AppContext.sendStopService(false, false, true);
                // A pid of -1 means kill this process; any other value kills that pid.
                if (pid == -1) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    android.os.Process.killProcess(pid);
                }
            }
        });
    }


    /**
     * Records the username and activity time before the network check, so both are set even when
     * login is not attempted.
     */
    private void checkLoginPrecondition(int loginMode) {
        currentUsername = AppConfigManager.getInstance().getUsername();
        lastActiveTime = System.currentTimeMillis();
        AppLogger.i("AKCoreService", "check-user name:" + currentUsername);
        if (!AppUtils.isNetWorkAvailableInPhysical()) {
            AppLogger.w("AKCoreService", "network is unavailable");
            // With no physical network the failed-login count grows, a failure result is posted
            // and the login flag is cleared; startLogin is not called.
            ConnectionManager.Companion.getInstance().increaseLoginFailedTimes();
            LoginResult netlr = new LoginResult(913, null);
            EventBusUtils.sendEvent(netlr);
            //无网络直接退出登录
            ConnectionManager.Companion.getInstance().setDoLogin(false);
        } else {
            startLogin(loginMode);
        }
    }

    private void checkServerAvailable() {
        // This only reports an unavailable server and clears the login flag; callers are not told
        // through a return value.
        if (!AppConfigManager.getInstance().getServer().isEffective()) {//获取服务器校验是否存在，如果不存在，则直接退出
            AppLogger.i("AKCoreService", "get serv fail ,can not find serv");
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            String str = this.getString(AppResources.StringKeys.discover_server_unavailable);
            LoginResult lr = new LoginResult(911, str);
            EventBusUtils.sendEvent(lr);
        }
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Jobs are queued in this order: rejoin groups, announce presence and mark online, unstable
     * push, then log collection when a job exists.
     */
    private void startOnlineTasks() {
        //启动网络常亮闹钟
        scheduleKeepLiveAlarm();
        //发送自动重新进入所有群组的任务
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());

        MessageManager.addHandlerIntoSender(() -> {
            AppLogger.i("AKCoreService", "send update.presence; recv offline msgs");
            EventBus.getDefault().post(new OptionalText("update.info"));
            AppConfigManager.getInstance().setOnline(true);
        });

        // 发送未稳定通道push消息
        MessageManager.addHandlerIntoSender(() -> {
            UnStableManager.getIntance().checkUnstablePush();
        });
        Job cJob = createCollectLogTask();
        if (cJob != null) {
            MessageManager.addHandlerIntoSender(cJob);
        }
        resendCollectLog();
    }

    /**
     * Only the "start_online" event type acts; all others are just logged.
     */
    public void onEventBackgroundThread(EventTypeHolder holder) {
        AppLogger.i("AKCoreService", "onEventBackgroundThread,recv one event:" + holder.getmEventType());
        if ("start_online".equals(holder.getmEventType())) {
            startOnlineTasks();
            //发送待发消息
            MessageReliabilityWorker.getInstance().sendOffLineMessage();
            SingletonText text = SingletonText.getInstance("start-on-line");
            EventBusUtils.sendEvent(text);
        }

    }


    public void onEventBackgroundThread(OptionalText val) {
        MessageManager.addHandlerIntoSender(new SendPresenceHandler(val.text));
    }


    /**
     * Text in message wins over messageResId; a resource id of zero or less is ignored.
     */
    public void onEventMainThread(ToastEvent event) {
        if (event.message != null) {
            this.showToastText(event.message);
            return;
        }
        if (event.messageResId > 0) {
            this.showToastText(getResources().getString(event.messageResId));
        }
    }

    public void onEventAsync(ChatMessageContext messageContext) {
        // The async pool reuses threads, so the name set here stays on the thread after this
        // event.
        Thread.currentThread().setName("send-report-message-event-" + Thread.currentThread());
        ChatMessage chatMessage = messageContext.message;
        Group sendGroup = messageContext.group;
        MessageManager.addHandlerIntoSender(new SendReportMessageHandler(messageContext.context, chatMessage, sendGroup));
    }

    private Job createSaveMessageHandler(String fromJid, String groupId, Message packet) {
        return new RecvGroupTextMsgHandler(packet, chatMessage -> {
            long saveId = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
            // Only a positive save id counts as stored; the id is kept on the message as a string.
            if (saveId > 0) {
                chatMessage.setId("" + saveId);
                //发送群消息通知
                NoticeManager.getInstance().dispatchGroupMsg(fromJid, groupId, false);
                // At most one at-notice is sent: for an attention message received from others, a
                // non-empty at-list, or a reply to this user.
                if ("attention".equals(chatMessage.getmAttention()) && "recv_message".equals(chatMessage.getDir())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(fromJid, groupId, chatMessage);
                } else if (chatMessage.getmBeAtJidsList() != null && chatMessage.getmBeAtJidsList().size() > 0) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(fromJid, groupId, chatMessage);
                } else if ("replyMe".equals(chatMessage.getReplyInfo())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(fromJid, groupId, chatMessage);
                }
                EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, true, false));
            } else {
                AppLogger.w("AKCoreService", "save message error,save id is :" + saveId);
            }
        });
    }


    /**
     * Every FlagEvent re-sends the three refresh broadcasts and calls registerListeners again.
     */
    public void onEventAsync(FlagEvent event) {
        this.sendAKBroadcast(Constants.REFRESH_GROUP_INFO);
        this.sendAKBroadcast(Constants.REFRESH_GROUP_LIST);
        this.sendAKBroadcast(Constants.REFRESH_NOTICE);
        this.registerListeners();
    }

    private void registerPresenceListener() {

        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension(CleanUnreadPresenceExtension.ELEMENT, CleanUnreadPresenceExtension.NAMESPACE);
                    ExtensionElement child1= stanza.getExtension(SessionDeleteElement.ELEMENT,SessionDeleteElement.NAMESPACE);
                    // Either a clean-unread or a session-delete extension sends the presence to
                    // the same listener.
                    if (child instanceof CleanUnreadPresenceExtension || child1 instanceof SessionDeleteElement) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(cleanUnreadPresenceListener, filter);
    }


    private void registerOnlinePresenceListener() {
        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension(SingleChatDeleteElement.ELEMENT, SingleChatDeleteElement.NAMESPACE);
                    if (child instanceof SingleChatDeleteElement) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(deleteChatMessageListener, filter);
    }

    private void registerSmackPresenceListeners() {


        StanzaFilter filter2 = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension(ClearAllMessagePresenceExtension.ELEMENT, ClearAllMessagePresenceExtension.NAMESPACE);
                    if (child instanceof ClearAllMessagePresenceExtension) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(deleteAllMessageListener, filter2);

        StanzaFilter filter3 = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    // The lookup uses a literal element and namespace; only an extension parsed as
                    // DeleteAllMessagePresence passes.
                    ExtensionElement child = stanza.getExtension("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun");
                    if (child instanceof DeleteAllMessagePresence) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(cleanAllMessageListener, filter3);

    }

    private void registerPresenceInfoListener() {

        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                // Any presence carrying this property passes, whatever its type.
                Object o = MessageManager.getStringProperty((Presence) stanza, "presence.privateprop.update.info");
                if (o != null) {
                    return true;
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(userPrivateInfoListener, filter);
    }

}
