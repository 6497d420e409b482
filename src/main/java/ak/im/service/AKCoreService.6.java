package ak.im.service;

import ak.application.AKApplication;
import ak.event.SingletonText;
import ak.event.ChatMessageFlags;
import ak.event.ToastEvent;
import ak.event.BurnMessageEvent;
import app.Constants;
import app.AppResources;
import app.im.module.ChatMessage;
import app.im.module.ReliabilityStanzaListener;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ChatHistoryManager;
import app.im.sdk.manager.UnstableChatManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.chat.utils.TimeUtils;
import app.chat.utils.EventBus;
import app.chat.utils.AttachmentDownloader;
import app.chat.utils.Logger;
import app.chat.utils.AkeyChatUtils;
import ak.handler.ReadReceiptsHandler;
import ak.handler.MessageReliabilityWorker;
import ak.handler.RawEncrMessageDecryptionHandler;
import ak.handler.ChatRemoteDestroyHandler;
import ak.handler.SendBulkRemoteDestroyHandler;
import ak.handler.RemoteDestroyHandler;
import ak.handler.SendRoomDestroyReceiptsHandler;
import ak.handler.ReOperationWorker;
import ak.handler.GroupMessageBurnReceiptsHandler;
import ak.handler.GroupMessageReadReceiptsHandler;
import ak.handler.GroupRemoteDestroyMessageHandler;
import ak.handler.SingleChatBurnReceiptsHandler;
import ak.handler.UnstableMessageReadReceiptsHandler;
import ak.handler.UploadGroupAvatarHandler;
import ak.handler.SendJidRemoteDestroyHandler;
import ak.handler.BulkDestroyReceiptHandler;
import ak.handler.SendCipherDestroyReceiptHandler;
import ak.handler.Job;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.UnfollowBotPresence;
import app.smack.UnfollowChannelPresence;
import app.smack.UpdateBotPresence;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;

import ak.aidl.ICoreService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 通讯服务，用来处理通讯数据
 */
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service
 {

    /**
     * Senders and this receiver must build the same string, so Constants.PID is appended here;
     * imRightAction has an underscore before the suffix, restartLoginAction does not.
     */
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.PID;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;
    private Context context;
    private boolean initialized = false;
    private ReliabilityStanzaListener connectionState = new ReliabilityStanzaListener();

    /**
     * Passes every stanza, including null, without looking at it.
     */
    StanzaFilter acceptAllFilter = (stanza) -> true;

    private boolean active = false;

    /**
     * Matches stanzas that carry an "x" element in the MUC user namespace, whatever the stanza
     * type.
     */
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");


    private StanzaListener channelUnfollowListener = new StanzaListener() {
        @Override
        public void processStanza(final Stanza packet) {
            // Smack's getExtension returns null when the stanza has no such element, and that null
            // is handed to the manager unchanged.
            UnfollowChannelPresence unfollowChannelPresence = (UnfollowChannelPresence) packet.getExtension(UnfollowChannelPresence.ELEMENT_NAME, UnfollowChannelPresence.NAMESPACE);
            ChannelManager.getSingleton().handleUnFollowPresence(unfollowChannelPresence);
        }
    };
    private StanzaListener botUnfollowListener = new StanzaListener() {
        @Override
        public void processStanza(final Stanza packet) {
            UnfollowBotPresence unfollowBotPresence = (UnfollowBotPresence) packet.getExtension(UnfollowBotPresence.ELEMENT_NAME, UnfollowBotPresence.NAMESPACE);
            BotManager.getSingleton().handleUnFollowPresence(unfollowBotPresence);
        }
    };
    private StanzaListener botUpdatePresenceListener = new StanzaListener() {
        @Override
        public void processStanza(final Stanza packet) {
            UpdateBotPresence updateBotPresence = (UpdateBotPresence) packet.getExtension(UpdateBotPresence.ELEMENT_NAME, UpdateBotPresence.NAMESPACE);
            BotManager.getSingleton().handleUpdatePresence(updateBotPresence);
        }
    };


    private StanzaListener channelFollowListener = new StanzaListener() {
        @Override
        public void processStanza(final Stanza packet) {
            ChannelSubscribeExtension e = (ChannelSubscribeExtension) packet.getExtension(ChannelSubscribeExtension.elementName, ChannelSubscribeExtension.namespace);
            ChannelManager.getSingleton().handleFollowPresence(e);
        }
    };
    private StanzaListener botFollowListener = new StanzaListener() {
        @Override
        public void processStanza(final Stanza packet) {
            BotSubscribeExtension e = (BotSubscribeExtension) packet.getExtension(BotSubscribeExtension.elementName, BotSubscribeExtension.namespace);
            BotManager.getSingleton().handleFollowPresence(e);
        }
    };


    private StanzaListener topMsgConfirmListener = new StanzaListener() {
        @Override
        public void processStanza(final Stanza packet) {
            GroupTopMessageConfirmPresenceExtension e = (GroupTopMessageConfirmPresenceExtension) packet.getExtension(GroupTopMessageConfirmPresenceExtension.elementName, GroupTopMessageConfirmPresenceExtension.namespace);
            ChatHistoryManager.getInstance().handleTopMsgConfirmPresence(e);
        }
    };


    long lastActiveTime;


    // Waits 30 seconds, then reports a timeout if the invite got no response.
    class InviteTimeoutChecker implements Runnable {


        private String callerId;
        private String peerJid;
        private String chatId;


        public InviteTimeoutChecker(final String callerId, final String peerJid, final String chatId) {
            super();
            this.callerId = callerId;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // 30 * 1000 = 30000 ms. If interrupted, the stack trace is printed and the check
                // below runs early instead of being skipped.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            // All four must hold: the chat between these two is still active, its id is still this
            // invite's id, nobody accepted, and the manager agrees the response is overdue. A
            // newer chat id makes an old checker do nothing.
            if (UnstableChatManager.getIntance().hasActiveUnstableChat(callerId, peerJid) &&
                    chatId.equals(UnstableChatManager.getIntance().getmActiveUnstableChatID()) &&
                    !UnstableChatManager.getIntance().isAccepted() &&
                    UnstableChatManager.getIntance().isInviteResponseOutTime(chatId)
                    ) {
                // The active id is cleared before the broadcast so a late accept for this chat no
                // longer matches.
                UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                Logger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }

        }

    }



    /**
     * This is the single dispatch point for service actions. Branches either finish their work
     * inline, return early, or leave a Job in job to be queued at the end.
     */
    private BroadcastReceiver coreServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger.w("AKCoreService", "intent is null");
                return;
            }
            Job job = null;
            String action = intent.getAction();
            // The thread name is logged because broadcast receivers normally run on the main
            // thread, and slow work here would block it.
            Logger.i("AKCoreService", "mAKCoreServiceReceiver rev action:" + action + ",main thread name:" + Thread.currentThread().getName());
            // 开始启动登录
            if (restartLoginAction.equals(action)) {
                startLogin(3);
            } else if (Constants.STOP_SERVICE.equals(action)) {
                // The stop options go into fields before stopSelf() so they are already set when
                // the service is torn down. Note the defaults here: killProcessOnExit becomes true
                // unless the sender says otherwise, although the field starts false.
                autoRestart = false;
                clearUsername = intent.getBooleanExtra("stop_service_need_clear_username", false);
                clearPassword = intent.getBooleanExtra("stop_service_need_clear_pwd", false);
                started = intent.getBooleanExtra("stop_service_need_clear_data", false);
                killProcessOnExit = intent.getBooleanExtra("need_kill_process", true);
                stopSelf();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {//网络变化
                EventBus.sendEvent(SingletonText.getInstance("cmr-action"));
                //需要判断是否要进行如果当前没有登录成功的话就是不进行其这个逻辑的处理
                if (!AKApplication.isAppHadLogin()) {
                    Logger.i("AKCoreService", "not init Complete-in-connectity-changed.");
                    sendAKBroadcast(imRightAction);
                    return;
                }
                // While a login is running it owns the connection, so reacting here would race it.
                if (ConnectionManager.Companion.getInstance().isDoLogin()) {
                    Logger.i("AKCoreService", "IS doing login");
                    return;
                }


                XMPPTCPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
                // This checks that a physical link exists. isEffective() then tells whether the
                // server is really reachable over it.
                if (AkeyChatUtils.isNetWorkAvailableInPhysical()) { //判断网络是否可以连接，而不是网络连接
                    boolean isEffective = ConnectionManager.Companion.getInstance().isEffective();
                    Logger.i("AKCoreService", "receive network connectivity changed, is effective:" + isEffective);
                    if (isEffective) { // 网络真正可用
                        // The full listener set is added once, tracked by active. Later calls only
                        // re-add the MUC invite listener on the current connection.
                        if (!active) {
                            addChatListeners();
                        } else {
                            addMucInviteListener(connection);
                        }
                    } else {
                        reconnectIfNeeded("network_accessibility_reconnect");
                    }
                } else {
                    Logger.d("AKCoreService", "network connection is lost,should not start reconnect");
                    // With no physical link, the account is only marked offline. Reconnecting is
                    // left to a later connectivity change.
                    AccountManager2.getInstance().setOnline(false);
                }
            } else if (Constants.ACTION_RECONNECT_STATE.equals(action)) {//重连状态变化
                // Read before the state is handled, because the disconnected branch below resets
                // doLogin.
                boolean ignorethisRcv = ConnectionManager.Companion.getInstance().isDoLogin();
                Logger.i("AKCoreService", "ignorethisRcv:" + ignorethisRcv);
                String reState = intent.getStringExtra("reconnect_state");
                Logger.i("AKCoreService", "receive reconnection action,status:" + reState);
                if ("xmpp.disconnected".equals(reState)) {
                    // Queued reliability work pauses until the connection is back.
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    if (ignorethisRcv) {
                        Logger.i("AKCoreService", "ignore this Rcv :" + ignorethisRcv + "when I logon,Xmpp disconnected, need cancel the login task end re-login");
                        // A disconnect in the middle of login abandons that attempt. The server is
                        // marked not effective and doLogin is cleared, then restartLoginAction is
                        // posted 3000 ms later, which comes back here and calls startLogin(3). The
                        // return skips the job queueing.
                        AccountManager2.getInstance().getServer().setEffective(false);

                        ConnectionManager.Companion.getInstance().setDoLogin(false);
                        asimCoreServicePostRunner(() -> sendAKBroadcast(restartLoginAction), 3000L);

                        return;
                    }
                } else if ("xmpp.connected".equals(reState)) {
                    if (!active) {
                        addChatListeners();
                    } else {
                        addMucInviteListener(ConnectionManager.Companion.getInstance().getConnection());
                    }

                    // Releases the CPU hold taken in the connecting branch below, so every
                    // cpuLock() is paired with this on success.
                    ConnectionManager.Companion.getInstance().cpuUnlock();
                    Logger.i("UserManager", "CONNECTED 2");
                    // The collect-log task becomes this broadcast's job and is queued at the end,
                    // while resendCollectLog() runs right away.
                    job = createCollectLogTask();
                    resendCollectLog();
                } else if ("xmpp.connecting".equals(reState)) {
                    Logger.i("AKCoreService", "rcv connecting");
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    // The CPU stays held while reconnecting, until the connected state arrives.
                    ConnectionManager.Companion.getInstance().cpuLock();
                    AccountManager2.getInstance().setOnline(false);
                    Logger.i("AKCoreService", "start ConnThread; reconn");
                    reconnectIfNeeded("xmpp_reconnect");
                }
            } else if (Constants.AUKEY_STATUS_UPDATE.equals(action) || ABKeySettingActivity.UPDATE_BINDED_ACTION.equals(action)) {
                // Batch decryption needs both an attached binding key and a known local user. If
                // either is missing, nothing is scheduled.
                if (AKeyManager.getInstance().getAttachedBindingAKey() != null && UserManager.getInstance().getUserMe() != null) {
                    Logger.i("AKCoreService", "now binding akey attached, start batch decryption task.");
                    ChatHistoryManager.addHandlerIntoRecver(new RawEncrMessageDecryptionHandler(context));
                }
            } else if (Constants.RECEIPTS_READ.equals(action)) {
                // With the privacy switch off no read receipt is sent at all, and the return also
                // skips the job queue.
                if (!AccountManager2.getInstance().getPrivacyRecvAndReadSwitch()) {
                    Logger.w("AKCoreService", "switch is off,do not send read receipts");
                    return;
                }
                String peer = intent.getStringExtra("immessage.receipts.key.peer");
                String type = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> packetList = intent.getStringArrayListExtra("immessage.receipts.key.messages");
                // Single, channel and bot chats share one receipt handler. An unknown type leaves
                // job null, so nothing is sent.
                if ("single".equals(type) || "channel".equals(type) || "bot".equals(type)) {
                    job = new ReadReceiptsHandler(peer, packetList);
                } else if ("unstable".equals(type)) {
                    job = new UnstableMessageReadReceiptsHandler(peer, packetList);
                } else if ("group".equals(type)) {
                    Logger.d("AKCoreService", "recv group chat read receipt action.");
                    job = new GroupMessageReadReceiptsHandler(packetList, peer);
                } else {
                    Logger.w("AKCoreService", "unknown message type want to send read receipt.");
                }

            } else if (Constants.REMOTE_DESTROY.equals(action)) {
                ChatMessage message = intent.getParcelableExtra("immessage.remotedestroy.key.message");
                String msgType = message.getChatType();
                // Group messages use their own handler. Any other chat type yields no job.
                if ("single".equals(msgType) || "unstable".equals(msgType) || "channel".equals(msgType) || "bot".equals(msgType)) {
                    Logger.i("AKCoreService", "send remote destroy:" + msgType);
                    job = new ChatRemoteDestroyHandler(message);
                } else if (message.getChatType().equals("group")) {
                    job = new GroupRemoteDestroyMessageHandler(message);
                }
            } else if (Constants.BUCK_REMOTE_DESTROY.equals(action)) {
                String session = intent.getStringExtra("name");
                String type = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> removeIds = intent.getStringArrayListExtra("destroy_msgs_id_list_key");
                // The type, session and id list are passed through unchecked. Any of them may be
                // null if the sender left it out.
                job = new SendBulkRemoteDestroyHandler(type, session, removeIds);
            } else if (Constants.RECEIPTS_DESTROYED.equals(action)) {
                // Same rule as read receipts: with the switch off, no burn receipt is sent.
                if (!AccountManager2.getInstance().getPrivacyDestroySwitch()) {
                    Logger.w("AKCoreService", "switch is off,do not send burn receipts");
                    return;
                }
                ChatMessage message = intent.getParcelableExtra("immessage.receipts.key.message");
                String chatType = message.getChatType();
                if ("single".equals(chatType) || "unstable".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType)
                        ) {
                    job = new SingleChatBurnReceiptsHandler(message);
                } else if ("group".equals(message.getChatType())) {
                    Logger.w("AKCoreService", "group chat messge burn,msg id:" + message.toString());
                    job = new GroupMessageBurnReceiptsHandler(message);
                }
            } else if (Constants.IMMESSAGE_SEND_FILE.equals(action)) {
                ChatMessage m = intent.getParcelableExtra("immessage.sendfile.key.message");
                XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
                // Without an authenticated connection the message is marked "error" and the UI is
                // told. It is still prepared below and may still be queued.
                if (connection == null || !connection.isAuthenticated()) {
                    m.setStatus("error");
                    de.greenrobot.event.EventBus.getDefault().post(new ChatMessageFlags(m, false, false));
                }


                Logger.d("AKCoreService", "send file action in single chat");
                    // A file sent during an active unstable chat counts as activity, so its
                    // last-active time is refreshed.
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() != null) {
                        UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                    }

                    job = ChatHistoryManager.getInstance().handleFileMsgBeforeSend(m);
            } else if (Constants.IMMESSAGE_SEND_MESSAGE.equals(action)) {
                ChatMessage message = intent.getParcelableExtra("immessage.sendmessage.key.message");
                job = ChatHistoryManager.getInstance().handleTxtMsgBeforeSend(message, false);
            } else if (Constants.GROUP_UPDATE.equals(action)) {
                String groupName = intent.getStringExtra("immessage.group.key.group.name");
                String avatarName = intent.getStringExtra("immessage.group.key.group.info");
                job = new UploadGroupAvatarHandler(groupName, avatarName);
            } else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                // A null root means external storage went to mass-storage mode and is out of reach
                // for the app, so the user is warned.
                if (AttachmentDownloader.getSDCardRootDirectory() == null) {
                    Logger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + TimeUtils.getCurDateStr() + ",which effect our APP");
                    de.greenrobot.event.EventBus.getDefault().post(new ToastEvent(getString(AppResources.StringKeys.sdcard_swtich_to_mass_storage)));
                } else {
                    Logger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + TimeUtils.getCurDateStr() + ",which don't effect our APP");
                }
            } else if (Constants.SHOW_TOAST_ACTION.equals(action)) {
                // -1 marks "no resource id". A resource id takes priority and returns early; only
                // without one is the plain string extra shown.
                int tiptext = intent.getIntExtra("toast_content_key", -1);
                if (-1 != tiptext) {
                    showToastById(tiptext, Toast.LENGTH_SHORT);
                    return;
                }
                String ip = intent.getStringExtra("toast_content_string_key");
                if (ip != null) {
                    showToast(ip, Toast.LENGTH_SHORT);
                }
            } else if (Constants.DELETE_SESSION_HOME_ACTION.equals(action)) {
                String with = intent.getStringExtra("delete_session_key");
                //del remote msg and hide local msg
                if (with != null) {
                    // Remote destruction is queued before local hiding. Only messages this side
                    // sent with burn_after_read are hidden and announced; received ones stay.
                    ChatHistoryManager.addHandlerIntoSender(new RemoteDestroyHandler(with));
                    //notify ui refresh
                    List<ChatMessage> msgs = ChatHistoryManager.getInstance().getSessionMessages(with);
                    // No local messages means there is nothing to refresh.
                    if (msgs == null || msgs.isEmpty()) return;
                    for (ChatMessage msg : msgs) {
                        if (msg == null) continue;
                        if (msg.getDir().equals("send_message") && msg.getDestroy().equals("burn_after_read")) {
                            ChatHistoryManager.getInstance().hideMessageByUniqueId(msg.getUniqueId());
                            de.greenrobot.event.EventBus.getDefault().post(new BurnMessageEvent(msg));
                        }
                    }
                } else {
                    Logger.d("AKCoreService", "with or type is null,with:" + with);
                }
            } else if (Constants.DELETE_CONTACT_MSG_ACTION.equals(action)) {
                String userJid = intent.getStringExtra("delete_contact_msg_key");
                if (userJid != null) {
                    ChatHistoryManager.addHandlerIntoSender(new SendJidRemoteDestroyHandler(userJid));
                } else {
                    Logger.w("AKCoreService", "userJid is null,user jid");
                }
                // Returns right away. The handler was already queued directly, and job is null on
                // this path.
                return;
            } else if (Constants.SESSION_DELETE_RECEIPT_ACTION.equals(action)) {
                Logger.d("AKCoreService", "send bulk remote destroy receipt.");
                // Session receipts default to status 1 and version 0, and pass "" for the fifth
                // argument.
                ChatHistoryManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("session_delete_receipt_action_key"), "bulk_destroy_type_session", intent.getIntExtra("delete_receipt_statue", 1), intent.getIntExtra("remote_destroy_version", 0), "", intent.getStringExtra("FIRST_IN_LIST"), intent.getStringExtra("packetID")));
            } else if (Constants.JID_DELETE_RECEIPT_ACTION.equals(action)) {
                Logger.i("AKCoreService", "send jid bulk remote destroy receipt.");
                // Jid receipts fix the status at 0 and default the version to 1, passing "" for
                // the last two arguments.
                ChatHistoryManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("jid_delete_receipt_action_key"), "bulk_destroy_type_jid", 0, intent.getIntExtra("remote_destroy_version", 1), intent.getStringExtra("jid_delete_receipt_fromhd"), "", ""));
            } else if (Constants.ROOM_DESTROY_RECEIPT_ACTION.equals(action)) {
                Logger.i("AKCoreService", "send room remote destroy receipt.");
                ChatHistoryManager.addHandlerIntoSender(new SendRoomDestroyReceiptsHandler(intent.getStringExtra("mucroom"), intent.getStringExtra("src"), intent.getStringExtra("id")));
            } else if (Constants.STOP_ASIM_APP_ACTION.equals(action)) {
                Logger.d("AKCoreService", "recv stop app action.");
                int i = intent.getIntExtra("toast_content_key", -1);
                int pid = intent.getIntExtra("asim_app_pid_key", -1);
                // A missing toast id (-1) becomes reason "unknown"; any id means a "conflict" exit
                // with that id. The pid is passed on even when it is -1.
                if (-1 == i) {
                    exitWithReason("unknown", -1, pid);
                } else {
                    exitWithReason("conflict", i, pid);
                }
            } else if (Constants.DELETE_ALL_CIPHER_MSG_ACTION.equals(action)) {
                ChatHistoryManager.addHandlerIntoSender(new SendCipherDestroyReceiptHandler(intent.getStringExtra("delete_all_cipher_msg_action")));
            }


            //执行相应的action
            if (job != null) {
                // This is the only place job is queued. Branches that return early or enqueue
                // directly never reach it with a job.
                ChatHistoryManager.addHandlerIntoSender(job);
            }

        }
    };

    AtomicReference<ReOperationWorker> activeTask = new AtomicReference<>();

    /**
     * Calls from other processes arrive on binder thread-pool threads, not the main thread. Each
     * method only delegates to the service.
     */
    private ICoreService.CoreServiceStub unstableChatCallback = new ICoreService.CoreServiceStub() {

        //偷窥通话
        @Override
        public void make_unstablechat_call(String fromJid, String toJid, String chatId) {
            makeUnStableChatCall(fromJid, toJid, chatId);
        }

        //挂断通话
        @Override
        public void unstablechat_hangup(String fromJid, String toJid, String chatId) {
            sendUnStableChatHangup(fromJid, toJid, chatId);
        }

        //对方忙
        @Override
        public void unstablechat_busy(String fromJid, String toJid, String chatId) {
            sendUnStableChatBusy(fromJid, toJid, chatId);
        }

        //发送心跳
        @Override
        public void unstablechat_heart(String fromJid, String toJid, String chatId) {
            unstablechat_heart_(fromJid, toJid, chatId);
        }

        //立即销毁
        @Override
        public void unstablechat_destroy(String fromJid, String toJid, String chatId) throws RemoteException {
            unstablechat_destroy_(fromJid, toJid, chatId);
        }

        //接受偷窥
        @Override
        public void unstablechat_accept(String fromJid, String toJid, String chatId) {
            sendUnStableChatAccept(fromJid, toJid, chatId);
        }

        @Override
        public void unstablechat_config(String fromJid, String toJid, String chatId) {
            sendUnStableChatConfig(fromJid, toJid, chatId);
        }

    };
    private UnStableChatStatusReceiver unStableChatStatusReceiver = null;
    // Accepts only messages of type normal or without a type.
    StanzaFilter normalMessageFilter = (packet) -> {
        if (packet == null) {
            return false;
        }
        if (!(packet instanceof Message)) {
            return false;
        }
        Message.Type type = ((Message) packet).getType();
        // A message with no type counts as normal; XMPP treats an absent type that way.
        if (type != null && type != Message.Type.normal) {
            return false;
        }
        return true;
    };

    static int requestCode = 775;


    // Waits 30 seconds, then hangs up if the call was not accepted.
    class AcceptTimeoutChecker implements Runnable {

        private String fromJid;
        private String toJid;
        private String chatId;

        private AcceptTimeoutChecker(final String fromJid, final String toJid, final String chatId) {
            super();
            this.fromJid = fromJid;
            this.toJid = toJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // 30 * 1000 = 30000 ms. An interrupt cuts the wait short, and the check still
                // runs.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }

            if (chatId.equalsIgnoreCase(UnstableChatManager.getIntance().getmActiveUnstableChatID()) &&
                    UnstableChatManager.getIntance().hasActiveUnstableChat(fromJid, toJid) &&
                    !UnstableChatManager.getIntance().isAccepted()
                    ) {
                // Clearing the active id first makes the hangup below final for this chat; a later
                // accept no longer matches it.
                UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", toJid, chatId);
                sendUnStableChatHangup(fromJid, toJid, chatId);
            } else {
                Logger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }


    private boolean autoRestart = true;
    private boolean clearUsername = false;
    private boolean clearPassword = false;
    private boolean started = false;
    private boolean killProcessOnExit = false;
    private boolean exiting = false;


}
