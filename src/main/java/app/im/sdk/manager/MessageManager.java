package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.handler.MessageReliabilityWorker;
import ak.handler.ReOperationWorker;
import app.im.module.CacheEntry;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.IdEntry;
import app.im.module.InfoEntry;
import app.im.module.Topic;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import ak.event.TextHolder;
import ak.handler.Job;
import app.im.module.Attachment;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.FileUtils;
import android.database.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import java.io.File;
import java.util.ArrayList;
import ak.event.ChatMessageFlags;
import app.AppContext;
import app.R;
import app.im.module.AKStrException;
import app.im.module.Group;
import app.im.module.SessionInfo;
import app.chat.utils.TimeUtils;
import app.smack.ClearAllMessageIQ;
import app.smack.GroupAttentionMessageGetIQ;
import app.smack.GroupTopMessageConfirmIQ;
import app.smack.SessionGroupTopMessageIQ;
import android.content.res.Resources;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import ak.event.ChatMessageEvent;
import ak.event.IntentWrapper;
import ak.event.TextBox;
import app.Constants;
import app.im.module.QueryModel;
import app.smack.MucMessageStatusIQ;
import android.content.Intent;
import com.google.protobuf.InvalidProtocolBufferException;
import org.jivesoftware.smack.StanzaCollector;
import org.pjsip.pjsua2.app.CallLog;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.im.module.User;
import app.chat.utils.ImageUtils;
import java.io.IOException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import app.im.module.ChatMsgPage;
import app.im.module.IQException;
import app.smack.CapacityManageIQ;
import app.smack.DeleteSingleChatMessageIQ;
import app.smack.MessageManagementIQ;
import com.alibaba.fastjson.JSONException;
import org.jivesoftware.smack.filter.StanzaFilter;
import ak.event.ToastEvent;
import app.im.module.ChatMessageBuilder;
import app.im.module.Directory;
import app.im.module.ImageThumbInfo;
import app.im.module.ThirdAppInfo;
import app.chat.utils.EventBusUtils;
import ak.rx.SafeObserver;
import app.smack.MiyunDirectoryCreateIq;
import app.smack.MiyunDirectoryDeleteIq;
import app.smack.MiyunDirectoryModifyIq;
import app.smack.MiyunDirectoryQueryIq;
import app.smack.MiyunMessageDirectoryQueryIq;
import app.smack.MiyunMessageSetIq;
import android.net.Uri;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import org.jivesoftware.smack.SmackException;
import ak.event.ChatMessageRef;
import app.im.module.IMMessage;
import app.im.module.MessageBase;
import app.im.module.TransmissionBean;
import com.alibaba.fastjson.JSONObject;
import ak.event.TextPayload;
import ak.network.AppInfoApi;
import ak.network.ContentParseApi;
import app.chat.utils.HttpsUtils;
import app.im.module.AudioMessage;
import app.im.module.CardMessage;
import app.im.module.ChatCustomMessage;
import app.im.module.FileMessage;
import app.im.module.AttachFileMessage;
import app.im.module.ImageMessage;
import app.im.module.MessageEnvelope;
import app.im.module.PureLinkInfo;
import app.im.module.ServerConfig;
import app.im.ui.view.AKLinkTextView;
import io.reactivex.disposables.Disposable;
import java.util.Comparator;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import ak.application.AKApplication;
import app.util.Md5Util;
import ak.event.AttentionEvent;
import ak.event.ChatMessageState;
import ak.event.CodedResult;
import ak.event.NameDurationEvent;
import ak.event.SessionChangedEvent;
import ak.handler.RecvReceiptsHandler;
import ak.handler.RecvTextMessageHandler;
import ak.handler.SendFileMsgHandler;
import ak.handler.SendGroupFileMsgHandler;
import ak.handler.SendGroupTextHandler;
import ak.handler.SendTextMessageHandler;
import ak.handler.SentResultListener;
import ak.handler.UploadProgressReporter;
import app.smack.AttentionPresenceExtension;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.XiaomiPushIq;
import android.content.Context;
import com.xiaomi.mipush.sdk.MiPushClient;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import ak.event.ChatMessageList;
import app.smack.SessionMessageStatusGetIq;
import android.util.Xml;
import java.io.StringReader;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import app.smack.SessionMessageGetIq;
import app.im.module.AKey;
import org.jxmpp.jid.Jid;

/**
 * @brief 消息处理类
 */
public class MessageManager {

    private static final String TAG = "MessageManager";

    /**
     * 会话消息拉取任务，优先级依次递减
     */
    public static class SessionFetchTask {
        /**
         * States a fetch task moves through, from queued to fetching to done.
         */
        public static String STATE_PREPARED = "prepared";
        public static String STATE_FETCHING = "fetching";
        public static String STATE_FINISHED = "finished";
        /**
         * The shared priority counter starts at 100 and only goes down, once per reducePriority
         * call.
         */
        private static int initialPriority = 100;
        private static volatile int currentPriority = SessionFetchTask.initialPriority;
        public String state;
        public int priority;
        public int count;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long time = 0L;

        /**
         * Class lock so concurrent decrements are not lost.
         */
        public static synchronized void reducePriority() {
            currentPriority--;
        }

        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, so the singleton is created lazily
     * and only once.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }

    public static MessageManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance subscribes to EventBus as soon as it is created; destroy unregisters it.
     */
    private MessageManager() {
        // 注册事件处理对象
        EventBus.getDefault().register(this);
        // 更新初始化状态
        initialized = false;

        dbWorker = new ReOperationWorker();
        dbWorker.initilize("MessageManager dbWork");
    }

    /**
     * 注销管理线程和其他资源
     */
    public void destroy() {
        if (dbWorker != null) {
            AppLogger.d(TAG, "dbWork destroy");
            dbWorker.destroy();
            dbWorker = null;
        }

        if (sendWorker != null) {
            AppLogger.w(TAG, "destroy xmpp-sender");
            sendWorker.destroy();
            sendWorker = null;
        }

        if(receiveWorker != null) {
            AppLogger.w(TAG, "destroy xmpp-recver");
            receiveWorker.destroy();
            receiveWorker = null;
        }

        // The database handle is closed and dropped, so isInit reports false afterwards.
        if (database != null) {
            database.closeDatabase(null);
            database = null;
        }

        EventBus.getDefault().unregister(this);
        initialized = false;
    }

    /**
     * 线程初始化
     */
    public static void initWorker() {
        // Each worker is created only if absent, so repeated calls do not start more threads.
        if (sendWorker == null) {
            sendWorker = new ReOperationWorker();
            sendWorker.initilize("XMPP-SENDER");
        }

        if(receiveWorker == null) {
            receiveWorker = new ReOperationWorker();
            receiveWorker.initilize("XMPP-RECVER");
        }

        if(reliabilityManager == null) {
            reliabilityManager = MessageReliabilityWorker.getInstance();
            reliabilityManager.initialize("message reliability");
        }
    }

    /**
     * 添加数据库句柄
     *
     * @param dbHelper
     */
    public void init(DataBaseHelper dbHelper) {
        database = dbHelper;
        // Marked initialized before the friends check, so an early return still counts as
        // initialized.
        initialized = true;
        if (UserManager.getInstance().getmFriendsMap() == null) {
            AppLogger.w(TAG, "do not initialize worker");
            return;
        }

        //初始化消息处理
        if (dbWorker == null) {
            dbWorker = new ReOperationWorker();
            dbWorker.initilize("MessageManager dbWork");
        }

        // Topics are loaded only on the first init call that gets this far on this instance.
        if(!topicsLoaded) {
            loadTopics();
            topicsLoaded = true;
        }
    }

    public void initTempSessionData() {
        //初始化所有会话信息
        AppLogger.i(TAG, "start init chat session data");
        chatSessions = getRecentContactsWithLastMsg();
        AppLogger.i(TAG, "end init chat session data,is null:" + (chatSessions == null));
    }

    /**
     * 判断是否已经初始化
     *
     * @return
     */
    public boolean isInit() {
        boolean res = initialized;
        // Initialized also requires a database handle.
        return database == null ? false : res;
    }

    private boolean initialized;
    private boolean topicsLoaded = false;

    // 数据库
    private DataBaseHelper database = null;
    // 队列
    private static ReOperationWorker sendWorker = null;//发消息队列
    private static ReOperationWorker receiveWorker = null;//收消息队列
    private ReOperationWorker dbWorker = null;
    private List<ChatHisBean> chatSessions = null;
    private static MessageReliabilityWorker reliabilityManager;

    private static LongSparseArray<JSONArray> jsonArrays;
    private static PriorityBlockingQueue<SessionFetchTask> fetchTaskQueue;
    private static io.reactivex.disposables.Disposable fetchDisposable;

    private volatile static Map<String, ChatMessage> messageCache;

    private HashMap<Long, IdEntry> idEntries;
    private HashMap<String, List<String>> stringListMap;
    private HashMap<String, InfoEntry> infoEntries;
    private Map<String, String> stringMap;
    private ConcurrentHashMap<String, CacheEntry> cacheEntries;
    private ConcurrentMap<String, Topic> topics;

    private List<ChatMessage> pendingMessages;

    private static Map<String, String> collectMsgs;

    /**
     * 将所有存在的 with 查询出来
     *
     * @return
     */
    private List<String> getDistinctWithList() {
        // Maps each row to its with column.
        DataBaseHelper.RowMapper<String> mRowMapper = (cursor, rowNum) -> {
            return cursor.getString(cursor.getColumnIndex("with"));
        };

        String sql = "SELECT DISTINCT with FROM im_msg_his;";

        return queryForList(mRowMapper, sql, null);
    }

    /**
     * 将消息对象转换成 ContentValues
     *
     * @param message 消息
     * @return ContentValues
     * @see ContentValues
     */
    private ContentValues toContentValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("unique_id", message.getUniqueId());
        values.put("status", message.getStatus());
        values.put("readStatus", message.getReadStatus());

        String type = message.getType();
        // Call entries store the dumped call log as their content instead of the message text.
        if ("sip_call".equals(type) || "voip_call".equals(type)) {
            values.put("content", message.getCallLog().dumps());
        }
        //文章类存储数据兼容
        else if ("articles".equals(type)) {
            // Articles store title and abstract in content and the raw content in attachment, so
            // the list can show a summary without parsing.
            values.put("content", message.articleTitleAndAbstract());
            values.put("attachment", message.getContent());

        } else {
            values.put("content", message.getContent());
        }


        values.put("with", message.getWith());
        values.put("src", message.getFrom());
        values.put("src_hd", message.getFromHD());
        values.put("type", message.getType());
        values.put("dir", message.getDir());
        values.put("chatType", message.getChatType());
        values.put("security", message.getSecurityOptions());
        values.put("destroy", message.getDestroy());
        values.put("attention_msg", message.getmAttention());

        // Runs after the article branch, so a non-null attachment replaces the raw article content
        // written there.
        if (message.getAttachment() != null) {
            values.put("attachment", message.getAttachment().dumps(true));
        }

        //存储reply信息
        values.put("replyInfo", message.getReplyInfo());
        if(message.getmBeAtJidsList() != null) {
            values.put("at_msg", message.getmBeAtJidsList().toString());
        }

        values.put("timestamp", message.getTimestamp());
        values.put("enc_ver",message.getEncryptVer());
        Akeychat.E2EMessageHead head = message.getE2EHead();
        //消息媒体类型判断
        boolean isMediaType = "image".equals(type) | "video".equals(type) |
                "audio".equals(type);
        //文件判断
        boolean isFileType = "file".equals(type) | isMediaType;
        //只有文件或媒体类型才存储E2E头
        if (head != null && isFileType) {
            values.put("e2e_head", (head).toByteArray());
        }
        values.put("seq_no",message.getmSeqNO());

        return values;
    }

    /**
     * 将聊天消息插入数据库
     *
     * @param msg 消息
     * @return 行号
     */
    public long saveIMMessage(ChatMessage msg) {
        // A failure in the unread count update is only printed, so the message row is still
        // inserted.
        try {
            SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveIMMessageWithoutSession(msg);
    }

    public long saveIMMessageWithoutSession(ChatMessage msg) {
        // Returns whatever insert returns for im_msg_his.
        return insert("im_msg_his", toContentValues(msg));
    }

    /**
     * 更新ChatMessage数据库
     *
     * @param msg
     */
    public void updateIMMessage(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("unique_id", msg.getUniqueId());
        values.put("status", msg.getStatus());
        values.put("content", msg.getContent());
        values.put("with", msg.getWith());
        values.put("src", msg.getFrom());
        values.put("type", msg.getType());
        values.put("dir", msg.getDir());
        values.put("chatType", msg.getChatType());
        values.put("security", msg.getSecurityOptions());
        values.put("destroy", msg.getDestroy());
        values.put("attention_msg", msg.getmAttention());

        if (msg.getAttachment() != null) {
            values.put("attachment", msg.getAttachment().dumps(true));
        }

        values.put("timestamp", msg.getTimestamp());
        values.put("enc_ver", msg.getEncryptVer());

        // Unlike toContentValues, the E2E head is written here for every type, and readStatus is
        // never written.
        Akeychat.E2EMessageHead head = msg.getE2EHead();
        if (head != null) {
            values.put("e2e_head", (head).toByteArray());
        }

        // Matches by the local row id, not by unique_id.
        updateById("im_msg_his", msg.getId(), values);
    }

    /**
     * 更新数据库，在子线程中运行
     *
     * @param msg 消息
     */
    @SuppressLint("CheckResult")
    public void updateIMMessageAsync(final ChatMessage msg) {
        //在子线程执行任务
        final ChatMessage tmpMsg = msg;

        // A zero delay timer on the io scheduler just moves the update off the caller's thread;
        // the subscription is not kept, so it cannot be cancelled.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(aLong -> {
                    updateIMMessage(tmpMsg);
                });
    }

    /**
     * Decides whether a single chat message may move from its stored read status to the target
     * one. A missing row allows the update.
     */
    protected boolean canUpdateReadStatus(String uniqueId, String readstatus) {
        ChatMessage cur = getOneMessageByUniqueId(uniqueId + "");
        if (cur == null) {
            AppLogger.d(TAG, "before check msg read status,msg is null.");
            return true;
        }
        AppLogger.d(TAG, "before check msg read status,target:" + readstatus + ",src:" + cur.getReadStatus());
        //如果是阅后即焚消息，不可以更新到远端已读
        if ("burn_after_read".equals(cur.getDestroy()) && "peer_read".equals(readstatus)) {
            AppLogger.w(TAG, "forbidden should-burn message's status changed as peer read.");
            return false;
        }
        // After the burn rule, a read target is accepted at once from unread.
        if ("read".equals(readstatus) && "unread".equals(cur.getReadStatus())) {
            return true;
        }
        if ("peer_received".equals(cur.getReadStatus())) {
            return !"read".equals(readstatus);
        }
        // From peer_read, going back to peer_received is refused.
        if ("peer_read".equals(cur.getReadStatus())) {
            return ("read".equals(readstatus)
                    || "peer_received".equals(readstatus))
                    ? false : true;
        }
        // From peer_destroyed, peer_received and peer_read are refused.
        if ("peer_destroyed".equals(cur.getReadStatus())) {
            boolean b = !("read".equals(readstatus)
                    || "peer_received".equals(readstatus)
                    || "peer_read".equals(readstatus));
            return b;
        }

        //针对远端销毁状态的消息
        if("remote_destory_status".equals(cur.getReadStatus())) {
            //不可用的阅读状态
            if ("read".equals(readstatus) || "peer_received".equals(readstatus)
                    || "peer_read".equals(readstatus) || "peer_destroyed".equals(readstatus)) {
                return false;
            }
            return true;
        }

        // From someone_read, peer_received and peer_read are refused. Any status not listed here
        // allows every target.
        if ("someone_read".equals(cur.getReadStatus())) {
            boolean b = !("read".equals(readstatus)
                    || "peer_received".equals(readstatus)
                    || "peer_read".equals(readstatus));
            return b;
        }

        return true;
    }

    /**
     * 检查群消息的阅读状态是否可以更新
     *
     * @param message
     * @param targetReadStatus
     * @return
     */
    public boolean checkIsUpdateMsgReadStatus4Group(ChatMessage message, String targetReadStatus) {
        // Unlike the single chat check, a missing message refuses the update, and so does a hidden
        // one.
        if (message == null) {
            AppLogger.d(TAG, "before check msg read status,msg is null.");
            return false;
        }
        if ("hide".equals(message.getStatus())) {
            return false;
        }
        AppLogger.d(TAG, "before check msg read status,target:" + targetReadStatus + ",src:" + message.getReadStatus());
        //阅读回执到达时，如果是阅后即焚消息则不更新阅读状态，如果不是阅后即焚则更新阅读状态
        if ("someone_read".equals(targetReadStatus) && "burn_after_read".equals(message.getDestroy())) {
            AppLogger.w(TAG, "someone read receipt to a burn after message");
            return false;
        } else if (message.getReadStatus().equals("all_remote_destroyed")) {
            //如果当前状态是全部远端销毁则不允许更改
            return false;       //所有状态都不允许更新
        } else if (message.getReadStatus().equals("someone_remote_destroyed")) {
            // From someone_remote_destroyed only all_remote_destroyed is accepted; that target
            // falls through to the final true.
            if (!"all_remote_destroyed".equals(targetReadStatus)) {
                return false;      //只允许更新为全部远端销毁
            }
        } else if (message.getReadStatus().equals("all_destroyed")) {
            //如果当前状态是所有人销毁，只允许更新为全部远端销毁或部分销毁
            if ("all_remote_destroyed".equals(targetReadStatus)
                    || "someone_destroyed".equals(targetReadStatus)) {     //部分状态可以更新
                return true;
            } else {
                return false;         //其他状态都不允许更新
            }
        } else if (message.getReadStatus().equals("someone_destroyed")) {
            //如果当前状态是部分销毁，只允许更新为销毁类状态
            if ("all_remote_destroyed".equals(targetReadStatus)
                    || "someone_destroyed".equals(targetReadStatus)
                    || "all_destroyed".equals(targetReadStatus)) {     //部分状态可以更新
                return true;
            } else {
                return false;         //其他状态都不允许更新
            }
        }

        return true;
    }

    /**
     *  根据阅读状态检查发送状态
     * @param message
     * @param targetReadStatus
     * @return
     */
    public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage message, String targetReadStatus){
        //远端销毁的阅读状态
        if ("someone_remote_destroyed".equals(targetReadStatus)
                || "all_remote_destroyed".equals(targetReadStatus)) {
            //发送状态不是销毁状态时需要更新
            return !"on_destroy".equals(message.getStatus());
        }
        return false;
    }

    /**
     * 检测发送状态是否可以更新，里面有优先级状态
     * @param message
     * @param targetSendStatus
     * @return
     */
    public boolean checkIsUpdateMsgSendStatus(ChatMessage message, String targetSendStatus) {
        // Holds the read status, which decides whether a message may be marked as failed.
        String localSendStatus = message.getReadStatus();
        //如果目标发送状态是成功状态
        if ("success".equals(targetSendStatus)) {
            //如果当前发送状态是成功或隐藏的状态，则不修改
            if ("success".equals(message.getStatus())
                    || "hide".equals(message.getStatus())) {
                return false;
            }
        } else if ("error".equals(targetSendStatus)) {
            //如果发送状态是失败或隐藏状态则不更新
            if ("error".equals(message.getStatus()) || "hide".equals(message.getStatus())) {
                return false;
            }
            // 对方已收到、已读或已销毁的消息不改为失败
            if ("peer_received".equals(localSendStatus) || "peer_read".equals(localSendStatus)
                    || "peer_destroyed".equals(localSendStatus)) {
                return false;
            }
        } else if ("inprogress".equals(targetSendStatus)) {
            //已成功、失败或隐藏的消息不再改回发送中
            if ("success".equals(message.getStatus()) || "error".equals(message.getStatus())
                    || "hide".equals(message.getStatus())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 更新ChatMessage 阅读状态
     */
    public void updateReadStatus(String with, String readStatus, String msgType) {
        // Only rows still unread in this conversation and chat type are changed.
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        String whereClause = "with=? and chatType=? and readStatus=?";

        update("im_msg_his", values, whereClause, new String[]{with, msgType, "unread"});
    }

    /**
     * 更新ChatMessage 阅读状态
     */
    @SuppressLint("CheckResult")
    public void updateReadStatus(String id, String readStatus) {
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(aLong -> {
                    ContentValues values = new ContentValues();
                    values.put("readStatus", readStatus);
                    String whereClause = "_id=?";

                    update("im_msg_his", values, whereClause, new String[]{id});
                });
    }

    public void translateGeneralMsgAttention(String unique_id, boolean isAtMe) {
        ContentValues values = new ContentValues();
        values.put("attention_msg", "attention");
        if (isAtMe) {
            // Stores a one element JSON array with the current user's name, marking the message as
            // mentioning them.
            values.put("at_msg", "[\"" + AppConfigManager.getInstance().getUsername() + "\"]");
        }
        String whereClause = "unique_id=?";
        update("im_msg_his", values, whereClause, new String[]{unique_id});
    }


    /**
     * 更新ChatMessage 阅读状态 针对消息的uniqueId
     *
     * @param readStatus
     */
    public void updateReadStatusByUniqueId(String uniqueId, String readStatus) {
        if (!canUpdateReadStatus(uniqueId, readStatus)) {
            AppLogger.d(TAG, "check message read status failed");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        String whereClause = "unique_id=?";
        AppLogger.i(TAG, "update statue::" + readStatus);
        update("im_msg_his", values, whereClause, new String[]{uniqueId + ""});
    }

    /**
     * 根据消息的uniqueId更新发送状态、阅读状态和fromhd
     *
     * @param uniqueId
     * @param readStatus
     * @param fromHD
     */
    public boolean updateReadStatusAndFromHDByUniqueId(String uniqueId, String status, String readStatus, String fromHD) {
        ContentValues values = new ContentValues();
        values.put("src_hd", fromHD);
        values.put("status", status);

        // Status and src_hd are always written; readStatus is added only when the transition is
        // allowed, which the result tells.
        if (canUpdateReadStatus(uniqueId, readStatus)) {
            values.put("readStatus", readStatus);
        }

        String whereClause = "unique_id=?";

        update("im_msg_his", values, whereClause, new String[]{uniqueId + ""});
        return values.containsKey("readStatus");
    }

    /**
     * 将会话中某发送者在指定时间之前的消息改为目标阅读状态，并隐藏内容
     *
     * @param peerJid:       会话的JID
     * @param fromJid:       发送者的JID
     * @param targetStatus:  将要更改的状态如阅读
     * @param maxTimeStamp:  最大的时间
     * @return 修改行数
     */
    public int updateReadStatusByUser(String peerJid, String fromJid, String targetStatus, String maxTimeStamp) {
        ContentValues values = new ContentValues();
        values.put("readStatus", targetStatus);
        // Besides the read status, matching rows are hidden and both content and attachment are
        // replaced by the literal "hide".
        values.put("status", "hide");

        //将内容隐藏
        values.put("content", "hide");
        values.put("attachment", "hide");

        String whereClause = "with = ? and src = ? and timestamp<?";
        String whereClauses[] = new String[]{peerJid, fromJid, maxTimeStamp};
        return update("im_msg_his", values, whereClause, whereClauses);
    }


    /**
     * 更新message的发送状态,发送成功时修改时间戳为服务器时间
     *
     * @param msg
     * @param sendStatus
     * @param serverTimeStamp
     */
    public synchronized void updateSendStatusAndTimestamp(ChatMessage msg, String sendStatus, String serverTimeStamp, long seqNo) {
        if (msg == null) {
            AppLogger.w(TAG, "msg is null,do not update");
            return;
        }
        ContentValues values = new ContentValues();
        // The server timestamp and seq_no are written on success even when the status itself is
        // not changed.
        if ("success".equals(sendStatus)) {
            //服务器端已确认接收时,需要更新时间戳和序号
            values.put("timestamp", serverTimeStamp);
            values.put("seq_no", seqNo);
        }

        //根据目标状态和消息原来的状态判断是否需要更新发送状态
        if (!checkIsUpdateMsgSendStatus(msg, sendStatus)) {
            AppLogger.i(TAG, "msg send status is " + msg.getStatus() + ", target send status is " + sendStatus + ", so do not need to update");
        } else {
            values.put("status", sendStatus);
        }

        // With a non-success target and a refused status change, nothing is written.
        if (values.size() > 0) {
            String whereClause = "unique_id=?";
            update("im_msg_his", values, whereClause, new String[]{msg.getUniqueId()});
        }
    }

    /**
     * 更新ChatMessage 阅读状态 针对消息的uniqueId(根据消息类型进行阅读回执处理)
     *
     * @param uniqueId 唯一id
     * @param readStatus 阅读状态
     * @param messageType 消息类型 如单聊 群聊消息
     */
    public void updateReadStatusByUniqueId(String uniqueId, String readStatus, String messageType) {
        // Single chat rows use the single chat transition rules; group rows use the group rules
        // and may also move the send status to on_destroy.
        if (ChatMessage.isGeneralizedSingleMessage(messageType)) {
            if (!canUpdateReadStatus(uniqueId, readStatus)) {
                AppLogger.d(TAG, "check message read status failed");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("readStatus", readStatus);
            String whereClause = "unique_id=?";

            update("im_msg_his", values, whereClause, new String[]{uniqueId + ""});
        } else if ("group".equals(messageType)) {
            ChatMessage cur = getOneMessageByUniqueId(uniqueId + "");
            //不满足更改条件则不更改
            if (!checkIsUpdateMsgReadStatus4Group(cur, readStatus)) {
                AppLogger.d(TAG, "no need to update read status for group");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("readStatus", readStatus);
            //远端销毁时，发送状态改为销毁中
            if (checkIsUpdateMsgSendStatus4Group(cur, readStatus)) {
                values.put("status", "on_destroy");
                AppLogger.i(TAG, "readStatus is all/someone remote destroy but send status isn't on destroy");
            }

            String whereClause = "unique_id=?";

            update("im_msg_his", values, whereClause, new String[]{uniqueId + ""});
        } else {
            AppLogger.d(TAG, "unknow messge type do nothing.");
        }
    }

    /**
     * 根据消息id更新状态
     *
     * @param uniqueId
     * @param status
     */
    public void updateStatusByUniqueId(String uniqueId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        String whereClause = "unique_id=?";
        update("im_msg_his", values, whereClause, new String[]{uniqueId});
    }

    public List<ChatMessage> querySingleMessageList(String peerJid, String timestamp, int pageSize,
                                                    String chatType) {
        return queryMessagesByTimestamp(peerJid, timestamp, pageSize, chatType);
    }

    /**
     * 通过时间戳获取消息记录,pageSize小于0时取该时间之前的消息,否则取之后的消息
     *
     * @param peerJid
     * @param timestamp
     * @param pageSize
     * @return
     */
    private List<ChatMessage> queryMessagesByTimestamp(String peerJid, String timestamp, int pageSize,
                                                       String chatType) {
        StringBuilder buff = new StringBuilder();
        List<ChatMessage> messages = null;

        try {
            if (StringUtils2.empty(peerJid)) {
                return null;
            }
            // A negative pageSize reads backwards: the newest |pageSize| rows before timestamp,
            // re-sorted oldest first. For example, pageSize -20 returns the 20 messages just
            // before timestamp in ascending order.
            if (pageSize < 0) {
                buff.append(" SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
                buff.append(" and chatType=? ");
                buff.append(" and status!=\"hide\" ");
                buff.append(" and timestamp ");
                buff.append(" < ").append("?");
                buff.append(" ORDER BY timestamp DESC LIMIT ? , ? )");
                buff.append(" ORDER BY timestamp ASC");
            } else {
                buff.append(" SELECT * FROM im_msg_his WHERE with=? ");
                buff.append(" AND chatType=? ");
                buff.append(" AND status!='hide' ");
                buff.append(" AND timestamp ");
                buff.append(" > ");
                buff.append(" ? ");
                buff.append(" ORDER BY timestamp ASC LIMIT ? , ? ");
            }
            AppLogger.i(TAG, "query message sql:" + buff.toString() + ",offset:" + pageSize);

            long startTs = System.currentTimeMillis();
            // The offset is always 0; a pageSize of 0 gives LIMIT 0 and an empty list.
            int limitRight = Math.abs(pageSize);
            messages = queryForList(chatMessageRowMapper(), buff.toString(),
                    new String[]{peerJid, chatType, timestamp, 0 + "", limitRight + ""});
            long endTs = System.currentTimeMillis();

            if (messages != null) {
                long secs = (endTs - startTs);

                AppLogger.w(TAG, "query time diff:" + secs + ",count:" + messages.size() + ",left limit:" + 0 + ",right limit:" + limitRight);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "query message list excp");
            e.printStackTrace();
        }
        return messages;
    }

    public List<ChatMessage> querySingleMessageList(String peerJid, int offset, int limit,
                                                String chatType) {
        return queryRecentMessages(peerJid, offset, limit, chatType);
    }

    public Observable<List<ChatMessage>> querySingleMessageListWithRx(String peerJid, int offset, int limit,
                                                                      String chatType) {
        // No scheduler is set here; the query runs on whatever thread subscribes.
        return Observable.create(e -> {
            e.onNext(querySingleMessageList(peerJid, offset, limit, chatType));
            e.onComplete();
        });
    }
    /**
     * 查询最近的消息，如果会话对象是自己则在最前面加上云端默认消息, ,一次性查询出所有数据,不分页查询
     *
     * @param peerJid   要查询的key
     * @param offset     offset
     * @param limit      条数
     * @param chatType  参数
     * @return ChatMessage List
     */
    private List<ChatMessage> queryRecentMessages(String peerJid, int offset, int limit,
                                                  String chatType) {
        StringBuilder buff = new StringBuilder();
        List<ChatMessage> messages = null;

        try {
            if (StringUtils2.empty(peerJid)) {
                return null;
            }

            // The inner query takes a page counted from the newest message; the outer query puts
            // that page back in ascending order. With offset 20 and limit 20 this returns the 21st
            // to 40th newest messages, oldest first.
            buff.append("SELECT * from(");
            buff.append("SELECT * FROM ");
            buff.append("im_msg_his");
            buff.append(" WHERE ");
            buff.append("with");
            buff.append(" =? ");
            buff.append(" AND chatType=? ");
            buff.append(" AND status!=\"hide\" ");
            buff.append(" ORDER BY timestamp DESC ");
            buff.append(" LIMIT ? , ? " + ")");
            buff.append(" ORDER BY timestamp ASC");
            AppLogger.i(TAG, "query message sql:" + buff.toString());

            long startTs = System.currentTimeMillis();
            // In SQLite a negative LIMIT means no upper bound; clamping to 0 returns no rows
            // instead of the whole conversation.
            if (limit < 0) {
                limit = 0;
            }
            messages = queryForList(chatMessageRowMapper(), buff.toString(),
                    new String[]{peerJid, chatType, offset + "", limit + ""});
            long endTs = System.currentTimeMillis();

            if (messages != null) {
                long secs = (endTs - startTs);

                AppLogger.w(TAG, "query time diff:" + secs + ",count:" + messages.size() + ",left limit:" + offset + ",right limit:" + limit);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "query message list excp");
            e.printStackTrace();
        }

        // In the chat with oneself, a cloud default message is placed at the top of the list.
        if (UserManager.getInstance().isUserMebyJID(peerJid)) {
            ChatMessage defaultMsg;

            if (messages.size() == 0) {
                defaultMsg = MessageManager.getInstance().createCloudDefaultMessage(null);
            } else {
                ChatMessage first = messages.get(0);
                String ts = first.getTimestamp();
                // A first message without a timestamp falls back to the current time.
                if (TextUtils.isEmpty(ts)) {
                    ts = System.currentTimeMillis() + "";
                }
                // Timestamped 100 ms before the first message so it sorts ahead of it; a first
                // timestamp of 5000 gives 4900.
                defaultMsg = MessageManager.getInstance().createCloudDefaultMessage((Long.parseLong(ts) - 100) + "");
            }
            messages.add(0, defaultMsg);
        }
        return messages;
    }

    /**
     * 根据关键词查询包含话题的文本消息记录,一次性查询出所有数据,不分页查询
     *
     * @param peerJid
     * @param keyword
     * @return
     */
    private List<ChatMessage> queryTextMessagesByKeyword(String peerJid, String keyword) {
        StringBuilder buff = new StringBuilder();
        List<ChatMessage> messages = null;

        try {
            if (StringUtils2.empty(peerJid)) {
                return null;
            }

            buff.append("SELECT * FROM ");
            buff.append("im_msg_his");
            buff.append(" WHERE ");
            buff.append("with");
            buff.append(" =? ");
            buff.append(" AND status!=\"hide\" ");
            buff.append(" AND type=\"text\" ");
            // The keyword is wrapped in % on both sides, so any % or _ inside it also act as LIKE
            // wildcards.
            buff.append(" AND content LIKE ?");
            buff.append(" ORDER BY timestamp ASC");
            AppLogger.i(TAG, "query message sql:" + buff.toString());

            messages = queryForList(chatMessageRowMapper(), buff.toString(), new String[]{peerJid, '%' + keyword + '%'});

            if (messages != null) {
                Iterator<ChatMessage> iterator = messages.iterator();

                while (iterator.hasNext()) {
                    ChatMessage message = iterator.next();
                    // Only text messages that contain a topic are kept; the rest are removed from
                    // the result.
                    String topic = Topic.findTopic(message.getContent());
                    if (topic == null) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "query message list excp");
            e.printStackTrace();
        }

        return messages;
    }

    /**
     * 异步根据关键词获取消息记录
     * @param peerJid
     * @param keyword
     * @return
     */
    public Observable<List<ChatMessage>> queryTopicListWithRx(String peerJid, String keyword) {
        return Observable.create(e -> {
            e.onNext(queryTextMessagesByKeyword(peerJid, keyword));
            e.onComplete();
        });
    }


	/**
	 * Returns null for an empty name or when the query throws. Each placeholder is added to args
	 * in the same order its ? is appended, so the offset and count must stay the last two.
	 */
	public List<ChatMessage> queryGroupMessageList(String name, int start, int limit, String attentionMsg, String src, JSONArray source) {
		List<ChatMessage> ret = null;
		StringBuilder sb = new StringBuilder();
		// 条件值以参数绑定，避免拼接进 SQL
		List<String> args = new ArrayList<>();
		try {
			if (StringUtils2.empty(name))
				return null;

            sb.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
            args.add(name);
            // A sender filter of four characters or fewer is ignored rather than matched.
            if (src != null && src.length() > 4) {
                sb.append(" AND ").append("src").append("= ? ");
                args.add(src);
            }
            if (!TextUtils.isEmpty(attentionMsg)) {
                sb.append(" AND attention_msg = ? ");
                args.add(attentionMsg);
            }

            // Each member name is mapped to its jid and ORed inside one pair of parentheses, so
            // the alternatives stay grouped under the surrounding AND conditions.
            if (source != null && source.size() > 0) {
                sb.append(" AND (");
                for (int i = 0; i < source.size(); i++) {
                    String realJid = StringUtils2.getJidByName(source.getString(i));
                    sb.append("  src=? ");
                    args.add(String.valueOf(realJid));
                    if (i < source.size() - 1) {
                        sb.append("OR");
                    }
                }
                sb.append(" )");
            }
			sb.append(" AND chatType=\"group\" ");
            sb.append(" AND status!=\"hide\" ");
			// The inner query takes one page counting back from the newest message, and the outer
			// query puts it back in time order. With start=0 and limit=20, this gives the newest
			// 20 messages, oldest first.
			sb.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
			args.add(Integer.toString(start));
			args.add(Integer.toString(limit));
			AppLogger.info("MessageManager", "query message sql:" + sb.toString());
			long st = System.currentTimeMillis();
			ret = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
				@Override
				public ChatMessage mapRow(Cursor cur, int index) {
					return assembleChatMessage(cur);
				}
			}, sb.toString(), args.toArray(new String[0]));
			if (ret != null) {
				long ms = System.currentTimeMillis() - st;
				AppLogger.warn("MessageManager", "query time diff:" + ms +
                        ",count:" + ret.size() +
                        ",left limit:" + start +
                        ",right limit:" + limit);
			}
		} catch (Exception e) {
			AppLogger.error("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return ret;
	}

    /**
     *
     * 功能：以 Observable 形式加载群消息
     * @param name 会话名
     * @param start 检索起始位置
     * @param limit 检索条数
     * @param attentionMsg 查询关注消息列表个性化支持
     * @param src 按发送者过滤
     * @param groupFilter 按成员列表过滤
     * @return 返回发出消息列表的 Observable
     */
    public Observable<List<ChatMessage>> queryGroupMessageListWithRx(final String name , final int start,final int limit,
                                                               final String attentionMsg, final String src,
                                                               final JSONArray groupFilter) {
        // Nothing runs until subscription, and the query then runs on whatever thread the
        // subscriber chose, which the log line records.
        return Observable.create(new ObservableOnSubscribe<List<ChatMessage>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<ChatMessage>> e) throws Exception {
                AppLogger.info("MessageManager","check thread-load-msg-in-db:"+Thread.currentThread().getName());
                e.onNext(queryGroupMessageList(name,start,limit,attentionMsg,src,groupFilter));
                e.onComplete();
            }
        });
    }

	public synchronized List<ChatMessage> queryGroupMessageList(String name, String sendDate, int limit, String attentionMsg, String src, JSONArray source) {
		List<ChatMessage> ret = null;
		StringBuilder sb = new StringBuilder();
		// 条件值以参数绑定，避免拼接进 SQL
		List<String> args = new ArrayList<>();
		try {
			if (StringUtils2.empty(name))
				return null;
			//limit可正可负，正数查询该时间之后的消息，负数查询该时间之前的消息
			if (limit > 0) {
				sb.append("SELECT * FROM im_msg_his WHERE with=? ");
				args.add(name);
				if (src != null && src.length() > 4) {
					sb.append(" AND ").append("src").append("= ? ");
					args.add(src);
				}
				if (!TextUtils.isEmpty(attentionMsg)) {
					sb.append(" AND attention_msg = ? ");
					args.add(attentionMsg);
				}
				if (source != null && source.size() > 0) {
					sb.append(" AND (");
					for (int i = 0; i < source.size(); i++) {
						String realJid = StringUtils2.getJidByName(source.getString(i));
						sb.append("  src=? ");
						args.add(String.valueOf(realJid));
						if (i < source.size() - 1) {
							sb.append("OR");
						}
					}
					sb.append(" )");
				}
				sb.append(" AND chatType=\"group\" ");
				sb.append(" AND status!=\"hide\" ");
				sb.append(" AND timestamp");
				sb.append(" > ");
				sb.append("?");
				args.add(String.valueOf(sendDate));
				sb.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
			} else {
				// A zero limit also takes this branch and binds LIMIT 0,0, so it returns no rows.
				sb.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
				args.add(name);
				if (src != null && src.length() > 4) {
					sb.append(" AND ").append("src").append("= ? ");
					args.add(src);
				}
				if (!TextUtils.isEmpty(attentionMsg)) {
					sb.append(" AND attention_msg = ? ");
					args.add(attentionMsg);
				}
				if (source != null && source.size() > 0) {
					sb.append(" AND (");
					for (int i = 0; i < source.size(); i++) {
						String realJid = StringUtils2.getJidByName(source.getString(i));
						sb.append("  src=? ");
						args.add(String.valueOf(realJid));
						if (i < source.size() - 1) {
							sb.append("OR");
						}
					}
					sb.append(" )");
				}
				sb.append(" AND chatType=\"group\" ");
				sb.append(" AND status!=\"hide\" ");
				sb.append(" AND timestamp");
				sb.append(" < ");
				sb.append("?");
				args.add(String.valueOf(sendDate));
				sb.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
			}
			AppLogger.info("MessageManager", "query message sql:" + sb.toString());
			long st = System.currentTimeMillis();
			// The offset is always 0 here and only the size comes from limit. A limit of -20 gives
			// the 20 messages just before sendDate, in ascending order.
			int realLimit = Math.abs(limit);
			args.add("" + 0);
			args.add("" + realLimit);
			ret = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
				@Override
				public ChatMessage mapRow(Cursor cur, int index) {
					return assembleChatMessage(cur);
				}
			}, sb.toString(), args.toArray(new String[0]));
			if (ret != null) {
				long ms = System.currentTimeMillis() - st;
				AppLogger.warn("MessageManager", "query time diff:" + ms +
						",count:" + ret.size() +
						",left limit:" + 0 +
						",right limit:" + realLimit);
			}
		} catch (Exception e) {
			AppLogger.error("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 分页查询某成员在指定时间之前发送的消息 id
	 *
	 * @param toName 会话
	 * @param fromName 发送者
	 * @param page 页码，从 1 开始
	 * @param count 每页条数
	 * @param chatType 会话类型
	 * @param timeStamp 时间上限
	 * @return 消息 id 列表
	 */
	public List<String> getMessageIdListByNameBeforeTime(String toName, String fromName, int page, int count, String chatType, String timeStamp) {
		List<String> ret = null;
		try {
			if (StringUtils2.empty(fromName))
				return null;
			ret = queryForList(new DataBaseHelper.RowMapper<String>() {
				@Override
				public String mapRow(Cursor cur, int index) {
					return cur.getString(cur.getColumnIndex("unique_id"));
				}
			}, "select unique_id from im_msg_his where with=? and src=? and chatType=? and readStatus<>? and timestamp<? order by timestamp asc limit ? , ? ", new String[]{toName, fromName, chatType, "peer_destroyed", timeStamp, "" + (page - 1) * count, "" + count});
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;

	}

	public ChatMessage getOneMessageByUniqueId(String uniqueId) {
		if(uniqueId == null) return null;
        StringBuilder builder = new StringBuilder("SELECT *  FROM ").append("im_msg_his").append(" WHERE unique_id =?");
        return queryForObject(chatMessageRowMapper(),builder.toString() ,new String[]{uniqueId});
    }

    public boolean isChatMessageDeleted(String uniqueId) {
        ChatMessage chatMessage = getOneMessageByUniqueId(uniqueId);
        // A message with no row counts as deleted, the same as a hidden one.
        if(chatMessage == null) return true;
        return "hide".equals(chatMessage.getStatus());
    }

    /**
     * 查询未被隐藏的消息
     *
     * @param messageID
     * @return
     */
    protected ChatHisBean getValidMessageById(String messageID) {
        // Hidden rows are excluded, so a hidden message gives the same result as a missing one.
        if(messageID == null) return null;
		AppLogger.info("MessageManager","get one valid msg:"+messageID);
        StringBuilder builder = new StringBuilder("SELECT *  FROM ").append("im_msg_his")
				.append(" WHERE unique_id =? AND status<>\"hide\"");
        return queryForObject(messageInfoRowMapper(),builder.toString() ,new String[]{messageID});
    }
    public List<ChatMessage> getAllRawEncrMessage() {
        List<ChatMessage> msgs = null;
        try {
            // Matches any security value containing raw_encryption and skips rows whose content is
            // "hide".
            msgs = queryForList(chatMessageRowMapper(), "SELECT * FROM im_msg_his WHERE security LIKE ? AND content!=?  ORDER BY timestamp ASC", new String[]{"%raw_encryption%", "hide"});
        } catch (Exception e) {
            e.printStackTrace();
            msgs = null;
        }
        return msgs;
    }

    private DataBaseHelper.RowMapper<ChatMessage> chatMessageRowMapper() {
        return new DataBaseHelper.RowMapper<ChatMessage>() {
            @Override
            public ChatMessage mapRow(Cursor rs, int rowNum) {
                return assembleChatMessage(rs);
            }
        };
    }

    /**
	 * 中文注释 按会话统计记录并交给 deleteMessagesUpTo 处理
	 */
	public void countDataBySession() {
		HashMap<String, String> countMap;
		try {
			// Maps each session to its highest _id minus 10000. A session whose top _id is 25000
			// maps to 15000, and one below 10000 maps to a negative value.
			countMap = queryCountForSession("select with, max(_id)-10000 from im_msg_his group by with", null);
			if (countMap != null) {
				deleteMessagesUpTo(countMap);
			} else {
				AppLogger.warn("MessageManager","get session count failure");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据唯一标识查找数据库中是否存在这条消息
	 *
	 * @param uniqueId
	 * @return
	 */
	public int getMessageNumberByUniqueId(String uniqueId) {
		int result = 0;
		Cursor cursor = null;
		try {
			if (getDbHelper() != null && uniqueId != null) {
				cursor = getDbHelper().getReadableDatabase().rawQuery("select *  from im_msg_his where unique_id=?", new String[]{uniqueId});
				result = cursor.getCount();
			}else {
				AppLogger.warn("MessageManager","query message by id failed for null db helper,id:"+uniqueId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}

	@SuppressLint("CheckResult")
	public void delMessagesBeforeSEQ(final String with, final long seq_no) {
        // The timer with zero delay moves the delete onto the io scheduler. The method returns
        // before the delete runs, and the result is not observed.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        SQLiteDatabase db = getDbHelper().getWritableDatabase();
                        try {
                            // Deletes rows with 1 <= seq_no < the given value, so rows with seq_no
                            // 0 or below are kept.
                            db.execSQL("DELETE FROM im_msg_his WHERE with=? AND seq_no <? AND seq_no >= 1", new Object[]{with, String.valueOf(seq_no)});
                            AppLogger.info("MessageManager","start delete with:"+with+" seq:"+seq_no);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
	}

	/**
	 * Remove chat message from database by unique id
	 *
	 * @param messageId
	 * @return
	 */
	public int delMessageByUniqueId(String messageId) {
		// Returns the number of rows removed. Returns 0 for an empty id or when the delete throws.
		if (StringUtils2.empty(messageId))
			return 0;
		int n = 0;
		try {
			n = deleteByCondition("im_msg_his", "unique_id=?", new String[]{messageId});
		} catch (Exception e) {
			AppLogger.warn("MessageManager","delete by condition encounter exception:"+e.getMessage());
			e.printStackTrace();
			n = 0;
		}
        AppLogger.info("MessageManager","delete messge result:"+n+", by unique id:"+messageId);
		return n;
	}

	/**
	 * 根据名字删除本地数据库中的消息
	 *
	 * @param jid
	 */
	public int delChatHisByName(String jid) {
		if (StringUtils2.empty(jid))
			return 0;
		return deleteByCondition("im_msg_his", "with=?", new String[]{jid});
	}

	/**
	 * 更新一个会话下所有发出消息的状态
	 *
	 * @param with
	 * @param status
	 * @return
	 */
	public int updateMessagesBySession(String with, String status) {
		if (StringUtils2.empty(with))
			return 0;
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Only outgoing rows (dir send_message) of the session change. Received messages keep
		// their status.
		return update("im_msg_his", values, "with=? and dir=? ", new String[]{with, "send_message"});
	}

	/**
	 * login检查 所有inprogress的记录置为error
	 */
	public void updateMessagesByLogin() {
		ContentValues values = new ContentValues();
		values.put("status", "error");
		// Any send still marked inprogress at login is turned into error.
		update("im_msg_his", values, "status=?", new String[]{"inprogress"});
	}

	/**
	 * 根据群id隐藏该群下的所有消息
	 *
	 * @param name 群id
	 * @return 返回影响的数据行数
	 */
	public int hideAllMessagesByGroup(String name) {
		if (StringUtils2.empty(name))
			return 0;

		int n = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("status", "hide");
			// Rows are hidden, not removed. The list queries above filter out status "hide".
			n = update("im_msg_his", values, "with=? and chatType=?", new String[]{name, "group"});
			AppLogger.info(name,"hide group message by group name:"+name+",ret:"+n);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return n;
	}

	public List<ChatMessage> getSessionMessages(String name) {
		List<ChatMessage> ret = null;
		try {
			ret = queryForList(chatMessageRowMapper(), "select * from im_msg_his where with=?", new String[]{name});
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

    private DataBaseHelper.RowMapper<ChatHisBean> messageInfoRowMapper() {
        return new DataBaseHelper.RowMapper<ChatHisBean>() {
            @Override
            public ChatHisBean mapRow(Cursor rs, int rowNum) {
                ChatHisBean msg = new ChatHisBean();
                // A row with a null _id maps to null.
                if(rs.isNull(rs.getColumnIndex("_id"))) return null;
                msg.setId(rs.getString(rs.getColumnIndex("_id")));
                msg.setFrom(rs.getString(rs.getColumnIndex("src")));
                msg.setWith(rs.getString(rs.getColumnIndex("with")));
                msg.setTimestamp(rs.getString(rs.getColumnIndex("timestamp")));
                msg.setChatType(rs.getString(rs.getColumnIndex("chatType")));
                msg.setDir(rs.getString(rs.getColumnIndex("dir")));
                msg.setDestroy(rs.getString(rs.getColumnIndex("destroy")));
                msg.setType(rs.getString(rs.getColumnIndex("type")));
                msg.setContent(rs.getString(rs.getColumnIndex("content")));
                msg.setmAtmsg(rs.getString(rs.getColumnIndex("at_msg")));
                msg.setmAttention(rs.getString(rs.getColumnIndex("attention_msg")));
                msg.setmReplyInfo(rs.getString(rs.getColumnIndex("replyInfo")));
                if (!TextUtils.isEmpty(msg.getmAtmsg()) || !TextUtils.isEmpty(msg.getmAttention()) || !TextUtils.isEmpty(msg.getmReplyInfo())) {
                    // Stores the sender's part before "@", and only for at, attention or reply
                    // messages.
                    msg.setmAtOrAttenMsgSrc(rs.getString(rs.getColumnIndex("src")).split("@")[0]);
                }
                return msg;
            }
        };
    }
	private void deleteMessagesBySession(String sessionName) {
		deleteByCondition("im_msg_his", "with=?", new String []{sessionName});
	}

    /**
     * 中文注释 删除会话消息
     *
     * @param sessionName
     */

    public void deleteSessionMessage(final String sessionName) {
        // The whole clean-up runs as a handler job, off the caller's thread.
        addMessageHandler(new Job() {
            @Override
            public void execute() {
                // The messages are read before their rows are deleted. Their attachments can only
                // be found from these copies afterwards.
                List<ChatMessage> messages = getSessionMessages(sessionName);
                deleteMessagesBySession(sessionName);
                //非本人会话：删除本地会话
                if (!UserManager.getInstance().isUserMebyJID(sessionName)) {
                    SessionManager.getInstance().deleteLocalSession(sessionName);
                    //云信：清空聊天记录
                } else {
                    ChatMessage msg = createCloudDefaultMessage(null);
                    SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(msg, "update-cloud");
                }
                final TextHolder bus = new TextHolder();
                bus.text = sessionName;
                EventBus.getDefault().post(bus);
                File videoFolder = new File(FileUtils.getUserVideoPath());
                File imageFolder = new File(FileUtils.getUserImagePath());
                File audioFolder = new File(FileUtils.getUserAudioPath());
                // Per-session media folders are named after the session's part before "@".
                deleteChildFiles(sessionName.split("@")[0], videoFolder);
                deleteChildFiles(sessionName.split("@")[0], imageFolder);
                deleteChildFiles(sessionName.split("@")[0], audioFolder);
                if (messages != null) {
                    for (ChatMessage msg : messages) {
                        // Only received file attachments are deleted here. Sent files are left in
                        // place.
                        if ("recv_message".equals(msg.getDir()) && "file".equals(msg.getType())) {
                            deleteAttachmentFiles(msg);
                        }
                    }
                }else {
                    AppLogger.warn("MessageManager","nothing session messages");
                }
            }
        });

    }

    /**
     * Calls deleteAttachmentFiles directly, so it throws when invoked on the main thread.
     */
    public void batchDeleteAttachment(List<ChatMessage> sessionMessages) {
        if(sessionMessages == null) {
            AppLogger.warn("MessageManager","list is null batch delete nothing");
            return;
        }
        for (ChatMessage msg : sessionMessages) {
            deleteAttachmentFiles(msg);
        }
    }

    public void deleteChatMessageAttachment(final ChatMessage msg) {
	   if(msg == null) {
	       AppLogger.warn("MessageManager","message is null delete attachment failed");
	       return;
        }
	   // deleteAttachmentFiles throws on the main thread, so main-thread calls are handed to the
	   // message handler instead.
	   if(AkeyChatUtils.isMainThread()) {
           addMessageHandler(new Job() {
               @Override
               public void execute() {
                   deleteAttachmentFiles(msg);
               }
           });
       }else {
	       deleteAttachmentFiles(msg);
       }
    }

    /**
     * Deletes the files behind one message's attachment: the source and thumbnail, and for
     * non-plain security the files with and without the 5-character suffix. Must run off the main
     * thread.
     */
    private void deleteAttachmentFiles(ChatMessage msg) {
	    if(AkeyChatUtils.isMainThread()) {
	        throw new RuntimeException("should not invoke this method in main thread,please invoke:deleteChatMessageAttachment");
        }
	    if(msg == null) {
            AppLogger.warn("MessageManager","msg is null delete attachment failed");
            return;
        }
	    ChatMessage chatMessage = msg;
        Attachment attachment = chatMessage.getAttachment();
        String security = chatMessage.getSecurity();
        if (attachment != null) {
            AppLogger.info("MessageManager","we will delete attachment:"+attachment);
            // Images and videos may have both a source file and a thumbnail.
            if ("image".equals(chatMessage.getType()) || "video".equals(chatMessage.getType())) {
                String srcUri = attachment.getSrcUri();
                if (TextUtils.isEmpty(srcUri)) {
                    if ("video".equals(chatMessage.getType())) {
                        srcUri = FileUtils.getVideoPathByWith(chatMessage.getWith()) + attachment.getKey();
                        // When no source path is stored, an encrypted video is looked up under the
                        // session's video path with a ".decr" suffix.
                        if (!"plain".equals(security) && !srcUri.contains(".decr")) {
                            srcUri += ".decr";
                        }
                        AppLogger.info("MessageManager","absolutePath:" + srcUri);
                    }
                }
                File file = new File(srcUri);
                if (file.exists()) {
                    file.delete();
                } else {
                    AppLogger.warn("MessageManager","1.file:" + srcUri + ",delete failed:" + file);
                }
                String thumbUri = attachment.getThumbUri();
                File thumbFile = new File(thumbUri);
                if (thumbFile.exists()) {
                    thumbFile.delete();
                } else {
                    AppLogger.warn("MessageManager","2.file:" + thumbUri + ",delete failed:" + thumbFile);
                }

                /*
                 * 非明文消息：同时删除去掉后缀后的对应文件
                 */
                if (!"plain".equals(security)) {
                    // 删除 VIDEO
                    if ("video".equals(chatMessage.getType())) {
                        String videoUri = srcUri;
                        // Dropping the last 5 characters strips a ".decr"-length suffix.
                        // "a.mp4.decr" becomes "a.mp4", so both copies are removed.
                        String videoDecrUri = videoUri.substring(0, videoUri.length() - 5);
                        File videoDecr = new File(videoDecrUri);
                        if (videoDecr.exists()) {
                            videoDecr.delete();
                        } else {
                            AppLogger.warn("MessageManager","3.file:" + videoDecrUri + ",delete failed:" + videoDecr);
                        }
                    }
                    String thumbUri1 = attachment.getThumbUri();
                    if (!TextUtils.isEmpty(thumbUri1)) {
                        // The thumbnail is treated the same way: the name with its last 5
                        // characters removed is deleted too.
                        String videoDecrUri = thumbUri1.substring(0, thumbUri1.length() - 5);
                        File thumbDecr = new File(videoDecrUri);
                        if (thumbDecr.exists()) {
                            thumbDecr.delete();
                        } else {
                            AppLogger.warn("MessageManager","3.3.file:" + videoDecrUri + ",delete failed:" + thumbDecr);
                        }
                    }
                    if ("image".equals(chatMessage.getType())) {
                        // Encrypted images are also deleted by key under the user image folder, in
                        // the subfolder for the session's part before "@". Both the plain name and
                        // the ".decr" name are removed.
                        String imageUri = FileUtils.getUserImagePath() + chatMessage.getWith().split("@")[0] + File.separator + attachment.getKey();
                        File imageFile = new File(imageUri);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        } else {
                            AppLogger.warn("MessageManager","4.file:" + imageUri + ",delete failed:" + imageFile);
                        }
                        imageUri += ".decr";
                        imageFile = new File(imageUri);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        } else {
                            AppLogger.warn("MessageManager","5.file:" + imageUri + ",delete failed:" + imageFile);
                        }
                    }
                }
            } else if ("file".equals(chatMessage.getType())) {
                String srcUri = attachment.getSrcUri();
                if (TextUtils.isEmpty(srcUri)) {
                    AppLogger.warn("MessageManager","file has no local path, nothing to delete");
                    return;
                }
                // 自己发送且不在本用户文件目录下的文件不删除
                if ("send_message".equals(chatMessage.getDir()) && !srcUri.contains(FileUtils.getUserFilePath())) {
                    AppLogger.info("MessageManager","this msg is sended by myself and is from my other folder, do not need to delete it.");
                    return;
                }
                File file = new File(srcUri);
                if (file.exists()) {
                    file.delete();
                } else {
                    AppLogger.warn("MessageManager","6.file:" + srcUri + ",delete failed:" + file);
                }
                /*非明文消息同时删除对应的 .encr 文件*/
                if (!"plain".equals(security)) {
                    // An encrypted file has a companion copy with ".encr" appended.
                    String src = srcUri + ".encr";
                    file = new File(src);
                    if (file.exists()) {
                        file.delete();
                    } else {
                        AppLogger.warn("MessageManager","7.file:" + src + ",delete failed:" + file);
                    }
                }
            } else if ("audio".equals(chatMessage.getType())) {
                String srcUri = attachment.getSrcUri();
                if (TextUtils.isEmpty(srcUri)){
                    // Without a stored source path, the audio file is rebuilt from the session's
                    // audio path and key. The ".decr" suffix is added once for non-plain security.
                    String absolutePath = FileUtils.getAudioPathByWith(chatMessage.getWith()) + attachment.getKey();
                    if (!"plain".equals(security) && !absolutePath.contains(".decr")) {
                        absolutePath += ".decr";
                    }
                    srcUri = absolutePath;
                    AppLogger.info("MessageManager","absolutePath:" + absolutePath);
                }
                File file = new File(srcUri);
                if (file.exists()) {
                    file.delete();
                } else {
                    AppLogger.warn("MessageManager","8.file:" + srcUri + ",delete failed:" + file);
                }
                if (!"plain".equals(security)) {
                    // Removes the copy without the 5-character suffix, as with videos.
                    String videoDecrUri = srcUri.substring(0, srcUri.length() - 5);
                    File videoDecr = new File(videoDecrUri);
                    if (videoDecr.exists()) {
                        videoDecr.delete();
                    } else {
                        AppLogger.warn("MessageManager","9.file:" + videoDecrUri + ",delete failed:" + videoDecr);
                    }
                }
            }
        }else {
            AppLogger.warn("MessageManager","nothing attachment will be delete,delete op over-in:"+Thread.currentThread().getName());
        }

    }
    private ConcurrentMap<String, Topic> sessionCache;

    public static class PriorityTask {
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";
        /**
         * Priority starts at 100 and is shared by all tasks. Each reducePriority call lowers it by
         * one with no floor, so it can go below zero.
         */
        private static int DEFAULT_PRIORITY = 100;
        private static volatile int currentPriority = DEFAULT_PRIORITY;
        public String sessionId;
        public int pageIndex;
        public int retryCount;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long lastFetchTime = 0L;

        public static synchronized void reducePriority() {
            --currentPriority;
        }

        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }
    }

    // Deletes the child of the folder whose name equals the given name.
    private void deleteChildFiles(String path, File f) {
        if (f != null && path != null) {
            File[] childFiles = f.listFiles();
            if (childFiles != null) {
                for (File item : childFiles) {
                    if (item != null && item.exists()) {
                        AppLogger.i("MessageManager", "delete target file:" + item.getName());
                        if (path.equals(item.getName())) {
                            // deleteFileRecursively empties a directory but leaves the directory
                            // itself in place, so this delete is what removes the matching folder.
                            // For a plain file the call above has already removed it, and this
                            // second delete does nothing.
                            this.deleteFileRecursively(item);
                            item.delete();
                        }
                    } else {
                        AppLogger.w("MessageManager", "file is null or doesn't exist:" + item);
                    }
                }
            } else {
                AppLogger.w("MessageManager", "nothing child files ,delete nothing file");
            }

        } else {
            AppLogger.w("MessageManager", "some var is null,delete child folder failed:" + path);
        }
    }

    public int hideAllMessagesByGroupAndMember(String groupJid, String source) {
        // An empty sender returns 0 without updating anything.
        if (StringUtils2.empty(source)) {
            return 0;
        } else {
            ContentValues values = new ContentValues();
            values.put("status", "hide");
            String[] args = new String[]{groupJid, source, "group"};
            // Only status changes here. Content and attachment are kept, unlike the other hide
            // methods in this class.
            int delRows = this.update("im_msg_his", values, "with=? and src=? and chatType=?", args);
            AppLogger.i(groupJid, "hide group message by group name:" + groupJid + ",jid:" + source + ",ret:" + delRows);
            return delRows;
        }
    }

    public void hideGroupMsgAfterRefreshGroup(HashMap<String, ArrayList<String>> groupName2Messages) {
        this.getDbHelper().hideMessage(groupName2Messages);
    }

    // Hides the messages of senders that are no longer members of their group.
    private void hideRemovedMembersMessages(HashMap<String, HashMap<String, String>> groupName2Member, HashMap<String, ArrayList<String>> allSrc) {
        // With no local group membership at all, nothing is hidden and only a warning is logged.
        if (groupName2Member != null && groupName2Member.size() != 0) {
            if (allSrc != null && allSrc.size() != 0) {
                Iterator<String> iterator = allSrc.keySet().iterator();
                HashMap<String, ArrayList<String>> needHideGroupMsg = null;
                long startTs = System.currentTimeMillis();

                while (iterator.hasNext()) {
                    String groupName = iterator.next();
                    ArrayList<String> msgSrcs = allSrc.get(groupName);
                    HashMap<String, String> members = groupName2Member.get(groupName);
                    // Every group in allSrc gets an entry, possibly an empty list, so this map is
                    // non-empty whenever allSrc is, and the hide call below always runs.
                    if (needHideGroupMsg == null) {
                        needHideGroupMsg = new HashMap<>();
                    }

                    ArrayList<String> needHideMsg = needHideGroupMsg.get(groupName);
                    if (needHideMsg == null) {
                        needHideMsg = new ArrayList<>();
                        needHideGroupMsg.put(groupName, needHideMsg);
                    }

                    for (int i = 0; i < msgSrcs.size(); ++i) {
                        String mem = msgSrcs.get(i);
                        String memJid = StringUtils2.getJidByName(mem);
                        // A group with no local member map hides every sender in it. Membership is
                        // checked on the raw sender name, while the converted JID is what gets
                        // collected for hiding.
                        if (members == null || !members.containsKey(mem)) {
                            AppLogger.i("MessageManager", "will delete group:" + groupName + "'s member:" + mem + "'s message");
                            needHideMsg.add(memJid);
                        }
                    }
                }

                long endTs = System.currentTimeMillis();
                AppLogger.i("MessageManager", "iterate local members,consume time:" + (endTs - startTs));
                if (needHideGroupMsg != null && needHideGroupMsg.size() > 0) {
                    getInstance().hideGroupMsgAfterRefreshGroup(needHideGroupMsg);
                }

                AppLogger.i("MessageManager", "hide members message,consume time:" + (System.currentTimeMillis() - endTs));
            }
        } else {
            AppLogger.w("MessageManager", "all members is empty");
        }
    }

    public int hideAllCipherMessages(String timestamp) {
        ContentValues values = new ContentValues();
        values.put("status", "hide");
        values.put("content", "hide");
        values.put("attachment", "hide");
        int delRows = -1;
        // Timestamps shorter than 5 characters are refused and -1 is returned, which callers can
        // tell apart from 0 rows updated. Otherwise every row up to and including the timestamp is
        // hidden, with its content and attachment overwritten.
        if (timestamp != null && timestamp.length() >= 5) {
            String[] args = new String[]{timestamp};
            delRows = this.update("im_msg_his", values, "timestamp <=?", args);
        } else {
            AppLogger.i("MessageManager", "hide all cipher messages time less than 5");
        }

        return delRows;
    }

    public int delChatHisById(String _id) {
        if (StringUtils2.empty(_id)) {
            return 0;
        } else {
            String[] args = new String[]{_id};
            return this.deleteByCondition("im_msg_his", "_id=?", args);
        }
    }

    public int deleteAllMessageExceptAKCloud() {
        try {
            String owner = AppConfigManager.getInstance().getUsername();
            if (TextUtils.isEmpty(owner)) {
                AppLogger.w("MessageManager", "user name is empty");
                return -1;
            } else {
                String akCloud = StringUtils2.getJidByName(owner);
                // Keeps only the rows whose with equals the owner's own JID. Single quotes are
                // doubled because the JID is spliced into the SQL literal instead of being bound.
                // Returns 1 on success, and -1 when no user is set or anything throws.
                this.getDbHelper().execSQL("DELETE FROM im_msg_his WHERE with!='" + String.valueOf(akCloud).replace("'", "''") + "'");
                // The media folders are emptied as a whole, including files that rows kept by the
                // statement above may still point to.
                this.deleteUserFiles();
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void deleteUserFiles() {
        try {
            File videoFolder = new File(FileUtils.getUserVideoPath());
            File imageFolder = new File(FileUtils.getUserImagePath());
            File audioFolder = new File(FileUtils.getUserAudioPath());
            File fileFolder = new File(FileUtils.getUserFilePath());
            File tempFolder = new File(FileUtils.getUserTempPath());
            this.deleteFileRecursively(videoFolder);
            this.deleteFileRecursively(imageFolder);
            this.deleteFileRecursively(audioFolder);
            this.deleteFileRecursively(fileFolder);
            this.deleteFileRecursively(tempFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int deleteAllMessageIncludeAKCloud() {
        try {
            this.getDbHelper().deleteAllDataInTable("im_msg_his");
            this.deleteUserFiles();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int clearAllMsg() {
        ClearAllMessageIQ clearAllMessageIQ = new ClearAllMessageIQ(AppConfigManager.getInstance().getUsername());
        XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            AppLogger.w("MessageManager", "not connect to server in clear all msg");
            return -1;
        } else {
            Stanza respnose = null;
            StanzaCollector collector = null;

            try {
                // The reply is matched by stanza id; the collector is made before sending, so a fast
                // reply is not missed. nextResult gives null after the default reply timeout, and
                // that falls through to -1 just like an exception or a reply of another type. Only
                // a confirmed reply returns 0.
                collector = conn.createStanzaCollector(new StanzaIdFilter(clearAllMessageIQ.getStanzaId()));
                conn.sendStanza(clearAllMessageIQ);
                respnose = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                if (respnose instanceof ClearAllMessageIQ) {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (collector != null) {
                    collector.cancel();
                }
            }

            AppLogger.w("MessageManager", "other error:" + respnose);
            return -1;
        }
    }

    /**
     * Only regular files are removed. The given folder and every subdirectory under it stay,
     * emptied, so the count logged at the end is the number of empty subdirectories left behind.
     */
    private void deleteFileRecursively(File f) {
        if (f != null) {
            if (f.isFile()) {
                f.delete();
            } else {
                File[] childFiles = f.listFiles();
                if (childFiles != null) {
                    for (File item : childFiles) {
                        if (item != null && item.exists()) {
                            if (item.isDirectory()) {
                                this.deleteFileRecursively(item);
                            } else {
                                item.delete();
                            }
                        } else {
                            AppLogger.w("MessageManager", "one file is null");
                        }
                    }
                } else {
                    AppLogger.w("MessageManager", f.getName() + " folder is null");
                }

                File[] files = f.listFiles();
                if (files != null) {
                    AppLogger.i("MessageManager", "delete " + f.getName() + " finish,child files count:" + files.length);
                } else {
                    AppLogger.i("MessageManager", "delete " + f.getName() + "finish,child files is null");
                }

            }
        } else {
            AppLogger.w("MessageManager", " folder is null");
        }
    }

    public int getUnreadCountBySrcAndMucRoom(String src, String with, String timestamp) {
        // with and src are substring LIKE matches, so '%' or '_' in the arguments act as wildcards
        // and a short value matches many rows. Only messages strictly older than timestamp are
        // counted.
        String sql = "select _id from im_msg_his where with like ? and src like ? and timestamp<? and readStatus = ? and status != ?";
        String[] params = new String[]{"%" + with + "%", "%" + src + "%", timestamp, "unread", "hide"};
        return this.getCount(sql, params);
    }

    public int hideAllMessageByMucRoom(String src, String mucRoom, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("status", "hide");
        values.put("content", "hide");
        values.put("attachment", "hide");
        // Uses the same substring matching as the count query above. Messages at exactly timestamp
        // are left alone.
        String[] args = new String[]{"%" + mucRoom + "%", "%" + src + "%", timestamp};
        return this.update("im_msg_his", values, "with like ? and src like ? and timestamp<?", args);
    }

    public void hideBurMessageById(ChatMessage chatMessage) {
        // A null message or an empty id returns without touching the table or the session.
        if (chatMessage == null) {
            return;
        }

        String id = chatMessage.getUniqueId();
        if (StringUtils2.empty(id)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", "hide");
        values.put("content", "hide");
        values.put("attachment", "hide");
        String where = "unique_id=?";
        String[] args = new String[]{"" + id};
        this.update("im_msg_his", values, where, args);
        // The session is updated only after the row is hidden, using the same with and unique id.
        SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), chatMessage.getUniqueId());
    }

    public void hideMessageByUniqueId(String id) {
        if (StringUtils2.empty(id)) {
            AppLogger.d("MessageManager", "Because of id is empty ,hide message fial");
        } else {
            ContentValues values = new ContentValues();
            values.put("status", "hide");
            values.put("content", "hide");
            values.put("attachment", "hide");
            String where = "unique_id=?";
            String[] args = new String[]{"" + id};
            int ret = this.update("im_msg_his", values, where, args);
            AppLogger.d("MessageManager", "update message result:" + ret);
        }
    }

    public List<ChatHisBean> getRecentContactsWithLastMsg() {
        return SessionManager.getInstance().getRecentSession();
    }

    public List<ChatHisBean> getRecentChat() {
        return SessionManager.getInstance().getRecentSession();
    }

    /**
     * The fallback helper is not stored in the field, so checkUserMe runs on every call while the
     * field is null.
     */
    private DataBaseHelper getDbHelper() {
        if (this.database == null) {
            UserManager.getInstance().checkUserMe();
            return DataBaseHelper.getDataBaseHelper();
        } else {
            return this.database;
        }
    }

    public void updateFileSrcUriOrDownloadStatus(String id, Attachment attachment) {
        ContentValues values = new ContentValues();
        if (attachment != null) {
            values.put("attachment", attachment.dumps(true));
        }

        String where = "unique_id=?";
        String[] args = new String[]{"" + id};
        this.update("im_msg_his", values, where, args);
    }

    public void executeHandler(Job handler) {
        addHandlerIntoRecver(handler);
    }

    public String getFileMsgStatus(String _id) {
        // This lookup goes by unique_id even though the parameter is named _id. getReadStatus
        // below uses the row's _id column instead.
        String attachmentStr = this.queryForObject((c, i) -> {
            return c.getString(c.getColumnIndex("attachment"));
        }, "select attachment from im_msg_his where unique_id=?", new String[]{_id});
        Attachment attachment = Attachment.loads(attachmentStr);
        String ret = null;
        if (attachment != null) {
            ret = attachment.getFileStatus();
        }

        AppLogger.i("MessageManager", "status:" + ret + " id :" + _id);
        return ret;
    }

    public String getReadStatus(String _id) {
        String ret = this.queryForObject((c, i) -> {
            return c.getString(c.getColumnIndex("readStatus"));
        }, "select readStatus from im_msg_his where _id=?", new String[]{_id});
        AppLogger.i("MessageManager", "readStatus:" + ret + " id :" + _id);
        return ret;
    }

    public Observable<String> consumeOneTopMessageWithRX(String sessionId, long msgId) {
        List<Long> ids = new ArrayList<>();
        ids.add(msgId);
        GroupTopMessageConfirmIQ iq = new GroupTopMessageConfirmIQ(sessionId, ids);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq).map(stanza -> {
            if (!(stanza instanceof GroupTopMessageConfirmIQ)) {
                throw new AKStrException("other excp");
            } else {
                GroupTopMessageConfirmIQ response = (GroupTopMessageConfirmIQ) stanza;
                Akeychat.OpBaseResult result = response.getmResponse().getResult();
                // A non-zero return code becomes an error carrying the server's description. On
                // success the description itself is emitted.
                if (result.getReturnCode() != 0) {
                    throw new AKStrException(result.getDescription());
                } else {
                    return result.getDescription();
                }
            }
        });
    }

    public Observable<ArrayList<ChatMessage>> getGroupTopMessage(String with, long lastMsgSeqNo, long topMsgSeqNo) {
        SessionInfo info = SessionManager.getInstance().getAKSession(with);
        // Returns null rather than an erroring stream when the session is unknown, so callers must
        // check before subscribing.
        if (info == null) {
            AppLogger.w("MessageManager", "akb is null");
            return null;
        } else {
            SessionGroupTopMessageIQ iq = new SessionGroupTopMessageIQ(info.getSessionId(), lastMsgSeqNo, topMsgSeqNo);
            return ConnectionManager.Companion.getInstance().sendIQWithRx(iq).map(stanza -> {
                if (!(stanza instanceof SessionGroupTopMessageIQ)) {
                    throw new AKStrException("other exception");
                } else {
                    Akeychat.GroupUnconfirmedTopMessageGetResponse response = ((SessionGroupTopMessageIQ) stanza).getmResponse();
                    Akeychat.OpBaseResult result = response.getResult();
                    if (result.getReturnCode() != 0) {
                        throw new AKStrException(result.getDescription());
                    } else {
                        ArrayList<ChatMessage> ret = new ArrayList<>();

                        // Messages that do not parse into a chat message are dropped. The rest
                        // keep the server's order.
                        for (Akeychat.IMMessage imsg : response.getMsgsList()) {
                            String content = imsg.getContent().trim();
                            Stanza packet = MessageManager.parsePacket(content);
                            ChatMessage chatMessage = MessageManager.parseGroupChatMessage(packet, false);
                            if (chatMessage != null) {
                                ret.add(chatMessage);
                            }
                        }

                        return ret;
                    }
                }
            });
        }
    }

    public List<ChatMessage> queryGroupAttentionMessage(String with, long lastMsgSeqNo, long topMsgSeqNo) {
        GroupAttentionMessageGetIQ iq = this.buildGroupAttentionRequest(with, lastMsgSeqNo, topMsgSeqNo);
        Stanza stanza = ConnectionManager.Companion.getInstance().sendIQDirectly(iq);

        // A null or unexpected reply makes parseAttentionResponse throw, so null here means
        // failure, while an empty list means the server answered with no messages.
        try {
            return this.parseAttentionResponse(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private GroupAttentionMessageGetIQ buildGroupAttentionRequest(String with, long lastMsgSeqNo, long topMsgSeqNo) {
        SessionInfo info = SessionManager.getInstance().getAKSession(with);
        String sessionId = null;
        if (info != null) {
            sessionId = info.getSessionId();
        } else {
            String owner = AppConfigManager.getInstance().getUsername();
            sessionId = StringUtils2.getSessionIdByName(with, owner);
        }

        GroupAttentionMessageGetIQ iq = new GroupAttentionMessageGetIQ(sessionId, lastMsgSeqNo, topMsgSeqNo);
        return iq;
    }

    private List<ChatMessage> parseAttentionResponse(Stanza stanza) {
        if (!(stanza instanceof GroupAttentionMessageGetIQ)) {
            throw new AKStrException("other exception");
        } else {
            Akeychat.GroupAttentionMessageGetResponse response = ((GroupAttentionMessageGetIQ) stanza).getmResponse();
            Akeychat.OpBaseResult result = response.getResult();
            if (result.getReturnCode() != 0) {
                throw new AKStrException(result.getDescription());
            } else {
                ArrayList<ChatMessage> ret = new ArrayList<>();

                for (Akeychat.IMMessage imsg : response.getMsgsList()) {
                    String content = imsg.getContent().trim();
                    Stanza packet = MessageManager.parsePacket(content);
                    ChatMessage chatMessage = MessageManager.parseGroupChatMessage(packet, false);
                    if (chatMessage != null) {
                        // The answer holds the group's attention messages, those marked after they were sent too.
                        chatMessage.setmAttention("attention");
                        ret.add(chatMessage);
                    }
                }

                return ret;
            }
        }
    }

    public Observable<List<ChatMessage>> queryGroupAttentionMessageWithRX(String with, long lastMsgSeqNo, long topMsgSeqNo) {
        GroupAttentionMessageGetIQ iq = this.buildGroupAttentionRequest(with, lastMsgSeqNo, topMsgSeqNo);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq).map((stanza) -> {
            return this.parseAttentionResponse(stanza);
        });
    }

    public Observable<ChatMessage> getLatestAtMessage(String with) {
        SessionInfo info = SessionManager.getInstance().getAKSession(with);
        if (info == null) {
            AppLogger.w("MessageManager", "akb is null");
            return null;
        } else {
            // Only the first message is used. An empty result is turned into an error rather than
            // an empty value.
            return this.getGroupTopMessage(with, info.getLastMessageSeqNo(), -1L).map((s) -> {
                if (s.size() == 0) {
                    throw new AKStrException("nothing top");
                } else {
                    return s.get(0);
                }
            });
        }
    }

    protected ChatMessage createCloudDefaultMessage(String timestamp) {
        AppLogger.i("MessageManager", "generate akey cloud default message");
        ChatMessage cMsg = new ChatMessage();
        Resources res = AppContext.get().getResources();
        cMsg.setContent(res.getString(R.string.cloud_default_msg));
        cMsg.setUniqueId("00000000000000000000000");
        cMsg.setDir("recv_message");
        cMsg.setStatus("success");
        cMsg.setReadStatus("unread");
        cMsg.setChatType("single");
        // with and from are both the current user's own JID.
        String cloudJid = UserManager.getInstance().getUserMe().getJID();
        cMsg.setWith(cloudJid);
        cMsg.setFrom(cloudJid);
        cMsg.setType("text");
        cMsg.setSecurity("plain");
        cMsg.setDestroy("never_burn");
        // Without a timestamp, the message is stamped with the current time from TimeUtils.
        if (timestamp == null) {
            cMsg.setTimestamp("" + TimeUtils.getRightTime());
        } else {
            cMsg.setTimestamp(timestamp);
        }

        return cMsg;
    }

    public ChatMessage getLatestMessageInSession(String with) {
        AppLogger.i("MessageManager", "before queryLatestMessageInSession");
        ChatMessage msg = null;
        StringBuilder selectSQL = new StringBuilder();

        try {
            // The latest visible message is chosen by timestamp. A null with is rejected before
            // any query runs.
            selectSQL.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=? ").append("ORDER BY timestamp desc LIMIT 1");
            if (with == null) {
                AppLogger.w("MessageManager", "with is null get last at message failed.");
                return null;
            }

            String sql = selectSQL.toString();
            String[] args = new String[]{"hide", with};
            msg = this.queryForObject(this.chatMessageRowMapper(), sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (msg == null) {
            AppLogger.i("MessageManager", "get latest msg in session,but not found");
            return null;
        } else {
            return msg;
        }
    }

    public ChatMessage getLatestMessage(String with, boolean eSecure) {
        StringBuilder selectSQL = new StringBuilder();
        ChatMessage msg = null;
        String securityType = eSecure ? "encryption" : "plain";
        String owner = AppConfigManager.getInstance().getUsername();

        try {
            // The fragments are joined without spaces, and the SQL parses only because each one
            // ends with ')' or a trailing space. Excluded rows are hidden messages, messages whose
            // at_msg mentions the owner, attention messages and replies. Security is a substring
            // match.
            selectSQL.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=? ").append("AND security like ? AND (at_msg NOT LIKE ? OR at_msg IS NULL)").append("AND (attention_msg != \"attention\" OR attention_msg IS NULL)").append("AND (replyInfo IS NULL OR replyInfo=\"\") ").append("ORDER BY timestamp desc LIMIT 1");
            if (with == null) {
                AppLogger.w("MessageManager", "with is null get last at message failed.");
                return null;
            }

            String sql = selectSQL.toString();
            String[] args = new String[]{"hide", with, "%" + securityType + "%", "%" + owner + "%"};
            msg = this.queryForObject(this.chatMessageRowMapper(), sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (msg != null && msg.getUniqueId() != null) {
            AppLogger.i("MessageManager", "get latest msg succ:" + msg.getUniqueId());
            AppLogger.i("MessageManager", "get latest msg id is " + msg.getUniqueId());
            return msg;
        } else {
            AppLogger.i("MessageManager", "get latest msg,but not found");
            return null;
        }
    }

    public List<String> getUniqueIdForUnSendDone(String with) {
        List<String> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Collects the ids of messages still marked inprogress in this session. An exception
            // returns whatever was read up to that point.
            cursor = this.getDbHelper().getReadableDatabase().rawQuery("select unique_id from im_msg_his where with = ? and status=?", new String[]{with, "inprogress"});

            String uniqueId;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                AppLogger.i("MessageManager", "list item:" + uniqueId);
                list.add(uniqueId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        for (int i = 0; i < list.size(); ++i) {
            AppLogger.i("MessageManager", "list :" + list.get(i));
        }

        return list;
    }

    public void checkLocalMessage() {
        this.addMessageHandler(new Job() {
            @Override
            public void execute() {
                boolean needHide;
                // Sessions are pruned by the domain marker in the JID. The first marker that
                // matches decides, and the part before '@' is the name looked up. A JID with none
                // of the markers is treated as a person and kept only if it is a contact or the
                // current user.
                for (String jid : MessageManager.getInstance().getDistinctWithList()) {
                    if (jid.contains("@conference.")) {
                        needHide = !GroupManager.getInstance().isGroupExist(jid.split("@")[0]);
                        if (needHide) {
                            AppLogger.w("MessageManager", jid + " does not exist in database's groups, so delete all messages of it.");
                            MessageManager.this.deleteSessionMessage(jid);
                        }
                        continue;
                    }

                    if (jid.contains("@channel.")) {
                        needHide = !ChannelManager.getSingleton().isFollowChannel(jid.split("@")[0]);
                        if (needHide) {
                            AppLogger.w("MessageManager", jid + " does not exist in database's channels, so delete all messages of it.");
                            MessageManager.this.deleteSessionMessage(jid);
                        }
                        continue;
                    }

                    if (jid.contains("@bot.")) {
                        needHide = !BotManager.getSingleton().isFollowBot(jid.split("@")[0]);
                        if (needHide) {
                            AppLogger.w("MessageManager", jid + " does not exist in database's bots, so delete all messages of it.");
                            MessageManager.this.deleteSessionMessage(jid);
                        }
                        continue;
                    }

                    if (!UserManager.getInstance().contactersContainsKey(jid) && !UserManager.getInstance().isUserMebyJID(jid)) {
                        AppLogger.w("MessageManager", jid + " does not exist in contacter list, so delete all messages of it.");
                        MessageManager.this.deleteSessionMessage(jid);
                    }
                }

                HashMap<String, ArrayList<String>> msgGroup2Member = MessageManager.this.queryGroupsMembersFromMsgs();
                HashMap<String, HashMap<String, String>> localGroup2Mem = new HashMap<>();
                ArrayList<Group> localGroups = GroupManager.getInstance().getAllGroup();
                if (localGroups != null) {
                    for (Group g : localGroups) {
                        if (g != null) {
                            // Keys here come from Group.getName(). They must match the group keys
                            // returned by queryGroupsMembersFromMsgs, or
                            // hideRemovedMembersMessages finds no members for that group and hides
                            // all of its senders.
                            localGroup2Mem.put(g.getName(), g.getMemberNamesMap());
                        } else {
                            AppLogger.w("MessageManager", "g is null ,some error happend in delete mem msg");
                        }
                    }
                } else {
                    AppLogger.w("MessageManager", "group list is null will delete all group message");
                }

                MessageManager.this.hideRemovedMembersMessages(localGroup2Mem, msgGroup2Member);
            }
        });
    }

    public ChatMessage generateOneTipsMessage(String from, String with, String chatType, String dir, long timestamp, String content, boolean isRead) {
        // Groups limited by the member-hide property get no tips message, and null is returned.
        // with must be non-null for group chats because it is split here.
        if ("group".equals(chatType) && GroupManager.getInstance().isLimitedByMemberHideProperty(with.split("@")[0])) {
            AppLogger.w("MessageManager", "this group is limited do not handle it:" + with + "," + content);
            return null;
        } else {
            String time = TimeUtils.getDate(timestamp);
            ChatMessage message = new ChatMessage();
            message.setUniqueId(StringUtils2.genMessageUniqueId());
            message.setDestroy("never_burn");
            message.setDir(dir);
            message.setFrom(from);
            message.setWith(with);
            message.setTime(time);
            message.setTimestamp("" + timestamp);
            message.setContent(content);
            message.setStatus("success");
            if (isRead) {
                message.setReadStatus("read");
            } else {
                message.setReadStatus("unread");
            }

            message.setSecurity("plain");
            message.setType("tips");
            message.setChatType(chatType);
            // The message is stored first, so the id from the insert is already set when
            // subscribers receive the event.
            long __id = this.saveIMMessage(message);
            message.setId("" + __id);
            EventBus.getDefault().post(new ChatMessageFlags(message, true, false));
            return message;
        }
    }
    private final static String DBTAG = "MessageManager";

    /**
     * FetchTask states are plain strings. currentPriority is shared by all tasks and starts at
     * 100.
     */
    public static class FetchTask {
        public static String PREPARED = "prepared";
        public static String FETCHING = "fetching";
        public static String FINISHED = "finished";
        private static int initialPriority = 100;
        private static volatile int currentPriority = MessageManager.FetchTask.initialPriority;
        public String state;
        public int priority;
        public int count;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long timestamp = 0L;

        /**
         * Each call lowers the shared priority by one (100, 99, 98 ...). It has no lower bound.
         */
        public static synchronized void reducePriority() {
            currentPriority--;
        }

        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }
    }

    public JSONArray queryMsgStatusFromServer(String gid, String msgId, String type) {
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        MucMessageStatusIQ messageIq = new MucMessageStatusIQ(gid, msgId, type);

        // The collector is registered before the stanza is sent, so a reply that arrives quickly
        // is still caught by its stanza id.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(messageIq.getStanzaId()));
        try {
            connection.sendStanza(messageIq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(DBTAG, "encounter excp(fail) when send query group ids");
            return null;
        }
        MucMessageStatusIQ result;
        try {
            // Waits at most the default Smack reply timeout; a timeout gives null, which the check
            // below turns into a null return.
            result = (MucMessageStatusIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(DBTAG, "encounter excp(fail) when parse query group-id message result");
            return null;
        }
        if (result == null) {
            AppLogger.w(DBTAG, "response is null when parse query group-id message result");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(DBTAG, "encounter excp (err code) when send query group ids:" + result.getError().toString());
            // The 501 case only gets its own log line; like every other error it still returns
            // null.
            if ("feature-not-implemented(501)".equals(result.getError().toString())) {
                AppLogger.w(DBTAG, "feature-not-implemented(501)");
            }
            return null;
        } else if (result.isSuccess()) {
            return result.getmArray();
        }
        return null;
    }

    public void addMessageHandler(Job task) {
        dbWorker.addHandler(task);
    }

    public void onEventAsync(ChatMessageEvent o) {
        ChatMessage msg = o.message;
        if (msg == null) {
            AppLogger.w(DBTAG, "null msg");
            return;
        }

        // Screenshot and tips messages are still marked read locally but are left out of the
        // receipt list, so the broadcast may carry an empty list.
        ArrayList<String> list = new ArrayList<String>();
        if (!"screenshot".equals(msg.getType()) && !"tips".equals(msg.getType())) {
            list.add(msg.getUniqueId());
        }
        // update read status of msg
        boolean changed = true;
        if ("unstable".equals(msg.getChatType())) {
            UnStableManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
            EventBus.getDefault().post(new TextBox(msg.getFrom()));
        } else {
            // One step from unread to read: only the call that changes the row sends the receipt.
            ContentValues values = new ContentValues();
            values.put("readStatus", "read");
            changed = update("im_msg_his", values, "unique_id=? and readStatus=?", new String[]{msg.getUniqueId(), "unread"}) > 0;
        }

        // Read receipts go out only to the assistant peer or when the privacy receipt switch is
        // on.
        if (changed && (AkeyChatUtils.isAKeyAssistant(msg.getWith()) || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch())) {
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_READ_RECEIPTS);
            intent.putExtra("immessage.receipts.key.peer", msg.getWith());
            intent.putExtra("message.prop.type.chat", msg.getChatType());
            intent.putStringArrayListExtra("immessage.receipts.key.messages", list);
            AppContext.get().sendBroadcast(intent);
        }

    }

    public List<ChatHisBean> getmChatSessionBeans() {
        return chatSessions;
    }


    public long insert(String tableName, ContentValues values) {
        long result = -1;
        if (getDbHelper() != null) {
            result = getDbHelper().insert(tableName, values);
        } else {
            AppLogger.w(DBTAG, "db helper is null,insert failed");
        }
        return result;
    }

    /**
     * The list variant gives no result; a missing db helper is only logged.
     */
    public void insert(String tableName, List<ContentValues> valuesList) {
        if (getDbHelper() != null) {
            getDbHelper().insert(tableName, valuesList);
        } else {
            AppLogger.w(DBTAG, "db helper is null,insert failed");
        }
    }

    /**
     * Returns -1 when there is no db helper, unlike updateById, which returns 0.
     */
    public int update(String tableName, ContentValues values, String whereClause, String[] args) {
        int result = -1;
        if (getDbHelper() != null) {
            result = getDbHelper().update(tableName, values, whereClause, args);
        } else {
            AppLogger.w(DBTAG, "db helper is null,update failed");
        }

        return result;
    }

    public void update(String tale, List<ContentValues> valuesList, String where, ArrayList<String[]> whereArgs) {
        if (getDbHelper() != null) {
            getDbHelper().update(tale, valuesList, where, whereArgs);
        } else {
            AppLogger.w(DBTAG, "db helper is null,update failed");
        }
    }

    /**
     * Builds a ChatMessage from the current cursor row, or returns null for a null cursor.
     * Malformed e2e heads and at-lists are logged and left unset, so the message is still
     * returned.
     */
    private ChatMessage assembleChatMessage(Cursor cursor) {
        // get items from cursor
        if (cursor == null) {
            new Exception("cursor is null assemble chat-msg failed").printStackTrace();
            return null;
        }
        // Column indexes are cached once in static state from the first cursor seen. Every later
        // cursor must have the same column layout (the select * queries on im_msg_his), or values
        // are read from the wrong columns.
        if (!ExtendedShortSlots.initialized) {
            ExtendedShortSlots.load((short) cursor.getColumnIndex("_id"), (short) cursor.getColumnIndex("unique_id"),
                    (short) cursor.getColumnIndex("chatType"), (short) cursor.getColumnIndex("content"),
                    (short) cursor.getColumnIndex("type"), (short) cursor.getColumnIndex("destroy"),
                    (short) cursor.getColumnIndex("attention_msg"), (short) cursor.getColumnIndex("dir"),
                    (short) cursor.getColumnIndex("src"), (short) cursor.getColumnIndex("src_hd"),
                    (short) cursor.getColumnIndex("readStatus"), (short) cursor.getColumnIndex("status"),
                    (short) cursor.getColumnIndex("security"), (short) cursor.getColumnIndex("timestamp"),
                    (short) cursor.getColumnIndex("with"), (short) cursor.getColumnIndex("attachment"),
                    (short) cursor.getColumnIndex("replyInfo"), (short) cursor.getColumnIndex("at_msg"),
                    (short) cursor.getColumnIndex("enc_ver"), (short) cursor.getColumnIndex("e2e_head"),
                    (short) cursor.getColumnIndex("seq_no")
            );
        }

        ChatMessage chatMsg = new ChatMessage();
        chatMsg.setId(cursor.getString(ExtendedShortSlots.idIndex));
        String uniqueID = cursor.getString(ExtendedShortSlots.uniqueIdIndex);
        chatMsg.setUniqueId(uniqueID);
        chatMsg.setChatType(cursor.getString(ExtendedShortSlots.chatTypeIndex));

        String type = cursor.getString(ExtendedShortSlots.typeIndex);
        // For "articles" the content column is ignored; the content is taken from the attachment
        // column further down instead.
        if (!"articles".equals(type)) {
            chatMsg.setContent(cursor.getString(ExtendedShortSlots.contentIndex));
        }
        chatMsg.setType(type);
        // The type-specific loaders parse getContent(), so content must be set before this chain
        // runs.
        if ("card".equals(type)) {
            chatMsg.loadsCardInfo(chatMsg.getContent());
        } else if ("muc_vote".equals(type)) {
            chatMsg.loadVoteInfoFromContent(chatMsg.getContent());
        } else if ("muc_review".equals(type)) {
            chatMsg.loadReviewInfoFromContent(chatMsg.getContent());
        } else if ("sip_call".equals(type)) {
            chatMsg.setCallLog(CallLog.loads(chatMsg.getContent()));
        } else if ("voip_call".equals(type)) {
            chatMsg.setCallLog(CallLog.loads(chatMsg.getContent()));
        } else if ("webpage".equals(type)) { // 解析分享点对点消息
            chatMsg.loadShareInfoFromContent(chatMsg.getContent());
        }
        chatMsg.setDestroy(cursor.getString(ExtendedShortSlots.destroyIndex));
        chatMsg.setmAttention(cursor.getString(ExtendedShortSlots.attentionIndex));
        chatMsg.setDir(cursor.getString(ExtendedShortSlots.dirIndex));
        chatMsg.setFrom(cursor.getString(ExtendedShortSlots.srcIndex));
        chatMsg.setFromHD(cursor.getString(ExtendedShortSlots.srcHdIndex));
        chatMsg.setReadStatus(cursor.getString(ExtendedShortSlots.readStatusIndex));
        chatMsg.setStatus(cursor.getString(ExtendedShortSlots.statusIndex));

        String security = cursor.getString(ExtendedShortSlots.securityIndex);
        chatMsg.setSecurityBySecurityOptions(security);
        chatMsg.setAKeyTypeBySecurityOptions(security);
        // An encrypted message stored without a key type falls back to "akey.sw".
        if (TextUtils.isEmpty(chatMsg.getAKeyType()) && "encryption".equals(chatMsg.getSecurity())) {
            chatMsg.setAKeyType("akey.sw");
        }
        chatMsg.setTimestamp(cursor.getString(ExtendedShortSlots.timestampIndex));
        chatMsg.setWith(cursor.getString(ExtendedShortSlots.withIndex));
        String attachmentStr = cursor.getString(ExtendedShortSlots.attachmentIndex);
        if (attachmentStr != null) {
            if ("articles".equals(type)) {
                chatMsg.setContent(attachmentStr);
            } else {
                Attachment attachment = Attachment.loads(attachmentStr);
                chatMsg.setAttachment(attachment);
            }
        }
        String replyInfo = cursor.getString(ExtendedShortSlots.replyInfoIndex);
        chatMsg.setReplyInfo(replyInfo);
        String beats = cursor.getString(ExtendedShortSlots.atMsgIndex);

        long encVer = cursor.getLong(ExtendedShortSlots.encVerIndex);
        chatMsg.setEncryptVer(encVer);
        // The e2e head blob is read only for encryption version 1; for other versions it is left
        // unset even if the column holds data.
        if (encVer == 1) {
            byte[] blobHead = cursor.getBlob(ExtendedShortSlots.e2eHeadIndex);
            if (blobHead != null) {
                try {
                    Akeychat.E2EMessageHead head = Akeychat.E2EMessageHead.parseFrom(blobHead);
                    chatMsg.setE2EHead(head);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        }
        chatMsg.setmSeqNO(cursor.getLong(ExtendedShortSlots.seqNoIndex));


        if (!TextUtils.isEmpty(beats)) {
            try {
                JSONArray beatList = (JSONArray) JSONArray.parse(beats);
                chatMsg.setmBeAtJidsList(beatList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatMsg;
    }

    /**
     * A return of 0 means either an empty result or no db helper; the two cannot be told apart
     * here.
     */
    public synchronized int getCount(String sql, String[] selectionArgs) {
        int result = 0;
        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "get count failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
        } else {
            result = getDbHelper().getCount(sql, selectionArgs);
        }
        return result;
    }

    /**
     * Expects column 0 as the key and column 1 as the count. A duplicate key keeps the last row's
     * count. Returns null when there is no db helper or the query fails before the map is created.
     */
    public HashMap<String, String> queryCountForSession(String sql, String[] selectionArgs) {

        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "query count for session failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
            return null;
        }
        Cursor cursor = null;
        // on a failure while reading rows, the entries read so far are returned
        HashMap<String, String> resultList = null;
        try {
            SQLiteDatabase db = getDbHelper().getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);

            resultList = new HashMap<>();
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                String count = cursor.getString(1);
                resultList.put(key, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Each value is an _id bound per peer: rows of that peer with a smaller _id are deleted. For
     * example, {"peer": "120"} removes that peer's rows with _id 1 to 119. Values of 0 or less are
     * skipped.
     */
    private void deleteMessagesUpTo(HashMap<String, String> countMaps) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            for (Map.Entry<String, String> item : countMaps.entrySet()) {
                // A non-numeric value throws here. The transaction is then never marked
                // successful, so deletes already done in this loop are rolled back.
                if (Integer.parseInt(item.getValue()) > 0) {
                    AppLogger.w(DBTAG, "start delete:" + item.getKey() + "," + item.getValue());
                    db.execSQL("delete from im_msg_his where with=? and _id <?", new Object[]{item.getKey(), item.getValue()});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
        List<T> result = null;
        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "query for list failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
        } else {
            result = getDbHelper().queryForList(rowMapper, sql, selectionArgs);
        }
        return result;
    }

    public <T> HashMap<String, T> queryForHashMap(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] selectionArgs, String key) {
        HashMap<String, T> result = null;

        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "query for list failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
        } else {
            result = getDbHelper().queryForHashMap(rowMapper, sql, selectionArgs, key);
        }
        return result;
    }

    public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
        T result = null;
        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "query for obj failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
        } else {
            result = getDbHelper().queryForObject(rowMapper, sql, selectionArgs);
        }
        return result;
    }

    public int updateById(String tableName, String id, ContentValues values) {
        int result = 0;
        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "update by id failed for null db helper,table:" + tableName + ",id:" + id + ",values:" + values);
        } else {
            result = getDbHelper().updateById(tableName, id, values);
        }
        return result;
    }

    public int deleteByCondition(String tableName, String whereClause, String[] whereArgs) {
        int result = 0;
        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "delete by condition is failed for null db helper");
        } else {
            result = getDbHelper().deleteByCondition(tableName, whereClause, whereArgs);
        }
        return result;
    }

    public void deleteByConditions(String tableName, String column, List<String> arguments) {
        if (getDbHelper() == null) {
            AppLogger.w(DBTAG, "delete by condition is failed for null db helper");
        } else {
            getDbHelper().deleteByConditions(tableName, column, arguments);
        }
    }

    /**
     * Collects the ids that receipts will cover: unread, not hidden, and with destroy set to
     * never_burn. Errors are logged, and the ids gathered so far are returned.
     */
    private ArrayList<String> getUnreadUniqueIds(String with, String chatType) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDbHelper().getReadableDatabase();
            String sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? and destroy=?";
            String[] whereArgs = {with, chatType, "unread", "hide", "never_burn"};
            cursor = db.rawQuery(sql, whereArgs);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                AppLogger.i(DBTAG, "list item:" + uniqueId);
                list.add(uniqueId);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Selects the received, not hidden messages whose destroy is anything but never_burn, which is
     * the set burned below. Returns null if the query throws.
     */
    private List<ChatMessage> queryMessagesByCondition(String with, String chatType) {
        List<ChatMessage> msgList = null;
        try {
            String sql = "select *  "
                    + "from im_msg_his where with = ? and chatType=? and dir=? and status!=? and destroy !=?";
            String[] whereArgs = {with, chatType, "recv_message", "hide", "never_burn"};
            msgList = queryForList(chatMessageRowMapper(), sql, whereArgs);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return msgList;
    }

    /**
     * Runs on the db worker, not on the caller's thread.
     */
    public void setAllUnreadMessageToRead(final ChatHisBean bean, final String chatType) {
        Job operation = () -> {
            String with = bean.getWith();
            // The unread ids must be read before updateReadStatus below marks them read; otherwise
            // the receipt list would always be empty.
            ArrayList<String> unReadStatus = getUnreadUniqueIds(with, chatType);
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_READ_RECEIPTS);
            intent.putExtra("immessage.receipts.key.peer", bean.getWith());
            intent.putExtra("message.prop.type.chat", chatType);
            getInstance().updateReadStatus(with, "read", chatType);
            NoticeManager.getInstance().clearMessageNotify();
            // reset the session's unread count
            SessionManager.getInstance().updateSessionUnreadCountByWith(bean.getWith(), 0, "" + TimeUtils.getRightTime());
            intent.putStringArrayListExtra("immessage.receipts.key.messages", unReadStatus);
            EventBus.getDefault().post(new IntentWrapper(intent));

            List<ChatMessage> messageList = queryMessagesByCondition(with, chatType);

            if (messageList != null && messageList.size() != 0) {
                Intent burnIntent = new Intent();
                burnIntent.setAction(Constants.ACTION_BURN_MESSAGE);

                // 销毁消息的附件并发送广播
                for (ChatMessage msg : messageList) {
                    deleteAttachmentFiles(msg);
                    // One Intent is reused, and each broadcast carries only the message set just
                    // before it.
                    burnIntent.putExtra("immessage.receipts.key.message", msg);
                    AppContext.get().sendBroadcast(burnIntent);
                }

                // 删除消息的内容并更新状态为隐藏
                String whereCondition = " where with = ?";
                // The filter repeats the one in queryMessagesByCondition, so the rows hidden here
                // are the ones just broadcast and stripped of attachments.
                String updateSql = "update im_msg_his set content = 'hide', status= 'hide', attachment= 'hide' "
                        + whereCondition + " and chatType=?"
                        + " and dir=? "
                        + " and status!=? "
                        + " and  destroy !=?";
                Object[] updateArgs = new Object[]{with, chatType, "recv_message", "hide", "never_burn"};

                AppLogger.w(DBTAG, "update should burn message to hide:" + updateSql + ",with:" + with + ",chatType:" + chatType);
                getDbHelper().getWritableDatabase().execSQL(updateSql, updateArgs);
            } else {
                AppLogger.w(DBTAG, "there is nothing un burn message");
            }
        };
        dbWorker.addHandler(operation);
    }

    /**
     * Maps each group id to the senders seen in received, not hidden group messages. Returns an
     * empty map, never null.
     */
    public HashMap<String, ArrayList<String>> queryGroupsMembersFromMsgs() {
        HashMap<String, ArrayList<String>> groupMembers = new HashMap<>();
        // This reads the database field directly rather than getDbHelper().
        if (database == null) {

            AppLogger.w(DBTAG, "query for list failed for null db helper");
            return groupMembers;
        }

        DataBaseHelper.RowMapper<QueryModel<String, String>> rowMapper = new DataBaseHelper.RowMapper<QueryModel<String, String>>() {
            @Override
            public QueryModel<String, String> mapRow(Cursor cursor, int rowNum) {
                String groupId = cursor.getString(cursor.getColumnIndex("with"));
                String jid = cursor.getString(cursor.getColumnIndex("src"));
                if (jid == null) {
                    AppLogger.w(DBTAG, "src is null query from msg excp");
                    return null;
                }
                QueryModel<String, String> model = new QueryModel<String, String>();
                model.setKey(groupId);
                // Keeps only the part before '@', so "u1@host" becomes "u1". Senders that differ
                // only after '@' give the same value twice in a group's list.
                model.setValue(jid.split("@")[0]);
                return model;
            }
        };
        String sql = "select with,src from im_msg_his where chatType='group' and status !='hide' and dir='recv_message' group by with,src";
        List<QueryModel<String, String>> models = database.queryForList(rowMapper, sql, null);
        if (models == null || models.size() == 0) {
            return groupMembers;
        }
        for (QueryModel<String, String> model : models) {
            String groupId = model.getKey();
            ArrayList<String> members = groupMembers.get(groupId);
            if (members == null) {
                members = new ArrayList<>();
                groupMembers.put(groupId, members);
            }
            members.add(model.getValue());
        }
        return groupMembers;
    }

    public static List<ChatMessage> pullSingleChatMessage(String sessionId, long seqNo, long limit, String chatType) {
        List<ChatMessage> messages = null;
        // A seqNo of 0 or less, or an empty session id, returns null without querying.
        if (seqNo <= 0 || TextUtils.isEmpty(sessionId)) {
            AppLogger.w(DBTAG, "illegal params cancel pull,session id:" + sessionId + ",seqNO:" + seqNo);
        } else {
            messages = pullSingleMessages(sessionId, seqNo, limit, chatType);
        }
        return messages;
    }

    public static List<ChatMessage> pullGroupChatMessage(String groupSessionId, long seqNo, long limit) {
        List<ChatMessage> messages = null;
        // Same guard as the single-chat pull: a seqNo of 0 or less, or an empty group id, gives
        // null.
        if (seqNo <= 0 || TextUtils.isEmpty(groupSessionId)) {
            AppLogger.w(DBTAG, "illegal params cancel pull,group session id:" + groupSessionId + ",seqNO:" + seqNo);
        } else {
            messages = pullGroupMessages(groupSessionId, seqNo, limit);
        }
        return messages;
    }

    public static ChatMessage getLastSessionMessage(String sessionId) {
        StringBuilder sql = new StringBuilder();
        ChatMessage lastMessage = null;
        try {
            // Using SQLite's bare-column rule with MAX(timestamp), the row that is returned is the
            // one holding the latest timestamp for this peer.
            sql.append("SELECT *");
            sql.append(", MAX(");
            sql.append("timestamp");
            sql.append(") ");
            sql.append("FROM ");
            sql.append("im_msg_his");
            sql.append(" where ");
            sql.append(" with=? ");

            // The null check comes after the SQL is built but before the query, so a null session
            // id never reaches the bind arguments.
            if (sessionId == null) {
                AppLogger.w(DBTAG, "with is null get last at message failed.");
                return null;
            }
            lastMessage = MessageManager.getInstance().queryForObject(MessageManager.getInstance().chatMessageRowMapper(), sql.toString(), new String[]{sessionId});

        } catch (Exception x) {
            x.printStackTrace();
        }
        return lastMessage;
    }

    /**
     * Like getLastSessionMessage, but it skips hidden messages and those whose seq_no is not
     * positive.
     */
    public static ChatMessage getLastVisibleMessage(String sessionId) {
        StringBuilder sql = new StringBuilder();
        ChatMessage lastMessage = null;
        try {
            sql.append("SELECT *");
            sql.append(", MAX(");
            sql.append("timestamp");
            sql.append(") ");
            sql.append("FROM ");
            sql.append("im_msg_his");
            sql.append(" WHERE ");
            sql.append(" with=? ");
            sql.append("AND ");
            sql.append("status");
            sql.append(" !=? ");
            sql.append("AND ");
            sql.append("seq_no" + " > 0");

            if (sessionId == null) {
                AppLogger.w(DBTAG, "with is null get last at message failed.");
                return null;
            }

            lastMessage = MessageManager.getInstance().queryForObject(MessageManager.getInstance().chatMessageRowMapper(), sql.toString(), new String[]{sessionId, "hide"});

        } catch (Exception x) {
            x.printStackTrace();
        }
        return lastMessage;
    }


    private HashMap<String, List<String>> articleUrlMap;

    /**
     * Both paths are made canonical first, so "..", "." and symbolic links are resolved before
     * comparing. For example, folder "/data/img" with path "/data/img/../x" gives "/data/x", which
     * is rejected.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder == null ? "" : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a sibling such as "/data/img2/a" does not match
            // the base "/data/img". As a result, a path equal to the folder itself is also
            // rejected. A null folder is treated as the current directory.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // If canonicalization fails, the path counts as outside, and every caller then drops
            // the whole message.
            return false;
        }
    }

    /**
     * Reply data is attached only when ref uid, ref src and ref body are all non-empty. When
     * attached, it replaces any attachment already on the message.
     */
    private static void attachReplyInfo(ChatMessage message, String refUid, String refSrc, String refBody, String refType, String refMsgHead) {

        boolean has_reply_text = (!TextUtils.isEmpty(refUid)) && (!TextUtils.isEmpty(refSrc)) && (!TextUtils.isEmpty(refBody));

        if (has_reply_text) {
            AppLogger.i("MessageManager", "recv reply-message and package local message.");
            // The referenced type is taken from the property first, then from the locally stored
            // message with that unique id, and "file" is the last fallback.
            if (TextUtils.isEmpty(refType)) {
                ChatMessage replyMsg = getInstance().getOneMessageByUniqueId(refUid);
                if (replyMsg != null) {
                    refType = replyMsg.getType();
                    AppLogger.i("MessageManager", "find local replyMsg, and its type is " + refType);
                }
            }
            // default to the file type
            if (TextUtils.isEmpty(refType)) {
                refType = "file";
                AppLogger.i("MessageManager", "not find local replyMsg, default type is file");
            }

            Attachment replyAtt = new Attachment();
            replyAtt.setRefUid(refUid);
            replyAtt.setRefSrc(refSrc);
            replyAtt.setRefMsgType(refType);
            if (!TextUtils.isEmpty(refMsgHead)) {
                replyAtt.setRefMsgHead(StringUtils.hexString2Bytes(refMsgHead));
            }
            // If the referenced body parses as an Attachment, it is re-serialized with
            // dumps(false). Otherwise the text is stored unchanged.
            Attachment tempAtt = Attachment.loads(refBody);
            if (tempAtt != null) {
                String replyMsgBody = tempAtt.dumps(false);
                AppLogger.i("MessageManager", "reference message body:" + replyMsgBody);
                replyAtt.setRefBody(replyMsgBody);
            } else {
                replyAtt.setRefBody(refBody);
            }
            message.setAttachment(replyAtt);
        }
    }

    /**
     * Builds a ChatMessage from a text-like stanza (text, card, articles, webpage). Any exception
     * inside is caught at the end and the message is dropped as null.
     */
    private static ChatMessage parseTxtMessage(Message raw) {
        if (raw == null) {
            AppLogger.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        try {
            String from = getJid(raw, true);
            String sourceHD = getResource(raw);

            // customer service messages use the common customerservice jid
            if (from.contains("customerservice")) {
                from = StringUtils2.getJidByName("customerservice");
            }

            Map<String, Object> properties = JivePropertiesManager.getProperties(raw);
            String UniqueId = (String) properties.get("message.prop.id");
            long encryVer = -1;
            ChatMessage msg = new ChatMessage();
            // Header
            String msgType = (String) properties.get("message.prop.ctrl.msgtype");
            String time = (String) properties.get("message.prop.time");
            String destroy = (String) properties.get("message.prop.destroy");
            String security = (String) properties.get("message.prop.security");
            String chatType = (String) properties.get("message.prop.chattype");
            String timestamp = (String) properties.get("message.prop.timestamp");
            String source_device = (String) properties.get("message.prop.source_device");
            String ref_uid = (String) properties.get("message.prop.ref_uid");
            String ref_src = (String) properties.get("message.prop.ref_src");
            String ref_body = (String) properties.get("message.prop.ref_body");
            String ref_original_msg_head = (String) properties.get("message.prop.ref_original_msg_head");
            String ref_original_msg_type = (String) properties.get("message.prop.ref_original_msg_type");
            String seqNo = (String) properties.get("message.prop.seqNo");
            // A missing seqNo becomes "-1", so the parse below yields -1. A non-numeric value is
            // logged and also leaves -1.
            if (null == seqNo) {
                seqNo = "-1";
            }
            String with = (String) properties.get("message.prop.with");

            // encryptVer may arrive as a Long or a String. Any other type, or no value, keeps -1.
            Object temp = properties.get("message.prop.encryptVer");
            if (temp instanceof Long) {
                encryVer = (Long) temp;
            } else if (temp instanceof String){
                encryVer = Long.parseLong((String) temp);
            }

            // time must be settled before timestamp, because a missing timestamp is derived from
            // it.
            if (time == null || time.length() == 0) {
                // 默认当前时间
                time = TimeUtils.getCurDateStr();
                // 给予一个错误警告
                AppLogger.w("MessageManager", "time is error!  local time:" + time);
            }
            //timestamp
            if (timestamp == null || timestamp.isEmpty()) {
                timestamp = TimeUtils.dateToStr(time);
            }
            msg.setTime(time);
            msg.setTimestamp(timestamp);
            // The local part of the JID decides direction. For example, "alice@host/phone" gives
            // "alice", which is compared to the configured username.
            String user_from = from.split("@")[0];
            boolean isSelfSend = AppConfigManager.getInstance().getUsername().equals(user_from);
            if (isSelfSend) {
                msg.setDir("send_message");
                msg.setReadStatus("read");
            } else {
                msg.setDir("recv_message"); // default is "recv_message"
            }

            // For received messages the peer is the sender. For self-sent ones the "with" property
            // is kept, since the sender is the local user.
            boolean use_from = !isSelfSend;
            if (use_from) with = from;

            // Use source device when current is null.
            if (sourceHD == null || sourceHD.equals("")) {
                if (AkeyChatUtils.isAKeyAssistant(from)) {
                    sourceHD = "";
                } else {
                    sourceHD = source_device;
                }
            }
            msg.setUniqueId(UniqueId);
            msg.setFrom(from);
            msg.setFromHD(sourceHD);
            msg.setWith(with);
            msg.setDestroy(destroy);
            msg.setChatType(chatType);
            long nSeqNo = -1;
            try {
                nSeqNo = Long.parseLong(seqNo);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("MessageManager", "this message is:" + raw.toXML());
            }

            msg.setmSeqNO(nSeqNo);

            boolean isEncry = security.contains("encryption");
            setSecurity(msg, isEncry);
            String realBody;
            String refMsgHead = null;
            if (isEncry) {
                String akey = (String) properties.get("message.prop.akey");
                // A missing akey, or one containing "null", marks a sender that did not encrypt
                // with an akey, so the body is kept as received.
                if (akey == null || akey.contains("null")) {
                    AppLogger.i("MessageManager", "recv encr message from old app ver  user");
                    realBody = raw.getBody();
                    msg.setSecurity(security);
                    if (TextUtils.isEmpty(ref_body)) ref_body = null;
                } else {
                    AppLogger.i("MessageManager", "recv encryption message and akey online, decrypt it,ver:"+encryVer);
                    // Version 1 bodies are Base64-encoded E2EMessage protobufs. decryptSingle
                    // returns the body, then optionally the reference body and the reference head.
                    // A null result drops the message.
                    if (1 == encryVer) {
                        msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(raw.getBody())));
                        msg.setEncryptVer(encryVer);
                        User fromUser = UserManager.getInstance().getUserInfoByName(with.split("@")[0],true,false);

                        String[] result = AKeyManager.getInstance().decryptSingle(fromUser, msg, ref_body,ref_original_msg_head);
                        if(result == null){
                            AppLogger.w("MessageManager","decrypt msg failed or excp");
                            return null;
                        }
                        realBody = result[0];

                        if(result.length > 1){
                            ref_body = result[1];
                        }else{
                            ref_body = null;
                        }

                        if (result.length > 2) {
                            refMsgHead = result[2];
                        }
                    } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                        User fromUser;
                        if (!isSelfSend) {
                            fromUser = UserManager.getInstance().getUserInfoByName(user_from);
                        } else {
                            fromUser = UserManager.getInstance().getUserMe();
                        }
                        realBody = AKeyManager.getInstance().decryptData(fromUser, raw.getBody(), akey).trim();
                        ref_body = !TextUtils.isEmpty(ref_body) ? AKeyManager.getInstance().decryptData(fromUser, ref_body, akey).trim(): null;
                    } else {
                        AppLogger.i("MessageManager", "receive encryption message and akey offline, save the raw data.");
                        realBody = raw.getBody();
                        msg.setSecurity("raw_encryption");
                        msg.setStatus("hide");
                        ref_body = TextUtils.isEmpty(ref_body) ? null : ref_body;
                    }
                    msg.setSecurity(security);
                } // end if( akey == null || akey.contains("null"))
            } else {
                // isEncry == false
                realBody = raw.getBody();
                if (TextUtils.isEmpty(ref_body)) ref_body = null;
                msg.setSecurity(security);
            }
            msg.setContent(realBody);

            // filter card info
            if("card".equals(msgType)){
                msg.setType("card");
                msg.loadsCardInfo(realBody);
            }else if("articles".equals(msgType)){
                msg.setType("articles");
            }else if("webpage".equals(msgType)){
                msg.loadShareInfoFromContent(msg.getContent());
                msg.setType(msgType);
            }else{
                msg.setType("text");
            }

            if (!"raw_encryption".equals(msg.getSecurity())) {
                msg.setStatus("success");
                AppLogger.i("MessageManager","get message status success");
            }

            // This runs after decryption so that the reply info receives the decrypted reference
            // body and head.
            attachReplyInfo(msg, ref_uid, ref_src, ref_body, ref_original_msg_type, refMsgHead);

            getInstance().handleTopicInText(msg.getContent(),msg.getWith(),msg.getChatType());

            return msg;
        } catch (Exception e) {
            AppLogger.e("MessageManager", "parse received txt-like message error.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 处理文件消息
     * 支持的文件型消息: 图片 音频 文件 视频
     * 注意: 加密的文件消息需要先解密
     */
    private static ChatMessage parseFileMessage(Message message) {
        if (message == null) {
            AppLogger.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        String from = getJid(message, true);
        // Customer-service messages never take the stanza resource. They fall back to
        // source_device, as do other senders without a resource.
        String sourceHD = null;
        if (!from.contains("customerservice")) {
            sourceHD = getResource(message);
        }

        // customer service messages use the common customerservice jid
        if (from.contains("customerservice")) {
            from = StringUtils2.getJidByName("customerservice");
        }

        //Header
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String time = (String) properties.get("message.prop.time");
        String destroy = (String) properties.get("message.prop.destroy");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String uniqueId = (String) properties.get("message.prop.id");
        String timestamp = (String) properties.get("message.prop.timestamp");
        String source_device = (String) properties.get("message.prop.source_device");
        String ref_uid = (String) properties.get("message.prop.ref_uid");
        String ref_src = (String) properties.get("message.prop.ref_src");
        String ref_body = (String) properties.get("message.prop.ref_body");
        String ref_original_msg_head = (String) properties.get("message.prop.ref_original_msg_head");
        String ref_original_msg_type = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNo = (String) properties.get("message.prop.seqNo");
        String with = (String) properties.get("message.prop.with");

        if (sourceHD == null || sourceHD.equals("")) {
            if (!AkeyChatUtils.isAKeyAssistant(from)) {
                sourceHD = source_device;
            }
        }

        Object temp = properties.get("message.prop.encryptVer");
        long encryVer = -1;
        if(temp instanceof Long){
            encryVer = (Long) temp;
        }else if(temp instanceof String){
            encryVer = Long.parseLong((String) temp);
        }

        ChatMessage msg = new ChatMessage();
        boolean isSelfSend = AppConfigManager.getInstance().getUsername().equals(
                from.split("@")[0]);
        String realBody;
        if (isSelfSend) {
            msg.setDir("send_message");
            msg.setReadStatus("read");
        } else {
            msg.setDir("recv_message");
        }
        if (!isSelfSend) with = from;
        msg.setUniqueId(uniqueId);
        msg.setFrom(from);
        msg.setFromHD(sourceHD);
        msg.setWith(with);
        msg.setDestroy(destroy);
        msg.setChatType(chatType);
        long nSeqNo = -1;
        try {
            // A null seqNo also throws NumberFormatException here, so a missing value ends as -1.
            nSeqNo = Long.parseLong(seqNo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
        }

        msg.setmSeqNO(nSeqNo);
        String ref_msg_head = null;
        // File msg Encry
        if (security.contains("encryption")) {
            try {
                String akey = (String) properties.get("message.prop.akey");
                if (akey == null || akey.contains("null")) {
                    AppLogger.i("MessageManager", "recv encr file message from old app ver user");
                    realBody = message.getBody();
                    if (TextUtils.isEmpty(ref_body)) {
                        ref_body = null;
                        ref_msg_head = null;
                    }
                } else {
                    AppLogger.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                    if (1 == encryVer) {
                        msg.setEncryptVer(encryVer);

                        msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                        User fromUser = UserManager.getInstance().getUserInfoByName(with.split("@")[0],true,false);

                        String[] result = AKeyManager.getInstance().decryptSingle(fromUser,msg,ref_body,ref_original_msg_head);
                        if(null == result){
                            AppLogger.w("MessageManager","we get attach single msg but decrypt failed");
                            return null;
                        }
                        realBody = result[0];
                        if(result.length > 1){
                            ref_body = result[1];
                        }else {
                            ref_body = null;
                        }

                        if (result.length > 2) {
                            ref_msg_head = result[2];
                        } else {
                            ref_msg_head = null;
                        }

                    } else {
                        if (AKeyManager.getInstance().getWorkingAKey() != null) {
                            User fromUser;
                            if (!isSelfSend) {
                                fromUser = UserManager.getInstance().getUserInfoByName(from.split("@")[0]);
                            } else {
                                fromUser = UserManager.getInstance().getUserMe();
                            }
                            realBody = AKeyManager.getInstance().decryptData(fromUser,message.getBody(), akey);
                            ref_body = !TextUtils.isEmpty(ref_body) ? AKeyManager.getInstance().decryptData(fromUser, ref_body, akey) : null;

                        } else {
                            AppLogger.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                            realBody = message.getBody();
                            msg.setStatus("hide");
                            ref_body = TextUtils.isEmpty(ref_body) ? null : ref_body;
                            ref_msg_head = null;
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.e("MessageManager", "decrypt the received file message error.");
                e.printStackTrace();
                return null;
            }
        } else {
            realBody = message.getBody();
            ref_body = !TextUtils.isEmpty(ref_body) ? ref_body : null;
            ref_msg_head = null;
        }
        // End File Msg Encry

        boolean isEncryptedFile = security.equals("encryption");
        setSecurity(msg, isEncryptedFile);
        msg.setContent(realBody);

        if (time == null || time.length() == 0) {
            // 默认当前时间
            time = TimeUtils.getCurDateStr();
            // 给予一个错误警告
            AppLogger.e("MessageManager", "time is error!  local time:" + time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = TimeUtils.dateToStr(time);
        }

        msg.setTime(time);
        msg.setTimestamp(timestamp);
        msg.setType(msgType);


        // The attachment is parsed only when the message is not raw_encryption. A body that does
        // not parse as an Attachment drops the message.
        if (!"raw_encryption".equals(msg.getSecurity())) {

            AppLogger.i("MessageManager", "recv file handler content " + realBody);
            Attachment att = Attachment.loads(realBody);
            AppLogger.i("MessageManager", "recv file handler content,att: " + att);
            if (null == att) {
                AppLogger.w("MessageManager", "att is null");
                return null;
            }

            fillReplyInfo(msg, att, ref_uid, ref_src, ref_body, ref_original_msg_type, ref_msg_head);

            // Images and videos return early with their attachment and success status. Audio and
            // file fall through to the shared tail below.
            if ("image".equals(msgType) || "video".equals(msgType)) {

                if (att.getAntiShot() != 1) {
                    // 不需要保存原文URI
                    att.setOriginUri("");
                }

                String dir = msg.getDir();
                String filePath;
                boolean isVideo = "video".equals(msgType);
                if (isVideo) {
                    filePath = FileUtils.getVideoPathByWith(with);
                    // 修改通知
                    if ("recv_message".equals(dir)) {
                        // The visible content becomes a localized placeholder, while the parsed
                        // attachment carries the actual media data.
                        msg.setContent(StringUtils2.getStrByResId(R.string.get_a_video));
                    } else {
                        msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
                    }
                    // The attachment key comes from the received body, so the built path is
                    // checked against the chat's video folder before it is stored as the source
                    // URI.
                    String srcUri = filePath + att.getKey() + ".decr";
                    if (!isInsideFolder(filePath, srcUri)) {
                        AppLogger.w("MessageManager", "invalid attachment key");
                        return null;
                    }
                    att.setSrcUri(srcUri);
                } else {
                    filePath = FileUtils.getImagePathByWith(with);
                    // 修改通知
                    int textLen = att.getOriginTextLen();
                    // A non-zero origin text length marks a burn message, which gets its own
                    // placeholder text.
                    if (textLen != 0) {
                        if ("recv_message".equals(dir)) {
                            msg.setContent(StringUtils2.getStrByResId(R.string.get_a_burn_message));
                        } else {
                            msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_burn));
                        }
                    } else {
                        if ("recv_message".equals(dir)) {
                            msg.setContent(StringUtils2.getStrByResId(R.string.get_a_picture));
                        } else {
                            msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
                        }
                    }
                    // With anti-shot set to 1, the local source file is named after the origin key
                    // instead of the display key.
                    String srcUri = filePath + ImageUtils.getLocalSrcImageNameByKey(att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey());
                    if (!isInsideFolder(filePath, srcUri)) {
                        AppLogger.w("MessageManager", "invalid attachment key");
                        return null;
                    }
                    att.setSrcUri(srcUri);
                }
                // The thumb key is passed through decreaseFileNameLength before the path is built,
                // and that result is what gets checked against the folder.
                String thumbUri = filePath + ImageUtils.decreaseFileNameLength(att.getThumbKey()) + ".decr";
                if (!isInsideFolder(filePath, thumbUri)) {
                    AppLogger.w("MessageManager", "invalid attachment thumb key");
                    return null;
                }
                att.setThumbUri(thumbUri);

                msg.setAttachment(att);
                msg.setStatus("success");
                return msg;
            } else if ("audio".equals(msgType)) {
                if (isSelfSend) {
                    msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                } else {
                    msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
                }
            } else if ("file".equals(msgType)) {
                if ("recv_message".equals(msg.getDir())) {
                    msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
                } else {
                    msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                }

                // 接收到文件立刻更新文件为未下载状态
                att.setFileStatus("undownload");
                // Generate thumbnail file path
                if(!TextUtils.isEmpty(att.getThumbKey())){
                    String userFilePath = FileUtils.getUserFilePath();
                    if(security.equals("encryption")){
                        // Only security values exactly "encryption" (with ".decr") or "plain" get
                        // a thumb URI. Any other value leaves it unset.
                        String uri = userFilePath + att.getThumbKey() + ".decr";
                        if (!isInsideFolder(userFilePath, uri)) {
                            AppLogger.w("MessageManager", "invalid attachment thumb key");
                            return null;
                        }
                        att.setThumbUri(uri);
                    }else if(security.equals("plain")){
                        String uri = userFilePath + att.getThumbKey();
                        if (!isInsideFolder(userFilePath, uri)) {
                            AppLogger.w("MessageManager", "invalid attachment thumb key");
                            return null;
                        }
                        att.setThumbUri(uri);
                    }
                }
            } else {
                // 未知类型不接收
                AppLogger.i("MessageManager", "RECV A UNKWON");
                return null;
            }
            msg.setAttachment(att);
        }

        if (!"raw_encryption".equals(msg.getSecurity()))
            msg.setStatus("success");
        return msg;
    }

    /**
     * Turns a screenshot notice into a plain "tips" message. The body selects the variant:
     * "single_chat", "unstable_chat" or "burn_message".
     */
    public static ChatMessage parseSingleScreenShotMessage(Message message) {

        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String uniqueId = (String) properties.get("message.prop.id");
        ChatMessage msg = new ChatMessage();

        String from = getJid(message, true);

        //Header
        String time = (String) properties.get("message.prop.time");
        String timestamp = (String) properties.get("message.prop.timestamp");
        String body =  message.getBody();
        String seqNo = (String) properties.get("message.prop.seqNo");
        long nSeqNo = -1;
        try {
            // A missing or non-numeric seqNo is logged and leaves -1.
            nSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
        }
        msg.setmSeqNO(nSeqNo);

        boolean isSelfSend = AppConfigManager.getInstance().getUsername().equals(
                from.split("@")[0]);
        String with;
        // For self-sent notices the peer comes from the "with" property; otherwise it is the
        // sender.
        with = isSelfSend ? (String) properties.get("message.prop.with") : from;

        // For any other body, only seqNo, timestamp and status are set on the message.
        if ("single_chat".equals(body)) {
            msg.setUniqueId(uniqueId);
            msg.setDir("recv_message");
            msg.setFrom(from);
            msg.setWith(with);
            AppLogger.i("MessageManager","recv one screen shot,with:"+with.length());
            msg.setType("tips");
            msg.setDestroy("never_burn");
            msg.setChatType("single");
            msg.setTime(time);
            msg.setSecurity("plain");
        } else if ("unstable_chat".equals(body)) {
            msg.setUniqueId(uniqueId);
            msg.setDir("recv_message");
            msg.setFrom(from);
            msg.setWith(with);
            msg.setType("tips");
            msg.setDestroy("never_burn");
            msg.setChatType("unstable");
            msg.setSecurity("plain");
            msg.setTime(time);
            String unstableOwner = (String) properties.get("message.prop.unstablechatowner");
            msg.setUnStableChatOwner(unstableOwner);

        } else if ("burn_message".equals(body)) {
            msg.setUniqueId(uniqueId);
            msg.setDir("recv_message");
            msg.setFrom(from);
            msg.setWith(with);
            msg.setChatType("single");
            msg.setType("tips");
            msg.setDestroy("never_burn");
            msg.setSecurity("plain");
            msg.setTime(time);
        }
        //timestamp
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = TimeUtils.dateToStr(time);
        }
        msg.setTimestamp(timestamp);

        if ("single_chat".equals(body)) {
            msg.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_single));
        } else if ("unstable_chat".equals(body)) {
            msg.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_unstable));
        } else if ("burn_message".equals(body)) {
            msg.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
        // This runs after the variant text is set, so a self-sent notice always ends with
        // direction "send_message" and the "you sent a screenshot" text.
        if (isSelfSend) {
            msg.setDir("send_message");
            msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_screenshot));
        }

        msg.setStatus("success");
        return msg;
    }
	
	private Map<String,String> collectMsgMap;

	private static ChatMessage parseChatMessage(Message message) {
		Map<String, Object> properties = JivePropertiesManager
				.getProperties(message);
		String from = getJid(message,true);
		String fromNickName = from.split("@")[0];
		String time = (String) properties.get("message.prop.time");
		String with = (String) properties.get("message.prop.with");
		String msgType = (String) properties.get("message.prop.ctrl.msgtype");
		String destroy = (String) properties.get("message.prop.destroy");
		String attention = (String) properties.get("message.prop.attention");
		String at_jids = (String) properties.get("message.prop.at");
		String security = (String) properties.get("message.prop.security");
		String chattype = (String) properties.get("message.prop.chattype");
		String id = (String) properties.get("message.prop.id");
		String timestamp = (String) properties.get("message.prop.timestamp");
		String source_device = (String) properties.get("message.prop.source_device");
		String ref_uid = (String) properties.get("message.prop.ref_uid");
		String ref_src = (String) properties.get("message.prop.ref_src");
		String ref_body = (String) properties.get("message.prop.ref_body");
		String ref_org_msg_head = (String) properties.get("message.prop.ref_original_msg_head");
		String ref_org_msg_type = (String) properties.get("message.prop.ref_original_msg_type");
		String seqNo = (String) properties.get("message.prop.seqNo");

		// encryptVer may arrive as a Long or a String. It stays -1 when absent or of another type,
		// and a non-numeric String throws here.
		Object ver = properties.get("message.prop.encryptVer");
		long encryptVer = -1;
		if (ver instanceof Long) {
			encryptVer = (long) ((Long) ver);
		} else if (ver instanceof String) {
			encryptVer = Long.parseLong((String) ver);
		}
		boolean isSend = false;
		ChatMessage chatMessage = new ChatMessage();
		
		AppLogger.i(TAG,"ctrl type:" + msgType + "," + properties.get("message.prop.im.msgtype"));

		String uid = id;
		chatMessage.setUniqueId(uid);
		// Direction is decided by comparing the local part of the sender JID with the configured
		// username. For example, "alice@host/res" gives "alice".
		if (AppConfigManager.getInstance().getUsername().equals(fromNickName)) {
			isSend = true;
			chatMessage.setDir("send_message");
			chatMessage.setReadStatus("read");
		} else {
			chatMessage.setDir("recv_message");
		}
		// A missing or non-numeric seqNo is stored as -1 and the full stanza XML is logged.
		long tmpSeqNo = -1;
		try{
			tmpSeqNo = Long.parseLong(seqNo);
		} catch (Exception e){
			e.printStackTrace();
			AppLogger.w(TAG, "this message is:" + message.toXML());
		}
		chatMessage.setmSeqNO(tmpSeqNo);
		chatMessage.setFrom(from);
		chatMessage.setWith(with);
		chatMessage.setDestroy(destroy);
		chatMessage.setmAttention(attention);
		chatMessage.setFromHD(source_device);
		String beatJids = "";
		// An "attention" message from someone else always mentions the current user. It replaces
		// whatever at-list the message carried; own messages use the at property as is.
		if("attention".equals(attention) && !isSend){
			beatJids = "[\"" + AppConfigManager.getInstance().getUsername()
					+ "\"]";
		} else {
			beatJids = at_jids;
		}
		try {
			chatMessage.setmBeAtJidsList((JSONArray) (JSONArray.parse(beatJids)));
		} catch (JSONException e) {
			AppLogger.w(TAG,"recv one at_message,parse be at jids failed");
		}
		chatMessage.setChatType(chattype);
		
		// This is a substring test, so any security value containing "encryption" takes the
		// decrypt path.
		boolean encryption = security.contains("encryption");

		String content ;
		boolean hide = false;
		String oriBody = null;
		String description = null;
		if(encryption){
			// An encrypted message is dropped, not stored, while the current user has no binding
			// ID.
			if(TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())){
				AppLogger.i(TAG,"recv encryption message but no binding, ignore it.");
				return null;
			}
			try{
				Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
				if(group == null){
					AppLogger.w(TAG,"group is null maybe lost message:"+with);
					return null;
				}
				User user;
				if(isSend){
					user = UserManager.getInstance().getUserMe();
				}else{
					user = UserManager.getInstance().getUserInfoByName(fromNickName , encryptVer == 1, encryptVer != 1);
				}
				String anonymousAKey = (String)properties.get("message.prop.akey");
				// Only an akey property that is present and does not contain "null" triggers
				// decryption. Otherwise the body and reply body pass through undecrypted under the
				// incoming security value.
				if(anonymousAKey != null && !anonymousAKey.contains("null")){
					AppLogger.i(TAG,"recv encryption  message and akey online, decrypt it.");
					// Version 1 carries a Base64 protobuf E2EMessage in the body. decryptGroup
					// returns content first, then an optional original reply body, then an
					// optional description; a null result drops the message.
					if(encryptVer == 1){
						chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
						chatMessage.setEncryptVer(encryptVer);
						String[] tmpList = AKeyManager.getInstance().decryptGroup(group, chatMessage, ref_body, ref_org_msg_head);
						if (tmpList != null) {
							content = tmpList[0];
							if (tmpList.length > 1) {
								oriBody = tmpList[1];
							}
							if (tmpList.length > 2) {
								description = tmpList[2];
							}
							hide = false;
						} else {
							AppLogger.w(TAG, "decrypt group text failed");
							return null;
						}
					} else {
						// Without a working key, the encrypted body is kept as is, marked
						// raw_encryption and hidden instead of being decrypted.
						if (AKeyManager.getInstance().getWorkingAKey() == null) {
							AppLogger.i(TAG, "recv encryption file message and akey offline, save the raw data.");
							hide = true;
							content = message.getBody();
							chatMessage.setSecurity("raw_encryption");
							oriBody = ref_body;
						} else {
							hide = false;
							content = AKeyManager.getInstance().decryptData(user, message.getBody(), anonymousAKey).trim();
							chatMessage.setSecurity(security);

							if (!TextUtils.isEmpty(ref_body)) {
								oriBody = AKeyManager.getInstance().decryptData(user, ref_body, anonymousAKey).trim();
							}
						}
					}
				}else{
					AppLogger.i(TAG,"recv encr file message from old app ver " + user.getAppVer() + " user");
					oriBody = ref_body;
					content = message.getBody();
					chatMessage.setSecurity(security);
				}
			}catch(AKeyManager.NoWorkingAKey e){
				e.printStackTrace();
				hide = true;
				content = message.getBody();
				chatMessage.setSecurity("raw_encryption");
			}catch(AKeyManager.NoUser e){
				e.printStackTrace();
				hide = true;
				content = message.getBody();
				chatMessage.setSecurity("raw_encryption");
			}catch (Exception e) {
				AppLogger.e(TAG, "decrypt the received file message error:" + message.toXML());
				e.printStackTrace();
				return null;
			}
		} else {
			content = message.getBody();
			chatMessage.setSecurity(security);
			oriBody = ref_body;
		}

		// when the current user is mentioned, keep only the current user in the at-list
		String spec_msg_jsons = "";
		if (chatMessage.getmBeAtJidsList() != null) {
			spec_msg_jsons = chatMessage.getmBeAtJidsList().toString();
		}
		if (spec_msg_jsons.contains(AppConfigManager.getInstance().getUsername())) {
			String myself = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
			try {
				chatMessage.setmBeAtJidsList((JSONArray) (JSONArray.parse(myself)));
			} catch (JSONException e) {
				AppLogger.w(TAG, "recv one at_message,parse be at jids failed");
			}
		}

		chatMessage.setContent(content);

		// An unknown or missing control type falls back to "text". Card and webpage content are
		// parsed from the already decrypted content.
		if ("card".equals(msgType)) {
			chatMessage.setType("card");
			chatMessage.loadsCardInfo(content);
		} else if("articles".equals(msgType)){
			chatMessage.setType("articles");
		} else if ("webpage".equals(msgType)){
			chatMessage.loadShareInfoFromContent(chatMessage.getContent());
			chatMessage.setType(msgType);
		} else {
			chatMessage.setType("text");
		}

		setSecurity(chatMessage, encryption);

		// Reply info is attached only when the referenced id, sender and original body are all
		// non-empty. When the referenced sender is the current user, it is also flagged replyMe.
		if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(oriBody)){
			AppLogger.i(TAG,"recv reply-message and package local message.");
			String refNickName = ref_src.split("@")[0];
			if(AppConfigManager.getInstance().getUsername().equals(refNickName)){
				chatMessage.setReplyInfo("replyMe");
			}
			attachReplyInfo(chatMessage, ref_uid, ref_src, oriBody, ref_org_msg_type,description);
		}
		
		if (hide) {
			chatMessage.setStatus("hide");
		} else {
			chatMessage.setStatus("success");
		}

		// A missing time falls back to the current local time. A missing timestamp is then derived
		// from that time, so both are always set.
		if ((time == null || time.length() == 0)) {
			time = TimeUtils.getCurDateStr();
			AppLogger.e(TAG, "time is error!  local time:" + time);
		}
		if(timestamp == null || timestamp.isEmpty()){
			timestamp = TimeUtils.dateToStr(time);
		}
		chatMessage.setTime(time);
		chatMessage.setTimestamp(timestamp);

		getInstance().handleTopicInText(chatMessage.getContent(),chatMessage.getWith(),chatMessage.getChatType());

		return chatMessage;
	}
	
	/**
	 * A null with returns null without querying, and query exceptions are swallowed and also give
	 * null. seqNo is bound as its decimal string, for example 42 becomes "42".
	 */
	public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
		if (with == null)
			return null;
		ChatMessage chatMessage = null;
		try {
			chatMessage = queryForObject(
					chatMessageRowMapper(),
					"select * from im_msg_his where with =? and seq_no =? ",
					new String[] { with, "" + seqNo });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatMessage;
	}

	/**
	 * A null status maps to an empty string, not to "unread". Sended depends on whether the
	 * current user has read the message, and any unlisted status maps to "unread".
	 */
	public static String transformMessageStatus(Akeychat.MessageStatus serverStatus, boolean myRead) {
		if (serverStatus == null) {
			AppLogger.w(TAG, "server status is empty");
			return "";
		}
		if (Akeychat.MessageStatus.Deleted == serverStatus) {
			return "hide";
		} else if (Akeychat.MessageStatus.Received == serverStatus) {
			return "peer_received";
		} else if (Akeychat.MessageStatus.Readed == serverStatus) {
			return "peer_read";
		} else if (Akeychat.MessageStatus.Destroyed == serverStatus) {
			return "peer_destroyed";
		} else if (Akeychat.MessageStatus.Sended == serverStatus) {
			return myRead ? "read" : "unread";
		} else if (Akeychat.MessageStatus.SomeReaded == serverStatus) {
			return "someone_read";
		} else if (Akeychat.MessageStatus.AllReaded == serverStatus) {
			return "all_read";
		} else if (Akeychat.MessageStatus.SomeDestroyed == serverStatus) {
			return "someone_destroyed";
		} else if (Akeychat.MessageStatus.AllDestroyed == serverStatus) {
			return "all_destroyed";
		} else {
			AppLogger.w(TAG, "other status:" + serverStatus);
			return "unread";
		}
	}
	
	/**
	 * Returns "success" on a zero return code and the IQ error text when the server replies with
	 * an error. It returns null for missing input, no connection, send failure, timeout or a
	 * non-zero return code.
	 */
	public String delSingleChatMsgToServer(String sessionId, List<Long> seqNoList){

		if(null == sessionId){
			AppLogger.w(TAG, "delete-singleChatMsg, sessionId is null");
			return null;
		}

		if(null == seqNoList){
			AppLogger.w(TAG, "delete-singleChatMsg, seqNos is null");
			return null;
		}
		
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(null == connection){
			AppLogger.w(TAG, "connection is null, delete-singleChatMsg failed");
			return null;
		}

		DeleteSingleChatMessageIQ iq = new DeleteSingleChatMessageIQ(sessionId, seqNoList);
		StanzaFilter filter = null;
		StanzaCollector packetCollector = null;
		filter = new StanzaIdFilter(iq.getStanzaId());
		// The collector is created before sending so that a reply arriving immediately is not
		// missed. It matches only on this IQ's stanza id.
		packetCollector = connection.createStanzaCollector(filter);
		try {
			connection.sendStanza(iq);
		} catch (Exception e1) {
			e1.printStackTrace();
			AppLogger.w(TAG, "encounter excp(fail) when delete-singleChatMsg to server.");
			return null;
		}
		DeleteSingleChatMessageIQ result = null;
		try {
			// Waits at most the default Smack reply timeout; a timeout yields null.
			result = (DeleteSingleChatMessageIQ) packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			packetCollector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.w(TAG, "encounter excp(fail) when parse delete-singleChatMsg result.");
			return null;
		}
		if(null == result){
			AppLogger.w(TAG, "encounter excp (no resp) when send delete-singleChatMsg info.");
			return null;
		}
		if (result.getError()!=null) {
			AppLogger.w(TAG, "encounter excp (err code) when send delete-singleChatMsg info."+result.getError().toString());
			return result.getError().toString();
		}
		Akeychat.ChatMessageDeleteResponse delResult = result.getmDelSingleMsgResult();
		if (null != delResult && delResult.getResult().getReturnCode() == 0) {
			AppLogger.i(TAG, "delete-singleChatMsg successful");
			return "success";
		} else {
			AppLogger.i(TAG, "delete-singleChatMsg failed");
			return null;
		}
	}

	/**
	 * Returns null on a null session, no connection, send or receive failure, IQ error or a
	 * non-zero return code. Otherwise it returns a page with the server total count.
	 */
	public ChatMsgPage queryMessageManagementToServer(String userNameJid, String sessionId,int queryCount,int offset,int sortOrder,String filterType){
		long queryStartTime = System.currentTimeMillis();

		if(null == sessionId){
			AppLogger.w(TAG, "query-msgManagement, sessionId is null");
			return null;
		}
		
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(null == connection){
			AppLogger.w(TAG, "connection is null, query-msgManagement failed");
			return null;
		}

		MessageManagementIQ iq = new MessageManagementIQ(sessionId, queryCount, offset, sortOrder, filterType);
		StanzaFilter filter = null;
		StanzaCollector packetCollector = null;
		filter = new StanzaIdFilter(iq.getStanzaId());
		packetCollector = connection.createStanzaCollector(filter);
		try {
			connection.sendStanza(iq);
		} catch (Exception e1) {
			e1.printStackTrace();
			AppLogger.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
			return null;
		}
		MessageManagementIQ result = null;
		try {
			result = (MessageManagementIQ) packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			packetCollector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
			return null;
		}
		if(null == result){
			AppLogger.w(TAG, "encounter excp (no resp) when send query-msgManagement info.");
			return null;
		}
		if (result.getError()!=null) {
			AppLogger.w(TAG, "encounter excp (err code) when send query-msgManagement info."+result.getError().toString());
			return null;
		}
		Akeychat.MessageManagementGetResponse msgMgmtResult = result.getmMsgMgmtResponse();
		if (null != msgMgmtResult && msgMgmtResult.getResult().getReturnCode() == 0) {
			long startParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "query attach file time:" + (startParseMsg - queryStartTime));

			long totalCount = msgMgmtResult.getTotalCount();
			List<String> msgContentList = msgMgmtResult.getMsgContentList();
			AppLogger.i(TAG, "query-msgManagement successful.total count:" + totalCount + ",list size:" + msgContentList.size());

			List<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();

			Stanza stanza;
			ChatMessage chatMsg;
			for (String msgContent : msgContentList) {
				// Empty entries in the server list are skipped, so the page may hold fewer
				// messages than the list size.
				if (!TextUtils.isEmpty(msgContent)) {
					stanza = parsePacket(msgContent);

					long time = System.currentTimeMillis();
					chatMsg = parseStanzaMessage(stanza);
					if (chatMsg == null) {
						AppLogger.w(TAG, "parse msgContent,chat message is null.");
						continue;
					}
					// A message without a timestamp is kept with timestamp "0" instead of being
					// dropped.
					if (TextUtils.isEmpty(chatMsg.getTimestamp())) {
						AppLogger.w(TAG, "illegal chat msg,timestamp is null" + stanza.toXML());
						chatMsg.setTimestamp("0");
					}
					AppLogger.w(TAG, "parseMsg time:" + (System.currentTimeMillis() - time));

                    // A file still marked undownload that already exists under the user file path
                    // is switched to download, with its local path as source.
                    if("file".equals(chatMsg.getType())
                            && "undownload".equals(chatMsg.getAttachment().getFileStatus())){
                        String fileName = chatMsg.getAttachment().getFilename();
                        String uriStr = FileUtils.getUserFilePath() + fileName;
                        if (FileUtils.checkPathValid(uriStr)) {
                            chatMsg.getAttachment().setFileStatus("download");
                            chatMsg.getAttachment().setSrcUri(uriStr);
                        }
                    }

					chatMsgList.add(chatMsg);
				}
			}
			long endParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "parse attach file time:" + (endParseMsg - startParseMsg));

			ChatMsgPage page = new ChatMsgPage();
			page.setTotalCount(totalCount);
			page.setmChatMsgs(chatMsgList);
			return page;
		}else {
			AppLogger.w(TAG, "query-msgManagement failed");
			return null;
		}
	}

	/**
	 * Unlike the management query, send and receive failures throw IQException OFFLINE instead of
	 * returning null. A non-zero return code still returns null.
	 */
	public ChatMsgPage queryMessageForCapacityManagement(String userNameJid, String sessionId,int queryCount,int offset,String filterType, Akeychat.ResultSortType resultSortType){
		long queryStartTime = System.currentTimeMillis();
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(null == connection){
			AppLogger.w(TAG, "connection is null, query-msgManagement failed");
			return null;
		}

		CapacityManageIQ iq = new CapacityManageIQ(userNameJid, sessionId, queryCount, offset, filterType, resultSortType);
		StanzaFilter filter = null;
		StanzaCollector packetCollector = null;
		filter = new StanzaIdFilter(iq.getStanzaId());
		packetCollector = connection.createStanzaCollector(filter);
		try {
			connection.sendStanza(iq);
		} catch (Exception e1) {
			e1.printStackTrace();
			AppLogger.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
			throw new IQException(IQException.OFFLINE);
		}
		CapacityManageIQ result = null;
		try {
			result = (CapacityManageIQ) packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			packetCollector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
			throw new IQException(IQException.OFFLINE);
		}

		if (null == result) {
			AppLogger.w(TAG, "encounter excp (no resp) when send query-msgManagement info.");
			return null;
		}
		Akeychat.CapacityManagementGetResponse msgMgmtResult = result.getResponse();
		if (null != msgMgmtResult && msgMgmtResult.getResult().getReturnCode() == 0) {
			long startParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "query attach file time:" + (startParseMsg - queryStartTime));

			long totalCount = msgMgmtResult.getTotalCount();
			List<String> msgContentList = msgMgmtResult.getMsgContentList();
			AppLogger.i(TAG, "query-msgManagement successful.total count:" + totalCount + ",list size:" + msgContentList.size());

			List<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();

			Message packet;
			ChatMessage chatMsg;
			for (String msgContent : msgContentList) {
				if (!TextUtils.isEmpty(msgContent)) {
					packet = parsePacket(msgContent);

					long time = System.currentTimeMillis();
					chatMsg = parseStanzaMessage(packet);
					AppLogger.w(TAG, "parseMsg time:" + (System.currentTimeMillis() - time));

					// Null and hidden messages are skipped, so the page can hold fewer messages
					// than the server list and totalCount.
					if(chatMsg == null || "hide".equals(chatMsg.getStatus())){
						AppLogger.w(TAG, "parse msgContent,chat message is null or status is hide.");
						continue;
					}

                    if("file".equals(chatMsg.getType()) && chatMsg.getAttachment() != null
                            && "undownload".equals(chatMsg.getAttachment().getFileStatus())){
                        String fileName = chatMsg.getAttachment().getFilename();
                        String uriStr = FileUtils.getUserFilePath() + fileName;
                        if (FileUtils.checkPathValid(uriStr)) {
							AppLogger.i(TAG, "file exists in phone files.fileName:" +  chatMsg.getAttachment().getFilename());
                            chatMsg.getAttachment().setFileStatus("download");
                            chatMsg.getAttachment().setSrcUri(uriStr);
                        }
                    }
					chatMsgList.add(chatMsg);
				}
			}
			long endParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "parse attach file time:" + (endParseMsg - startParseMsg));

			ChatMsgPage page = new ChatMsgPage();
			page.setTotalCount(totalCount);
			page.setmChatMsgs(chatMsgList);
			return page;
		}else {
			AppLogger.w(TAG, "query-msgManagement failed");
			return null;
		}
	}
    private static PriorityBlockingQueue<PriorityTask> pendingQueue;
    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfoMap;
    private DataBaseHelper dbHelper = null;
    private boolean isLoaded = false;

	/**
	 * Column indexes cached for assembleMessage. The -1 values stand until load runs, and load
	 * expects exactly six indexes in the order listed.
	 */
	private static class CapabilityFlags{
		static boolean initialized ;
		static short _idIndex= -1;
		static short contentTypeIndex = -1;
		static short timestampIndex=-1;
		static short destroyIndex=-1;
		static short attrIndex = -1;
		static short targetsIndex = -1;
		static void load(short... flags){
			_idIndex = flags[0];
			contentTypeIndex = flags[1];
			timestampIndex = flags[2];
			destroyIndex = flags[3];
			attrIndex = flags[4];
			targetsIndex = flags[5];
			initialized = true;
		}
	}

    //查询消息管理 start
    public ChatMsgPage queryMessageManagementToServer(
            long directoryId,
            int startIndex,
            int pageSize) {
        // The start time feeds only the timing logs below.
        long starttime = System.currentTimeMillis();
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null, query-msgManagement failed");
            return null;
        }
        MiyunMessageDirectoryQueryIq iqQuery = new
                MiyunMessageDirectoryQueryIq(directoryId, startIndex, pageSize);
        // The collector is created before sendStanza so a reply that arrives quickly is still
        // captured. The stanza-id filter accepts only the reply to this request.
        StanzaIdFilter stanzaFilter = new StanzaIdFilter(iqQuery.getStanzaId());
        StanzaCollector stanzaCollector =
                connection.createStanzaCollector(stanzaFilter);
        try {
            connection.sendStanza(iqQuery);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            return null;
        }

        MiyunMessageDirectoryQueryIq iqResult = null;
        try {
            // nextResult returns null on timeout. A reply of another type fails the cast, the
            // ClassCastException is caught by the catch, and the method returns null.
            iqResult = (MiyunMessageDirectoryQueryIq)
                    stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            return null;
        }
        if (iqResult == null) {
            AppLogger.warn("MessageManager", "encounter excp (no resp) when send query-msgManagement info.");
            return null;
        }
        if (iqResult.getError() != null) {
            AppLogger.warn("MessageManager", "encounter excp (err code) when send query-msgManagement info." + iqResult.getError().toString());
            return null;
        }
        Akeychat.MiyunMessageDirectoryQueryResponse msgDirectoryQueryResp = iqResult.getResponse();
        // Every failure path in this method returns null: no connection, send error, timeout,
        // error IQ or non-zero return code. Callers cannot tell these apart.
        if (msgDirectoryQueryResp != null && msgDirectoryQueryResp.getResult().getReturnCode() == 0) {
            long tempTime = System.currentTimeMillis();
            AppLogger.warn("MessageManager","query attach file time:" + (tempTime - starttime));
            // totalCount is the server's total for the directory, used for paging. It is not the
            // size of this page.
            long totalCount = msgDirectoryQueryResp.getTotalCount();
            List<String> msgContents = msgDirectoryQueryResp.getMsgContentList();
            AppLogger.info("MessageManager", "query-msgManagement successful." +
                    "total count:" + totalCount + ",list size:" + msgContents.size());
            List<ChatMessage> mChatMsgs = new ArrayList<>();
            // Empty entries and entries that fail to parse are dropped. The page can therefore
            // hold fewer messages than were received, and totalCount is the server's figure, not
            // the list size. For example, totalCount 120 with pageSize 20 gives at most 20
            // messages here.
            for (String msgContent : msgContents) {
                if (!TextUtils.isEmpty(msgContent)) {
                    Message packet = MessageManager.parsePacket(msgContent);
                    long parseTime = System.currentTimeMillis();
                    ChatMessage chatMessage = parseStanzaMessage(packet);
                    AppLogger.warn("MessageManager","parseMsg time:" + (System.currentTimeMillis()-parseTime));
                    if (chatMessage == null) {
                        AppLogger.warn("MessageManager", "parse msgContent,chat message is null.");
                    } else {
                        //未下载的文件若本地已存在，则标记为已下载
                        if ("file".equals(chatMessage.getType())) {
                            // Matching is by file name alone under the user file path. Any
                            // existing file with that name marks the message as downloaded and
                            // points srcUri at it.
                            if ("undownload".equals(chatMessage.getAttachment().getFileStatus())) {
                                String userPath = FileUtils.getUserFilePath() +
                                        chatMessage.getAttachment().getFilename();
                                if (FileUtils.checkPathValid(userPath)) {
                                    chatMessage.getAttachment().setFileStatus("download");
                                    chatMessage.getAttachment().setSrcUri(userPath);
                                }
                            }
                        }
                        mChatMsgs.add(chatMessage);
                    }
                }
            }

            AppLogger.warn("MessageManager","parse attach file time:" +
                    (System.currentTimeMillis() - tempTime));
            ChatMsgPage chatMsgPage = new ChatMsgPage();
            chatMsgPage.setTotalCount(totalCount);
            chatMsgPage.setmChatMsgs(mChatMsgs);

            return chatMsgPage;

        } else {
            AppLogger.warn("MessageManager", "query-msgManagement failed");
            return null;
        }
    }

    private ChatMessage parseStanzaMessage(Stanza packet) {
        if (!(packet instanceof Message)) {
            AppLogger.warn("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        Message message = (Message) packet;

        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        // A message already stored locally with the same unique id is returned as is, and the
        // server copy is not parsed.
        ChatMessage chatMessage =
                getOneMessageByUniqueId((String) properties.get("message.prop.id"));
        if (chatMessage != null) {
            return chatMessage;
        }
        String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
        String chatType = (String) properties.get("message.prop.chattype");
        String type = (String) properties.get("message.prop.type");

        // ctrlMsgType is checked before type. A media control type wins even when type is
        // "message.prop.type.chat".
        if ("image".equals(ctrlMsgType) ||
                "audio".equals(ctrlMsgType) ||
                "video".equals(ctrlMsgType) ||
                "file".equals(ctrlMsgType)) {
            if (ChatMessage.isGeneralizedSingleMessage(chatType)) {
                //多媒体单聊
                chatMessage = parseFileMessage(message);
            } else {
                //多媒体多聊
                chatMessage = parseMessage(message);
            }
        } else if ("message.prop.type.chat".equals(type)
                || "card".equals(ctrlMsgType)
                || "articles".equals(ctrlMsgType)) {            //文本消息
            chatMessage = parseTxtMessage(message);
        } else { //其他类型的消息
            AppLogger.warn("MessageManager", "ctrlType:" + ctrlMsgType
                    + " chatType:" + chatType + " type:" + type);
        }

        return chatMessage;
    }
    //查询消息管理 end

    //重新设置消息目录
    public Observable<Boolean> resetMsgsDirectory(final long directoryId, final List<Long> ids) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
                XMPPConnection connection = connectionMgr.getConnection();
                if (connection == null) {
                    AppLogger.warn("MessageManager", "connection is null when delete classify");
                    e.onNext(false);
                    e.onComplete();
                    return;
                }

                // The given ids are moved into directoryId on the server.
                MiyunMessageSetIq miyunMsgSetIq = new MiyunMessageSetIq(directoryId, ids);

                StanzaIdFilter idFilter =
                        new StanzaIdFilter(miyunMsgSetIq.getStanzaId());
                StanzaCollector msgSetIqCollector =
                        connection.createStanzaCollector(idFilter);

                try {
                    connection.sendStanza(miyunMsgSetIq);
                    Stanza childStanza =
                            msgSetIqCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    // Only a reply of the matching type with return code 0 emits true. A non-zero
                    // code, a timeout (null reply) or a reply of another type emits nothing, so
                    // subscribers see only onComplete and never a false.
                    if ((childStanza instanceof MiyunMessageSetIq)) {
                        MiyunMessageSetIq msgSetIq = (MiyunMessageSetIq) childStanza;
                        if (msgSetIq.getResponse().getResult().getReturnCode() == 0) {
                            e.onNext(true);
                        }
                    }
                } catch (Exception e1) {
                    // Only an exception emits false. onComplete follows on every path.
                    e1.printStackTrace();
                    e.onNext(false);
                }
                e.onComplete();
            }
        });
    }

    public static void handleAKCloudFavoriteEvent(final String uniqueId, String messageid) {
        // Only messages registered in the collect map are moved to directory 1. Others are
        // ignored.
        if (MessageManager.getInstance().getCollectMsg().get(uniqueId) != null) {
            AppLogger.info("MessageManager", "collect msg " + uniqueId + " to collection");
            List<Long> ids = new ArrayList<>();
            // messageid must be a decimal long; otherwise parseLong throws NumberFormatException
            // before any request is made.
            ids.add(Long.parseLong(messageid));
            // The request runs on the io scheduler and onNext runs on the main thread, where the
            // directory counts and toasts are updated.
            MessageManager.getInstance().resetMsgsDirectory(1, ids)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new SafeObserver<Boolean>() {
                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        // Counts change locally only after the server accepted the move: item 0
                        // goes down by one and item 1 goes up by one. A missing item is skipped.
                        Directory defaultDir = MessageManager.getInstance().getClassifyItem(0);
                        Directory collectDir = MessageManager.getInstance().getClassifyItem(1);
                        if (defaultDir != null) {
                            defaultDir.setCount(defaultDir.getCount() - 1);
                        }
                        if (collectDir != null) {
                            collectDir.setCount(collectDir.getCount() + 1);
                        }
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId
                                (R.string.collect_success)));
                    } else {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId
                                (R.string.collect_fail)));
                    }
                    // The entry leaves the collect map only here, inside onNext. When the request
                    // completes without emitting, the uniqueId stays in the map.
                    MessageManager.getInstance().getCollectMsg().remove(uniqueId);
                }
            });
        }
    }

    //查询分类接口
    public List<Akeychat.MiyunDirectory> queryClassifyFromServer() {
        List<Akeychat.MiyunDirectory> miyunDirectoryList = null;
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null");
            return miyunDirectoryList;    //fail
        }
        // The query is sent with an empty string.
        MiyunDirectoryQueryIq miyunDirQueryIq = new MiyunDirectoryQueryIq("");

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirQueryIq.getStanzaId());
        StanzaCollector stanzaCollector = connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirQueryIq);
            Stanza stanza = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if ((stanza instanceof MiyunDirectoryQueryIq)) {
                MiyunDirectoryQueryIq miyunDirectoryQueryIq = (MiyunDirectoryQueryIq) stanza;
                miyunDirectoryList = miyunDirectoryQueryIq.getResponse().getMiyunDirectoryList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stanzaCollector.cancel();
        }
        return miyunDirectoryList;
    }

    //创建目录接口
    public long createClassifyFromServer(String directoryName) {
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null when create classify");
            return -1;
        }

        MiyunDirectoryCreateIq miyunDirCreateIq = new MiyunDirectoryCreateIq(directoryName, 0);

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirCreateIq.getStanzaId());
        StanzaCollector dirCreateStanzaCollector = connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirCreateIq);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Stanza childStanza;
        try {
            // A timed-out wait returns null rather than throwing, so it ends in -1 below. Only an
            // interrupt while waiting throws IQException TIMEOUT.
            childStanza = dirCreateStanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());


        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        }
        if ((childStanza instanceof MiyunDirectoryCreateIq)) {
            MiyunDirectoryCreateIq resultIq = (MiyunDirectoryCreateIq) childStanza;
            Akeychat.MiyunDirectoryCreateResponse response = resultIq.getResponse();
            // A non-zero return code throws AKStrException with the server's description instead
            // of returning -1.
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }

            return response.getDirectoryId();
        }
        return -1;
    }

    //删除目录接口
    public boolean deleteClassifyFromServer(long directoryId) {
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null when delete classify");
            return false;
        }

        MiyunDirectoryDeleteIq miyunDirDeleteIq = new MiyunDirectoryDeleteIq(directoryId);

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirDeleteIq.getStanzaId());
        StanzaCollector dirDeleteStanzaCollector =
                connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirDeleteIq);

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Stanza childstanza;
        try {
            childstanza = dirDeleteStanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());

        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        }

        if ((childstanza instanceof MiyunDirectoryDeleteIq)) {
            MiyunDirectoryDeleteIq resultIq = (MiyunDirectoryDeleteIq) childstanza;

            Akeychat.MiyunDirectoryDeleteResponse response = resultIq.getResponse();
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }
            return true;
        }
        return false;
    }

    //修改目录接口
    public boolean modifyClassifyFromServer(long directoryId, String directoryName) {
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null when modify classify");
            return false;
        }
        MiyunDirectoryModifyIq miyunDirModifyIq =
                new MiyunDirectoryModifyIq(directoryName, directoryId);

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirModifyIq.getStanzaId());
        StanzaCollector dirModifyStanzaCollector = connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirModifyIq);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Stanza childstanza;
        try {
            childstanza = dirModifyStanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());

        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        }

        if ((childstanza instanceof MiyunDirectoryModifyIq)) {
            MiyunDirectoryModifyIq resultIq = (MiyunDirectoryModifyIq) childstanza;

            Akeychat.MiyunDirectoryModifyResponse response = resultIq.getResponse();
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }
            return true;
        }
        return false;
    }

    public static ChatMessage generateOneImageMessage(String abp, String with, String chatType,
                                                      String attention, String destroyType, int noshotLength, String destroyEffect,
                                                      ChatMessage replyMsg) {
        ChatMessage chatMessage = new ChatMessage();
        long nowTime = TimeUtils.getRightTime();

        boolean needEncrypt = AkeyChatUtils.needEncryption(chatType, with);         //是否需要加密

        chatMessage.setReadStatus("read");
        chatMessage.setDir("send_message");
        // Runs before getUserMe so the sender JID can be read.
        UserManager.getInstance().checkUserMe();
        chatMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMessage.setType("image");
        chatMessage.setmAttention(attention);
        chatMessage.setContent(StringUtils2.getStrByResId((R.string.you_send_a_picture)));
        chatMessage.setTime(TimeUtils.getDate(nowTime));
        chatMessage.setTimestamp(Long.toString(nowTime));
        chatMessage.setSecurity(needEncrypt ? "encryption" : "plain");

        // encrypt_ver is set only for encrypted messages. Plain messages keep the ChatMessage
        // default.
        if (needEncrypt) {
            chatMessage.setEncryptVer(1);      //如果确定使用AES加密，就可以在填充信息时候填充encrypt_ver=1
        }

        MessageManager.setSecurity(chatMessage, needEncrypt);   //根据是否加密设置安全类型

        chatMessage.setChatType(chatType);
        chatMessage.setWith(with);

        Attachment attachment = new Attachment();
        // "antiShot" is stored as burn_after_read. This branch also fills originUri and antiShot,
        // and it never attaches reply content; only the other branch calls inflateReplyContent.
        if ("antiShot".equals(destroyType)) {
            chatMessage.setDestroy("burn_after_read");       //destroy属性
            attachment.setSrcUri(abp);
            attachment.setOriginUri(abp);

            attachment.setOriginTextLen(noshotLength);
            attachment.setAntiShot(1);

            // A non-zero noshotLength switches the preview text to the burn string. With zero, the
            // picture text set above remains.
            if (noshotLength != 0) {
                chatMessage.setContent(StringUtils2.getStrByResId((R.string.you_send_a_burn)));
            }

            if (destroyEffect != null) {
                attachment.setNoshotEffect(destroyEffect);
            }
        } else {
            attachment.setSrcUri(abp);

            // Any other destroyType is stored unchanged, including null.
            chatMessage.setDestroy(destroyType);

            MessageManager.inflateReplyContent(attachment, replyMsg);
        }

        // An existing "<path>.thumb" file is reused, and its bitmap size gives width and height.
        // Otherwise a thumbnail is generated from the source image.
        String thumbImgPath = abp + ".thumb";
        if (FileUtils.checkPathValid(thumbImgPath)) { //存在缩略图文件
            int[] thumbSize = ImageUtils.readBitmapSize(thumbImgPath);
            attachment.setWidth(Integer.toString(thumbSize[0]));
            attachment.setHeight(Integer.toString(thumbSize[1]));
            attachment.setThumbUri(thumbImgPath);
        } else {
            //生成缩略图
            ImageThumbInfo imgThumbInfo = AkeyChatUtils.generateAKImageThumb(abp);
            attachment.setWidth(Integer.toString(imgThumbInfo.width));
            attachment.setHeight(Integer.toString(imgThumbInfo.height));
            attachment.setThumbUri(imgThumbInfo.thumbUri);
        }

        chatMessage.setAttachment(attachment);

        // The unique id is assigned last, after all fields are filled.
        chatMessage.setUniqueId(StringUtils2.genMessageUniqueId());

        return chatMessage;
    }

    public ChatMessage generateOneImageMessage(Uri uri, String jid,
                                               String chatType, String from, String destroyEffect,
                                               int noshotLength, String noshotEffect,
                                               ChatMessage replyMsg) {
        String absolutePath = FileUtils.getPath(AppContext.get(), uri);

        // Arguments bind by position, not by name: from becomes attention, destroyEffect becomes
        // destroyType, and noshotEffect becomes destroyEffect.
        return generateOneImageMessage(absolutePath, jid, chatType, from, destroyEffect,
                noshotLength, noshotEffect, replyMsg);
    }
    public Observable<ChatMessage> generateOneImageMessageByRx(final Uri uri, final String jid,
                                                      final String chatType, final String from, final String destroyEffect,
                                                      final int noshotLength, final String noshotEffect,
                                                      final ChatMessage replyMsg) {
        // Nothing runs until subscription, and the work runs on the subscribing thread. An
        // exception thrown while building reaches subscribers through onError.
        return Observable.create(new ObservableOnSubscribe<ChatMessage>() {
            @Override
            public void subscribe(ObservableEmitter<ChatMessage> e) throws Exception {
                ChatMessage chatMessage = generateOneImageMessage(uri, jid, chatType, from, destroyEffect, noshotLength, noshotEffect, replyMsg);
                e.onNext(chatMessage);
                e.onComplete();
            }
        });
    }

    /**
     * Every default builder starts as never_burn until the caller sets another destroy value.
     */
    private static ChatMessageBuilder createDefaultBuilder() {
        ChatMessageBuilder builder = new ChatMessageBuilder();
        builder.setDestroy("never_burn");
        return builder;
    }

    public static ChatMessageBuilder generateDefaultImageMessageBuilder(String abp) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setSrcPath(abp).setMessageContentType("image");
        return builder;
    }

    public static ChatMessageBuilder generateDefaultTextMessageBuilder(String content) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("text")
                .setContent(content);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultCardMessageBuilder(String wing, String content) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("card")
                .setCardName(wing)
                .setContent(content);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultVideoMessageBuilder(
            String videoPath, String thumbnailPath) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("video")
                .setSrcPath(videoPath)
                .setThumbnailPath(thumbnailPath);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultFileMessageBuilder(String path, boolean imageFile) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder
                .setMessageContentType("file")
                .setSrcPath(path)
                .setImageFile(imageFile);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultAudioMessageBuilder(
            String audioPath,
            int audioDuration) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("audio")
                .setSrcPath(audioPath)
                .setAudioLen(audioDuration);
        return builder;
    }

    public static ChatMessage generateOneImageMessage(ChatMessageBuilder builder) {
        // Positional mapping: getDestroy() fills destroyType, which is compared with "antiShot",
        // and getDestroyType() fills destroyEffect.
        return generateOneImageMessage(
                builder.getSrcFilePath(),
                builder.getWith(),
                builder.getChatType(),
                builder.getAttention(),
                builder.getDestroy(),
                builder.getNoshotLength(),
                builder.getDestroyType(),
                builder.getReplyedMessage());
    }
    public static Observable<ChatMessage> generateOneImageMessageByRX(ChatMessageBuilder builder) {
        // The message is built when flatMap applies, at emission on the subscribing thread, not
        // when this method is called.
        return Observable.just(builder).flatMap(new Function<ChatMessageBuilder, Observable<ChatMessage>>() {
            @Override
            public Observable<ChatMessage> apply(ChatMessageBuilder builder) {
                return Observable.just(generateOneImageMessage(builder));
            }
        });
    }

    /**
     * Unlike the image path, this method does not call checkUserMe before getUserMe.
     */
    public static ChatMessage generateOneVideoMessage(ChatMessageBuilder builder) {
        ChatMessage mChatMessage = new ChatMessage();
        long time = TimeUtils.getRightTime();
        boolean security = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        mChatMessage.setReadStatus("read");
        mChatMessage.setDir("send_message");
        mChatMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
        mChatMessage.setType("video");

        String destroy = builder.getDestroy();

        // Only "antiShot" is renamed to burn_after_read; any other value is kept as given.
        if ("antiShot".equals(destroy)) {     //如果是阅后即焚倒计时
            mChatMessage.setDestroy("burn_after_read");
        } else {
            mChatMessage.setDestroy(destroy);
        }

        mChatMessage.setmAttention(builder.getAttention());
        mChatMessage.setContent(StringUtils2.getStrByResId((R.string.you_send_a_video)));
        mChatMessage.setTime(TimeUtils.getDate(time));
        mChatMessage.setTimestamp(time + "");
        mChatMessage.setSecurity(security ? "encryption" : "plain");
        if (security) {
            mChatMessage.setEncryptVer(1);      //如果确定使用AES加密，就可以在填充信息时候填充encrypt_ver=1
        }
        MessageManager.setSecurity(mChatMessage, security);   //根据是否加密设置安全类型

        mChatMessage.setChatType(builder.getChatType());
        mChatMessage.setWith(builder.getWith());

        Attachment attachment = new Attachment();

        attachment.setSrcUri(builder.getSrcFilePath());
        // Replaced below in both branches. When the given thumbnail path is invalid, a thumbnail
        // is generated from the video source path instead.
        attachment.setThumbUri(builder.getThumbnailPath());
        //generate thumb img
        String thumbImgPath = builder.getThumbnailPath();

        if (FileUtils.checkPathValid(thumbImgPath)) { //存在缩略图文件
            int[] thumbSize = ImageUtils.readBitmapSize(thumbImgPath);
            attachment.setWidth(Integer.toString(thumbSize[0]));
            attachment.setHeight(Integer.toString(thumbSize[1]));
            attachment.setThumbUri(thumbImgPath);
        } else {
            //生成缩略图
            ImageThumbInfo imgThumbInfo = AkeyChatUtils.generateAKImageThumb(builder.getSrcFilePath());
            attachment.setWidth(Integer.toString(imgThumbInfo.width));
            attachment.setHeight(Integer.toString(imgThumbInfo.height));
            attachment.setThumbUri(imgThumbInfo.thumbUri);
        }

        // Reply content is attached whatever the destroy setting, unlike the image path.
        MessageManager.inflateReplyContent(attachment, builder.getReplyedMessage());

        // The file is local, so it starts as downloaded and needs no fetch.
        attachment.setFileStatus("download");   //本地下载完毕
        mChatMessage.setAttachment(attachment);

        mChatMessage.setUniqueId(StringUtils2.genMessageUniqueId());

        return mChatMessage;
    }

    public ChatMessage generateOneFileMessage(Uri uri, String jid,
                                              String chatType, String destroyEffect, String noshotEffect,
                                              ChatMessage replyMsg) {
        // The uri string is tried first as a plain file path and resolved through the content
        // resolver only when that path is invalid.
        String abPath = uri.toString();
        if (!FileUtils.checkPathValid(abPath)) { //uri不是有效路径时，按媒体库uri解析出路径
            abPath = FileUtils.getPath(AppContext.get(), uri);
        }
        AppLogger.info("MessageManager", "send file uri: " + uri + ", destroy: " + destroyEffect + " to: " + jid + ",abp:" + abPath);
        return generateOneFileMessage(abPath, jid, chatType, destroyEffect, noshotEffect, replyMsg);
    }

    /**
     * Attachment path lists keyed by createTime, shared by all callers and created lazily on first
     * use. Entries mirror rows in the simple_data table.
     */
    private static LongSparseArray<JSONArray> attachPathCache;

    public ChatMessage generateOneFileMessage(String filePath,
                                              String with, String chatType, String destroy, String attention, ChatMessage replyedMessage) {
        ChatMessage oneMsg = new ChatMessage();
        long curTime = TimeUtils.getRightTime();
        // The encryption decision depends on both the chat type and the peer. It drives three
        // fields below: encryptVer (set only when encrypted), the security string, and
        // setSecurity.
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);

        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("file");
        // "antiShot" is stored as burn_after_read. Any other value, including null, is stored
        // unchanged.
        if ("antiShot".equals(destroy)) {
            oneMsg.setDestroy("burn_after_read");
        } else {
            oneMsg.setDestroy(destroy);
        }
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        oneMsg.setmAttention(attention);
        oneMsg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
        oneMsg.setTime(TimeUtils.getDate(curTime));
        oneMsg.setTimestamp("" + curTime);
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(chatType);
        oneMsg.setWith(with);
        Attachment attachment = new Attachment();
        // srcUri is set even when the file is missing. Only size depends on the file existing, so
        // a missing file leaves size unset.
        attachment.setSrcUri(filePath);
        final File f = new File(filePath);
        if (f.exists()) {
            attachment.setSize("" + f.length());
            attachment.setSrcUri(filePath);
        }
        attachment.setFileStatus("download");

        // Reply fields are filled before the image branch, which may still add thumb fields to the
        // same attachment.
        inflateReplyContent(attachment, replyedMessage);
        oneMsg.setAttachment(attachment);
        if (ImageUtils.isImage(filePath)) {
            oneMsg.setImageFile(true);
            ImageThumbInfo thumbInfo = AkeyChatUtils.generateAKImageThumb(filePath);
            // Without a thumbnail the message is still returned, but with status "error" and no
            // width, height or thumb fields. Callers must check the status.
            if (thumbInfo != null) {
                attachment.setThumbUri(thumbInfo.thumbPath);
                attachment.setWidth(Integer.toString(thumbInfo.width));
                attachment.setHeight(Integer.toString(thumbInfo.height));
                // Thumb size is the byte length of the generated thumb file, as a decimal string.
                attachment.setThumbSize(Long.toString(new File(thumbInfo.thumbPath).length()));
            } else {
                AppLogger.w("MessageManager", "return null send failed");
                oneMsg.setStatus("error");
            }
        } else {
            oneMsg.setImageFile(false);
        }
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        return oneMsg;
    }

    /**
     * Returns null when the card's user or group can't be resolved. For a non-friend or a group
     * the sender isn't in, a toast event is posted first.
     */
    public static ChatMessage generateOneCardMessage(ChatMessageBuilder builder) {
        JSONObject obj = new JSONObject();
        ChatMessage replyMsg = builder.getReplyedMessage();

        ChatMessage oneMsg = new ChatMessage();
        String content = builder.getContent();
        String name = builder.getCardName();
        // A non-empty content is used as the card JSON as is, and no lookup happens. Only an empty
        // content is built from the card name and type.
        if (TextUtils.isEmpty(content)) {
            // Strips any domain, for example "alice@host" becomes "alice". The lookups below use
            // this bare name.
            String realName = name.contains("@") ? name.split("@")[0] : name;
            if ("single".equals(builder.getCardType())) {
                User acardUser;
                // A card for oneself is taken from the local user, not from the user lookup.
                if (AppConfigManager.getInstance().getUsername().equals(realName)) {
                    acardUser = UserManager.getInstance().getUserMe();
                    if (acardUser == null) {
                        AppLogger.w("MessageManager", "unknow error,send card failed");
                        return null;
                    }
                } else {
                    acardUser = UserManager.getInstance().getUserInfoByName(realName, false, false);
                    if (acardUser == null) {
                        AppLogger.w("MessageManager", "unknow error:" + realName);
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.not_friend_ship_snd_card_msg_failed)));
                        return null;
                    }
                }
                // Single cards keep the full name as given, while group cards store the bare name.
                obj.put("name", name);
                obj.put("nickname", acardUser.getDisplayNickName());
                obj.put("akeyid", acardUser.getAkeyId());
                obj.put("photo_thumb_url", acardUser.getHeadImgThumb());
                obj.put("card_type", "single");

                builder.setCardAKeyID(acardUser.getAkeyId()).setCardNickname(acardUser.getNickName()).
                        setCardType("single").setCardAvatarUrl(acardUser.getHeadImgThumb());
            } else if ("group".equals(builder.getCardType())) {
                Group acardGroup = GroupManager.getInstance().getGroupBySimpleName(realName);
                if (acardGroup == null || realName == null) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.exclude_in_group_cannt_snd_card_msg)));
                    return null;
                }
                obj.put("name", realName);
                obj.put("nickname", acardGroup.getNickName());
                obj.put("akeyid", acardGroup.getAkeyId());
                obj.put("photo_thumb_url", acardGroup.getAvatarUrl());
                obj.put("card_type", "group");

                builder.setCardAKeyID(acardGroup.getAkeyId()).setCardNickname(acardGroup.getNickName()).
                        setCardType("group").setCardAvatarUrl(acardGroup.getAvatarUrl());
            } else if ("channel".equals(builder.getCardType())) {
                obj.put("name", name);
                obj.put("nickname", builder.getCardNickname());
                obj.put("akeyid", builder.getCardAKeyID());
                obj.put("photo_thumb_url", builder.getCardAvatarUrl());
                obj.put("card_type", "channel");
            } else if ("bot".equals(builder.getCardType())) {
                obj.put("name", name);
                obj.put("nickname", builder.getCardNickname());
                obj.put("akeyid", builder.getCardAKeyID());
                obj.put("photo_thumb_url", builder.getCardAvatarUrl());
                obj.put("card_type", "bot");
            }
            content = obj.toString();
            AppLogger.i("MessageManager", "content:" + content);
        }
        boolean isEncrypted = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("card");
        oneMsg.setDestroy("never_burn");
        oneMsg.setmAttention(builder.getAttention());
        oneMsg.setContent(content);
        // Card fields on the message are parsed back from the final content string. This is why
        // content must be valid card JSON even when the caller supplied it.
        oneMsg.loadsCardInfo(content);
        oneMsg.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
        oneMsg.setTimestamp("" + TimeUtils.getRightTime());
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(builder.getChatType());
        oneMsg.setWith(builder.getWith());
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        if (replyMsg != null) {
            final Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            oneMsg.setAttachment(attachment);
        }
        return oneMsg;
    }

    public static ChatMessage generateOneShareWebMessage(ChatMessageBuilder builder) {
        ChatMessage replyMsg = builder.getReplyedMessage();

        ChatMessage oneMsg = new ChatMessage();

        Akeychat.AKWebShare.Builder akWebShareBuilder = Akeychat.AKWebShare.newBuilder();

        akWebShareBuilder.setTitle(builder.getWebTitle());
        akWebShareBuilder.setDescription(builder.getWebDes());
        akWebShareBuilder.setWebUrl(builder.getWebUrl());
        akWebShareBuilder.setWebLogoUrl(builder.getWebThumbUrl());
        akWebShareBuilder.setAppId(builder.getAppId());
        akWebShareBuilder.setAppName(builder.getAppName());
        akWebShareBuilder.setAppSmallIcon(builder.getAppIcon());

        Akeychat.AKWebShare akWebShare = akWebShareBuilder.build();
        // Content is the Base64 of the serialized AKWebShare protobuf. The next block parses it
        // back from that form.
        String content = Base64Codec.encodeBytes(akWebShare.toByteArray());
        boolean isEncrypted = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("webpage");
        oneMsg.setDestroy("never_burn");
        oneMsg.setmAttention(builder.getAttention());
        oneMsg.setContent(content);
        oneMsg.loadShareInfoFromContent(content);
        oneMsg.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
        oneMsg.setTimestamp("" + TimeUtils.getRightTime());
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(builder.getChatType());
        oneMsg.setWith(builder.getWith());
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        if (replyMsg != null) {
            final Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            oneMsg.setAttachment(attachment);
        }
        return oneMsg;
    }

    public static ChatMessage generateOneFileMessage(ChatMessageBuilder builder) {
        return MessageManager.getInstance().generateOneFileMessage(
                builder.getSrcFilePath(), builder.getWith(),
                builder.getChatType(), builder.getDestroy(), builder.getAttention(), builder.getReplyedMessage());
    }

    public static ChatMessage generateOneAudioMessage(ChatMessageBuilder builder) {
        return MessageManager.getInstance().generateOneAudioMessage(
                builder.getSrcFilePath(), builder.getWith(),
                builder.getChatType(), builder.getDestroy(), builder.getAttention(), builder.getAudioLen(),
                builder.getReplyedMessage());
    }

    /**
     * The Uri is resolved to a file path here; the path overload does the rest.
     */
    public ChatMessage generateOneAudioMessage(Uri uri, String with, String chatType, String destroy, String attention, int playTime,
                                               ChatMessage replyedMessage) {
        String absoluteFilePath = FileUtils.getPath(AppContext.get(), uri);
        AppLogger.i("MessageManager", "send audio uri: " + uri + ", destroy: " + destroy + " to: " + with + ",abp:" + absoluteFilePath);
        return generateOneAudioMessage(absoluteFilePath, with, chatType, destroy, attention, playTime, replyedMessage);
    }

    public ChatMessage generateOneAudioMessage(String filePath,
                                               String with, String chatType, String destroy, String attention, int playTime,
                                               ChatMessage replyedMessage) {
        ChatMessage oneMsg = new ChatMessage();
        long curTime = TimeUtils.getRightTime();
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);

        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("audio");
        if ("antiShot".equals(destroy)) {
            oneMsg.setDestroy("burn_after_read");
        } else {
            oneMsg.setDestroy(destroy);
        }
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        oneMsg.setmAttention(attention);
        oneMsg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
        oneMsg.setTime(TimeUtils.getDate(curTime));
        oneMsg.setTimestamp("" + curTime);
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(chatType);
        oneMsg.setWith(with);
        Attachment attachment = new Attachment();
        attachment.setSrcUri(filePath);
        attachment.setAudioLength(playTime);
        inflateReplyContent(attachment, replyedMessage);
        attachment.setFileStatus("download");
        oneMsg.setAttachment(attachment);
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        return oneMsg;
    }

    /**
     * Copies quote fields from the replied message; a null reply leaves the attachment untouched.
     * For image, video, audio and file replies, refBody is replaced by the quoted attachment's
     * JSON. That happens only if the JSON parses back into an Attachment; otherwise refBody keeps
     * the plain content.
     */
    public static void inflateReplyContent(Attachment attachment, ChatMessage replyedMessage) {
        if (replyedMessage != null) {
            attachment.setRefUid(replyedMessage.getUniqueId());
            attachment.setRefSrc(replyedMessage.getFrom());
            attachment.setRefBody(replyedMessage.getContent());
            attachment.setRefMsgType(replyedMessage.getType());
            if ("image".equals(replyedMessage.getType()) | "video".equals(replyedMessage.getType()) |
                    "audio".equals(replyedMessage.getType()) | "file".equals(replyedMessage.getType())) {
                Attachment refAttachment = replyedMessage.getAttachment();
                if (refAttachment != null) {
                    String attachmentJsonStr = refAttachment.dumps(false);
                    Attachment parsedAttachment = Attachment.loads(attachmentJsonStr);
                    if (parsedAttachment != null) {
                        attachment.setRefBody(attachmentJsonStr);
                        Akeychat.E2EMessageHead refHead = replyedMessage.getE2EHead();
                        if (refHead != null) {
                            attachment.setRefMsgHead(refHead.toByteArray());
                        }
                    }
                }
            }
        }
    }

    public static ChatMessage generateOneTextMessage(String content,
                                                     String chatType, String with, String destroy, ChatMessage replyedMessage, String attention) {
        ChatMessage oneMsg = new ChatMessage();
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);
        long curTime = TimeUtils.getRightTime();
        // For chat type "unstable" a bare ChatMessage comes back with no fields set, not even
        // uniqueId.
        if (!"unstable".equals(chatType)) {
            if (replyedMessage != null) {
                final Attachment attachment = new Attachment();
                inflateReplyContent(attachment, replyedMessage);
                oneMsg.setAttachment(attachment);
            }
            oneMsg.setReadStatus("read");
            oneMsg.setDir("send_message");
            oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
            oneMsg.setType("text");
            oneMsg.setDestroy(destroy);
            oneMsg.setmAttention(attention);
            oneMsg.setContent(content);
            oneMsg.setTime(TimeUtils.getDate(curTime));
            oneMsg.setTimestamp("" + curTime);
            oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
            if (isEncrypted) {
                oneMsg.setEncryptVer(1L);
            }
            setSecurity(oneMsg, isEncrypted);
            oneMsg.setChatType(chatType);
            oneMsg.setWith(with);
            oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        }
        return oneMsg;
    }

    /**
     * Returns null if info, chatType or with is missing; otherwise wraps info in a one-element
     * list.
     */
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info,
                                                        String chatType, String with) {
        if (info == null ||
                TextUtils.isEmpty(chatType) ||
                TextUtils.isEmpty(with)) {
            AppLogger.w("MessageManager", "illegal params,info:" + info +
                    ",chatType:" + chatType + ",with:" + with);
            return null;
        }
        ArrayList<IMMessage.ArticleMsgInfo> infos = new ArrayList<>(1);
        infos.add(info);
        return generateOneArticleMessage(infos, chatType, with);
    }

    public static ChatMessage generateOneArticleMessage(ArrayList<IMMessage.ArticleMsgInfo> infos,
                                                        String chatType, String with) {
        // A null or empty list yields null, not a message with no articles.
        if (infos == null || infos.size() == 0) {
            AppLogger.w("MessageManager", "illegal infos:" + infos);
            return null;
        }
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);
        ChatMessage oneMsg = new ChatMessage();
        oneMsg.setType("articles");
        Akeychat.Articles.Builder articlesBuilder = Akeychat.Articles.newBuilder();
        List<Akeychat.Article> articleList = new ArrayList<>();
        for (IMMessage.ArticleMsgInfo info : infos) {

            Akeychat.Article.Builder builder = Akeychat.Article.newBuilder();
            builder.setArticleId(info.articleId);
            builder.setChannelInnerId(info.channelInnerId);
            builder.setTitle(info.title);
            builder.setAllowForwarding(info.allowForwarding);
            builder.setDigest(info.digest);
            builder.setTitleImgKey(info.titleImgKey);

            articleList.add(builder.build());
        }
        articlesBuilder.addAllArticles(articleList);
        oneMsg.setWith(with);
        oneMsg.setDir("send_message");
        oneMsg.setReadStatus("read");
        // Article messages start with status "success"; the other builders leave the status unset.
        oneMsg.setStatus("success");
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setDestroy("never_burn");

        oneMsg.setChatType(chatType);
        oneMsg.setTimestamp("" + TimeUtils.getRightTime());
        oneMsg.setTime(TimeUtils.getCurDateStr());
        // The sender comes from the configured username here, not from the local user's JID as in
        // the other builders.
        oneMsg.setFrom(
                StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        // Content is the Base64 of the serialized Articles protobuf, one Article per info, in list
        // order.
        oneMsg.setContent(Base64Codec.encodeBytes(articlesBuilder.build().toByteArray()));
        return oneMsg;
    }

    public static ChatMessage generateOneTextMessage(ChatMessageBuilder builder) {
        return generateOneTextMessage(builder.getContent(), builder.getChatType(), builder.getWith(),
                builder.getDestroy(), builder.getReplyedMessage(), builder.getAttention());
    }

    /**
     * Builds a vote or review message from an XMPP packet. Any exception returns null, for example
     * a missing or non-numeric timestamp making Long.parseLong throw.
     */
    public static ChatMessage parseGroupVoteReviewMessage(Message message) {
        String fromStr = message.getBody();
        ChatMessage oneMsg = new ChatMessage();
        try {
            Map<String, Object> props = JivePropertiesManager.getProperties(message);
            String from = getJid(message, true);
            String fromName = from.split("@")[0];
            String to = (String) props.get("message.prop.with");
            String type = (String) props.get("message.prop.ctrl.msgtype");
            String chatType = (String) props.get("message.prop.chattype");
            String uid = (String) props.get("message.prop.id");
            String timestampStr = (String) props.get("message.prop.timestamp");
            String seqNo = (String) props.get("message.prop.seqNo");
            long timestamp = Long.parseLong(timestampStr);
            boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, to);
            // Direction is decided by comparing the sender's bare name with our own username. Only
            // received messages get "unread"; sent ones leave readStatus unset.
            if (AppConfigManager.getInstance().getUsername().equals(fromName)) {
                oneMsg.setDir("send_message");
            } else {
                oneMsg.setDir("recv_message");
                oneMsg.setReadStatus("unread");
            }
            // An unparseable or missing seqNo doesn't drop the message; it is stored as -1.
            long longSN = -1;
            try {
                longSN = Long.parseLong(seqNo);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.w("MessageManager", "this message is:" + message.toXML());
            }
            oneMsg.setmSeqNO(longSN);
            oneMsg.setFrom(from);
            oneMsg.setType(type);
            oneMsg.setDestroy("never_burn");
            oneMsg.setmAttention(StringUtils.getEmptyString());
            // Only muc_vote and muc_review carry content. Any other ctrl type leaves content and
            // parsed info unset.
            if ("muc_vote".equals(type)) {
                oneMsg.setContent(fromStr);
                oneMsg.loadVoteInfoFromContent(oneMsg.getContent());
            } else if ("muc_review".equals(type)) {
                oneMsg.setContent(fromStr);
                oneMsg.loadReviewInfoFromContent(oneMsg.getContent());
            }
            oneMsg.setTime(TimeUtils.getDate(timestamp));
            oneMsg.setTimestamp(timestamp + StringUtils.getEmptyString());
            oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
            setSecurity(oneMsg, isEncrypted);
            oneMsg.setChatType(chatType);
            oneMsg.setWith(to);
            oneMsg.setUniqueId(uid);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return oneMsg;
    }


    /**
     * createTime is the key in both the cache and simple_data. A zero key or a null list is
     * ignored. An empty list is stored as "[]".
     */
    public static void addVoteOrReviewAttachPathList(long createTime,
                                                     List<TransmissionBean> transmissionBeans) {
        if (createTime == 0 || transmissionBeans == null) {
            AppLogger.w("MessageManager", "illegal params:" + createTime);
            return;
        }
        if (attachPathCache == null) {
            attachPathCache = new LongSparseArray<>(16);
        }
        int size = transmissionBeans.size();
        JSONArray array = new JSONArray(size);
        for (TransmissionBean b : transmissionBeans
                ) {
            array.add(b.path);
        }
        // The cache is updated before the database insert. An earlier cached list for the same
        // createTime is replaced.
        attachPathCache.put(createTime, array);
        DataBaseHelper dbHelper = MessageManager.getInstance().getDbHelper();
        ContentValues values = new ContentValues();
        values.put("key", createTime);
        values.put("value", array.toJSONString());
        // Each path is stored in list order in a JSON array string under "value".
        dbHelper.insert("simple_data", values);
    }

    /**
     * Looks in the cache first, then in simple_data, and caches a database hit. Returns null for
     * createTime 0, a missing helper, or no stored row.
     */
    public static JSONArray getAttachPathList(long createTime) {
        if (0 == createTime) {
            AppLogger.w("MessageManager", "some var is null:" + createTime);
            return null;
        }
        if (attachPathCache == null) {
            attachPathCache = new LongSparseArray<>(4);
        }
        JSONArray arr = attachPathCache.get(createTime);
        if (arr != null) return arr;
        // not cached yet: read it from the database and cache it
        DataBaseHelper dbHelper = MessageManager.getInstance().getDbHelper();
        if (dbHelper == null) return null;
        // Maps the "value" column back to a JSONArray, the reverse of the write in
        // addVoteOrReviewAttachPathList.
        JSONArray jsonArray = dbHelper.queryForObject((cursor, rowNum) -> {
            if (cursor != null) {
                return JSONArray.parseArray(cursor.getString(cursor.getColumnIndex("value")));
            }
            return null;
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{createTime + StringUtils.emptyString});
        if (jsonArray == null) return null;
        attachPathCache.put(createTime, jsonArray);
        return jsonArray;
    }

    /**
     * Nothing is saved until subscription. Each message is saved and then posted as a
     * ChatMessageRef, in list order, and a single true is emitted at the end. An exception
     * mid-list goes to onError, and the messages before it stay saved and posted.
     */
    public static Observable<Boolean> saveAndSendMessages(final List<ChatMessage> content) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                for (ChatMessage message :
                        content) {
                    MessageManager.getInstance().saveIMMessage(message);
                    EventBus.getDefault().post(new ChatMessageRef(message));
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    /**
     * Wraps the single message in a one-element list with the same deferred behaviour.
     */
    public static Observable<Boolean> saveAndSendMessages(final ChatMessage content) {
        List<ChatMessage> contents = new ArrayList<>(1);
        contents.add(content);
        return saveAndSendMessages(contents);
    }

    /**
     * Attachments and targets are stored as JSON strings in the broadcast_attach and targets
     * columns.
     */
    private ContentValues buildBroadcastValues(MessageBase msg) {
        ContentValues value = new ContentValues();
        value.put("msg_content_type", msg.getContentType());
        value.put("timestamp", msg.getTimestamp());
        value.put("destroy", msg.getDestroy());
        value.put("broadcast_attach", msg.attachToJson().toJSONString());
        value.put("targets", msg.targetsToJsonArray().toJSONString());
        return value;

    }

    /**
     * Returns whatever insert returns for the broadcast_msg row.
     */
    public long saveBroadcastMessage(MessageBase msg) {
        return insert("broadcast_msg", buildBroadcastValues(msg));
    }

    /**
     * Deferred: the insert runs on subscription and emits its single result.
     */
    public Observable<Long> saveBroadcastMessageWithRx(final MessageBase message) {
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                emitter.onNext(saveBroadcastMessage(message));
                emitter.onComplete();
            }
        });

    }

	private List<ChatMessage> messageList;

	/**
	 * Column indexes are looked up once, on the first cursor, and then reused. Every cursor passed
	 * here must have the same column layout as the broadcast_msg table.
	 */
	private MessageBase assembleMessage(Cursor cursor) {
		if (cursor == null) {
			new Exception("cursor is null assemble chat-msg failed").printStackTrace();
			return null;
		}
		if(!CapabilityFlags.initialized){
			CapabilityFlags.load((short) cursor.getColumnIndex("_id"), (short) cursor.getColumnIndex("msg_content_type"),
					(short) cursor.getColumnIndex("timestamp"), (short) cursor.getColumnIndex("destroy"),
					(short) cursor.getColumnIndex("broadcast_attach"), (short) cursor.getColumnIndex("targets"));
		}
		long _id = cursor.getLong(CapabilityFlags._idIndex);
		String msgType = cursor.getString(CapabilityFlags.contentTypeIndex);
		long timestamp = cursor.getLong(CapabilityFlags.timestampIndex);
		String destroy = cursor.getString(CapabilityFlags.destroyIndex);
		String attr = cursor.getString(CapabilityFlags.attrIndex);
		String targets = cursor.getString(CapabilityFlags.targetsIndex);
		MessageBase message = null;
		// Only the text, image, video, audio, file and card content types map to a message class.
		if ("text".equals(msgType)) {
			message = new ChatCustomMessage(msgType, timestamp,destroy,attr,targets);
		} else if ("image".equals(msgType)) {
			message = new ImageMessage(msgType, timestamp,destroy,attr,targets);
		} else if ("video".equals(msgType)) {
			message = new FileMessage(msgType, timestamp,destroy,attr,targets);
		} else if ("audio".equals(msgType)) {
			message = new AudioMessage(msgType,timestamp,destroy,attr,targets);
		} else if ("file".equals(msgType)) {
			message = new AttachFileMessage(msgType,timestamp,destroy,attr,targets);
		}else if("card".equals(msgType)){
			message = new CardMessage(msgType,timestamp,destroy,attr,targets);
		}
		message.setId(_id);
		return message;
	}

	/**
	 * Returns null when the query throws. Otherwise it returns every row of broadcast_msg with no
	 * ordering clause.
	 */
	public List<MessageBase> getBroadcastMessageList() {
		List<MessageBase> messages = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ")
				.append("broadcast_msg");
			long start = System.currentTimeMillis();
			messages = queryForList(new DataBaseHelper.RowMapper<MessageBase>() {

				@Override
				public MessageBase mapRow(Cursor cursor, int index) {
					return assembleMessage(cursor);
				}
				
			}, sql.toString(), null);
			long end =  System.currentTimeMillis();
			if(messages!=null){
				AppLogger.w(TAG, "query broadcast time diff:"+(end-start)+",count:"+messages.size());
			}
		} catch (Exception e) {
			AppLogger.e(TAG,"query message list excp");
			e.printStackTrace();
		}
		return messages;
	}

	
	public Observable<List<MessageBase>> getBroadcastMessageListWithRx() {
		return Observable.create(new ObservableOnSubscribe<List<MessageBase>>(){
			@Override
			public void subscribe(ObservableEmitter<List<MessageBase>> emitter) throws Exception {
				List<MessageBase>  messages = getBroadcastMessageList();
				emitter.onNext(messages);
				emitter.onComplete();
			}
			
		});
	}
	
	
	/**
	 * Returns the shared queue itself, not a copy; it stays null until preloadMessage has run
	 * once.
	 */
	public static PriorityBlockingQueue<PriorityTask> getPreloadQueue() {
		return pendingQueue;
	}
	
	/** 通过会话id判断是否预加载中. */
	public static boolean isPreloadSessionMessage(String sessionId) {
		if (pendingQueue == null) {
			AppLogger.w(TAG, "preload queue is empty");
			return false;
		}
		Iterator<PriorityTask> iterator = pendingQueue.iterator();
		while (iterator.hasNext()) {
			PriorityTask item = iterator.next();
			if(item.sessionInfo.getSessionId().equals(sessionId)){
				return PriorityTask.stateFetching.equals(item.sessionId);
			}
		}
		return false;
	}

	/** 删除预加载任务. */
	public static boolean removePreloadTask(String targetSession) {
		if (pendingQueue == null) {
			AppLogger.w(TAG, "preload queue is empty");
			return false;
		}
		if (TextUtils.isEmpty(targetSession)) {
			AppLogger.w(TAG, "session id is empty,so do not cancel preload task");
			return false;
		}
		Iterator<PriorityTask> iterator = pendingQueue.iterator();
		while (iterator.hasNext()) {
			PriorityTask item = iterator.next();
			if(item.sessionInfo.getSessionId().equals(targetSession)){
				if (!PriorityTask.stateFetching.equals(item.sessionId)) {
					AppLogger.i(TAG, "not fetching session message so we cancel this task:"+targetSession);
					return pendingQueue.remove(item);
				}
			}
		}
		AppLogger.w(TAG, "can not find target task:"+targetSession);
		return false;
	}
	
	private static Disposable disposable;
	
	/** 对比本地seq-no,预获取下级点击需要展示的最新的消息. */
	public static void preloadMessage(final Akeychat.ChangedMessageSyncResponse response) {
		if (response == null) {
			AppLogger.w("MessageManager", "sync response is null");
			return;
		}
		final List<Akeychat.ChatSessionInfo> sessionInfos = new ArrayList<>();
		List<Akeychat.ChatSessionInfo> addedSessionListList = response.getAddedSessionListList();
		List<Akeychat.ChatSessionInfo> updatedSessionListList = response.getUpdatedSessionListList();
		if(addedSessionListList != null ){
			sessionInfos.addAll(addedSessionListList);
		}
		if(updatedSessionListList != null ){
			sessionInfos.addAll(updatedSessionListList);
		}
		int msgCount = sessionInfos.size();
		if(msgCount == 0){
			AppLogger.w(TAG, "empty sync result do not preload session message");
			return;
		}
		// A newer sync response cancels the run started by an earlier one, so only the latest
		// session list drives the preload.
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
		// Observable.timer runs its callback on the computation scheduler by default, so the
		// database reads and pulls below stay off the caller's thread.
		disposable = Observable.timer(0, TimeUnit.MILLISECONDS)
				.subscribe(new Consumer<Long>() {
					       @Override
					       public void accept(Long value) {
							AppLogger.i(TAG, "preload task run in thread:"+Thread.currentThread().getName());
							Iterator iterator = sessionInfos.iterator();
							List<ChatMessage> query = null;
							// Maps each "with" to its highest seq_no among rows whose status is
							// not "hide". The bean's msgTime holds that seq_no, not a time.
							HashMap<String, ChatHisBean> msgHisBeanHashMap = MessageManager.getInstance().queryForHashMap(new DataBaseHelper.RowMapper<ChatHisBean>() {
								@Override
								public ChatHisBean mapRow(Cursor cursor, int index) {
									ChatHisBean bean = new ChatHisBean();
									bean.setWith(cursor.getString(cursor.getColumnIndex("with")));
									bean.msgTime = cursor.getLong(cursor.getColumnIndex("seq_no"));
									return bean;
									}}, "SELECT MAX(seq_no) AS seq_no,with FROM im_msg_his WHERE  status<>\"hide\" GROUP BY WITH ORDER BY seq_no DESC", null, "with");
							if(msgHisBeanHashMap != null){
								Iterator itr = msgHisBeanHashMap.keySet().iterator();
								while (itr.hasNext()) {
									ChatHisBean bean = msgHisBeanHashMap.get(itr.next());
									AppLogger.i(TAG, "chat his bean,b-with:"+bean.getWith()+",b-seqno:"+bean.msgTime);
								}
							}
							else{
								AppLogger.w(TAG, "get empty database list");
							}
							ArrayList<PriorityTask> morger = new ArrayList<>();
							ArrayList<PriorityTask> nmorger = new ArrayList<>();
							ChatHisBean dbSeqNo = null;
							while (iterator.hasNext()) {
								dbSeqNo = null;
								Akeychat.ChatSessionInfo item = (Akeychat.ChatSessionInfo) iterator.next();
								long lastMessageSeqNo = item.getLastMessageSeqNo();
								String peername = item.getPeername();
								String groupNameBySimpleName = StringUtils2.getGroupNameBySimpleName(peername);
								// The server peername is turned into the same form as the local
								// "with" key before the lookup. A session already stored up to the
								// server's last seq_no needs no preload.
								if(msgHisBeanHashMap != null && msgHisBeanHashMap.containsKey(groupNameBySimpleName)){
									dbSeqNo = msgHisBeanHashMap.get(groupNameBySimpleName);
									if(dbSeqNo.msgTime >= item.getLastMessageSeqNo()){
										continue;
									}
								}
								PriorityTask task = new PriorityTask();
								// The sessionId field of a task holds one of the state strings,
								// not a session id.
								task.sessionId = PriorityTask.statePrepared;
								// lastFetchTime stays 0 when the session has no local history; the
								// pull step below uses that to choose its direction.
								if(dbSeqNo != null){
									task.lastFetchTime = dbSeqNo.msgTime;
								}
								task.sessionInfo = item;
								// pageIndex holds the unread count and decides which of the two
								// lists the task joins.
								task.pageIndex = item.getUnReadCount();
								if(task.pageIndex > 0){
									morger.add(task);
								}
								else{
									nmorger.add(task);
								}
								AppLogger.i(TAG, "synced session info ,last-seq-no:"+lastMessageSeqNo+",peername:"+peername);
							}
							if(MessageManager.pendingQueue == null){
								// The capacity gets +1 because PriorityBlockingQueue rejects an
								// initial capacity below 1, which would happen when both lists are
								// empty. The comparator sorts by retryCount in descending order,
								// so the largest value is polled first.
								MessageManager.pendingQueue = new PriorityBlockingQueue<PriorityTask>(morger.size() + nmorger.size() + 1, new Comparator<PriorityTask>() {  
								    @Override  
								    public int compare(PriorityTask lhs, PriorityTask rhs) {
								    	return -(lhs.retryCount - rhs.retryCount);  
								    }  
								});  
							}
							else{
								// Tasks left over from an earlier run are dropped.
								MessageManager.pendingQueue.clear();
							}
							// Unread tasks take priorities first, so they get higher values than
							// every read task. Example: with the counter at 100, two unread and
							// one read session get 100, 99 and 98. The counter is static and keeps
							// falling across calls, so only the relative order counts.
							if(morger.size() > 0){
								for (PriorityTask item : morger) {
									item.retryCount = PriorityTask.getCurrentPriority();
									PriorityTask.reducePriority();
									MessageManager.pendingQueue.put(item);
								}
							}
							else{
								AppLogger.w(TAG, "there is nothing unread session");
							}
							if(nmorger.size() > 0){
								for (PriorityTask item : nmorger) {
									item.retryCount = PriorityTask.getCurrentPriority();
									PriorityTask.reducePriority();
									MessageManager.pendingQueue.put(item);
								}
							}
							else{
								AppLogger.w(TAG, "there is nothing all read session");
							}
							// Tasks are polled one at a time on this same thread, so they are
							// handled strictly in priority order.
							do {
								PriorityTask pb = MessageManager.pendingQueue.poll();
								if (pb == null) {
									AppLogger.w(TAG, "p b is null");
									break;
								}
								Akeychat.ChatSessionInfo item = pb.sessionInfo;
								// A task is already out of the queue when it is marked fetching,
								// so the queue-scanning methods above only see prepared tasks.
								pb.sessionId = PriorityTask.stateFetching;
								Akeychat.ChatType type = item.getType();
								// With no local history, a negative limit is passed from the
								// server's last seq_no. Otherwise a positive limit of 13 is used,
								// starting one past the newest locally stored seq_no.
								if (pb.lastFetchTime <= 0) {
									if(type == Akeychat.ChatType.GroupChat){
										query = pullGroupChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13);
									}
									else if(type == Akeychat.ChatType.SingleChat){
										AppLogger.i(TAG, "single chat:"+item.toString());
										query = pullSingleChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13,"single");
									}
									else if(type == Akeychat.ChatType.ChannelChat){
										query = pullSingleChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13,"channel");
									}
									else if(type == Akeychat.ChatType.BotChat){
										query = pullSingleChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13, "bot");
									}
									else{
										AppLogger.w(TAG, "other unknow chat type ignore:"+item.toString());
									}
								} 
								else {
									if(type == Akeychat.ChatType.GroupChat){
										query = pullGroupChatMessage(item.getSessionId(), pb.lastFetchTime + 1,  13);
									}
									else if(type == Akeychat.ChatType.SingleChat){
										query = pullSingleChatMessage(item.getSessionId(), pb.lastFetchTime + 1, 13, "single");
									}
									else if(type == Akeychat.ChatType.ChannelChat){
										query = pullSingleChatMessage(item.getSessionId(), pb.lastFetchTime + 1, 13, "channel");
									}
									else if(type == Akeychat.ChatType.BotChat){
										query = pullSingleChatMessage(item.getSessionId(), pb.lastFetchTime + 1, 13, "bot");
									}
									else{
										AppLogger.w(TAG, "other unknow chat type ignore:"+item.toString());
									}
								}
								pb.sessionId = PriorityTask.stateFinished;
								// A refresh event is posted only when the pull returned messages.
								if(query != null && query.size() >0){
									AppLogger.i("MessageManager", "we preload session message count:"+query.size());
									TextPayload payload = new TextPayload(item.getSessionId());
									EventBusUtils.sendEvent(payload);
								}
								else{
									AppLogger.w("MessageManager", "fetched nothing message do not send event:"+item.getSessionId());
								}
								AppLogger.i(TAG, "load session message complete,state:"+pb.sessionId+",priority:"+pb.retryCount+",unread:"+pb.pageIndex + ",un do size:"+MessageManager.pendingQueue.size());
							} while (!MessageManager.pendingQueue.isEmpty());
							AppLogger.i(TAG, "preload task is finished");
					}}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable t){
							AppLogger.w("MessageManager", "preload session message encounter exception");
							if(t != null){
								t.printStackTrace();
							}
						}
					});
	}
	
	private HashMap<Long, Directory> classifyItemMap;
	
	public HashMap<Long, Directory> getClassifyItems() {
		if(classifyItemMap == null){
			classifyItemMap = new HashMap<Long, Directory>();
		}
		return classifyItemMap;
	}

	public void clearClassifyItems() {
		if(classifyItemMap != null){
			classifyItemMap.clear();
		}
	}
	
	/**
	 * Returns a new list each time, so changing it leaves the map alone. Its order is whatever the
	 * HashMap yields.
	 */
	public ArrayList<Directory> getClassifyItemList() {
		HashMap<Long, Directory> items = getClassifyItems();
		ArrayList<Directory> directories = new ArrayList<Directory>(items.values());
		return directories;
	}
	
	public Directory getClassifyItem(long key) {
		return getClassifyItems().get(key);
	}
	
	public void addOneClassifyItem(Directory item){
		// An item with an existing directory id replaces the old entry.
		getClassifyItems().put(item.getDirectoryId(), item);
	}
	
	public void removeOneClassifyItem(long directoryId){
		if(classifyItemMap == null) return ;
		classifyItemMap.remove(directoryId);
	}
	
	public synchronized HashMap<String, List<String>> getArticles() {
		if(articleUrlMap == null){
			articleUrlMap = new HashMap<String, List<String>>();
		}
		return articleUrlMap;
	}

	private HashMap<String, PureLinkInfo> articleParseResults;
	/** 解析文章 */
	public void parseArticleMsg(final ChatMessage message) {
		final String url = message.getContent();
		if(AKLinkTextView.isFileLink(url)){
			AppLogger.w(TAG, "is file do not parse it");
			return;
		}
		Observable<ChatMessage> chatMessageProcess = getArticleParseProcess(message, url);
		// Null means an earlier parse of this url failed, so no request is made.
		if (chatMessageProcess == null) {
			return ;
		}
		chatMessageProcess.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new SafeObserver<ChatMessage>() {
						
						@Override
						public void onNext(ChatMessage t){
							if (t == null) {
								AppLogger.w(TAG, "do not need refresh msg");
								return;
							}
							ChatMessageFlags payload = new ChatMessageFlags(t, false, false);
							EventBusUtils.sendEvent(payload);
							return ;
					}});
	}
	
	/**
	 * The message is filed under its url before any parse, so several messages with the same link
	 * can share one result. Results are cached per url, and a cached result with a non-zero
	 * returnCode makes this method return null.
	 */
	public Observable<ChatMessage> getArticleParseProcess(final ChatMessage message,final String url) {
		final String uniqueId = message.getUniqueId();
		HashMap<String,List<String>> articles = getArticles();
		PureLinkInfo pureLinkInfo;
		synchronized (articles) {
			if (articles.get(url) == null) {
				List<String> list = new ArrayList<>();
				list.add(uniqueId);
				articles.put(url, list);
			} else {
				articles.get(url).add(uniqueId);
			}
			if (articleParseResults == null) {
				articleParseResults = new HashMap<>();
			}
			pureLinkInfo = articleParseResults.get(url);
		}
		Observable<PureLinkInfo> checkParseUrl;
		if (pureLinkInfo != null) {
			if (pureLinkInfo.returnCode != 0) {
				AppLogger.w(TAG, "return code is not 0:" +pureLinkInfo);
				return null;
			}
			AppLogger.w(TAG, "do not parse this url again:"+url);
			checkParseUrl = Observable.create(new ObservableOnSubscribe<PureLinkInfo>() {
				
				@Override
				public void subscribe(ObservableEmitter<PureLinkInfo> arg0) throws Exception{
					arg0.onNext(pureLinkInfo);
					arg0.onComplete();
			}});
		}
		else {
			ServerConfig server = AppConfigManager.getInstance().getServer();
			String appSrv = "https://"+server.getAppSrvHost() + ":"+server.getAppSrvPort()+"/";
			OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(appSrv,AppConfigManager.getInstance().getAccessToken(),false).build();
			Retrofit retrofit = new Retrofit.Builder().baseUrl(appSrv).client(client)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
			AppLogger.i(TAG,"check parse url invoke");
			checkParseUrl = retrofit.create(ContentParseApi.class).getParseResult(url);
		}
		return 
		checkParseUrl.map(new Function<PureLinkInfo,ChatMessage>(){
			@Override
			public ChatMessage apply(PureLinkInfo t){
				synchronized (articles) {
				// Every result is cached, failed ones too, so later calls for this url skip the
				// network.
				articleParseResults.put(url, t);
				PureLinkInfo.ArticleInfo articleInfo = t.getArticleInfo();
				if (articleInfo == null) {
					return getOneMessageByUniqueId(uniqueId);
				}
			  AppLogger.w(TAG, articleInfo.toString());
			  // The message list is looked up by the content_url from the response.
			  List<String> list = articles.get(articleInfo.getContent_url());
			  // Iterates over a copy because entries are removed from the live list inside the
			  // loop.
			  List<String> temp = new ArrayList<>();
			  temp.addAll(list);
			  // Only the first message that does not already carry an article gets filled in,
			  // saved and returned. The others stay in the list for later calls.
			  for (String id : temp) {
					ChatMessage oneMessageByUniqueId = getOneMessageByUniqueId(id);
					if (oneMessageByUniqueId == null) {
						list.remove(id);
						continue;
					}
					Attachment attachment = oneMessageByUniqueId.getAttachment();
					if (attachment == null) {
						attachment = new Attachment();
						oneMessageByUniqueId.setAttachment(attachment);
					} else {
						if (ChatMessage.isArticle(attachment)) {
							continue;
						}
					}
					list.remove(id);
					attachment.setArticleTitle(articleInfo.getTitle());
					attachment.setArticleTitleImg(articleInfo.getTitle_img_url());
					attachment.setArticleDescription(articleInfo.getDescription());
					attachment.setArticleContentUrl(articleInfo.getContent_url());
					getInstance().updateIMMessage(oneMessageByUniqueId);
					return oneMessageByUniqueId;
			  }
			  return null;
				}
		}});
	}
	/** 收藏消息 */
	public Map<String, String> getCollectMsg() {
		if(collectMsgMap == null){
			collectMsgMap = new HashMap<>();
		}
		return collectMsgMap;
	}
	
	/** 根据id删除通知. */
	public Observable<Integer> deleteBroadcastMessage(long id) {
		return Observable.create(new ObservableOnSubscribe<Integer>() {
			@Override
			public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
				// Emits the number of rows deleted, which is 0 when no row has this _id.
				int deleteByCondition = deleteByCondition("broadcast_msg", "_id=?",new String[]{""+id});
				emitter.onNext(deleteByCondition);
				emitter.onComplete();
			}
		});
	}
	
	/** 删除所有通知.　*/
	public Observable<Boolean> deleteAllBroadcastMessage() {
		return Observable.create(new ObservableOnSubscribe<Boolean>() {

			@Override
			public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
				// Deletes every row with a positive _id.
				getDbHelper().execSQL("DELETE FROM broadcast_msg WHERE _id> 0");
				emitter.onNext(true);
				emitter.onComplete();
			}
		});
	}
	
	/**
	 * When the worker is not set, the handler is dropped and only a warning is logged.
	 */
	public static void addHandlerIntoSender(Job handler){
		if(sendWorker==null){
			AppLogger.w(TAG, "xmpp-sender is null add h failed:"+handler);
			return ;
		}
		sendWorker.addHandler(handler);
	}
	
	/**
	 * When the worker is not set, the handler is dropped and only a warning is logged.
	 */
	public static void addHandlerIntoRecver(Job handler){
		if(receiveWorker == null){
			AppLogger.w(TAG, "xmpp-recver is null add h failed:"+handler);
			return ;
		}
		receiveWorker.addHandler(handler);
	}

	/**
	 * A null packet or a missing worker drops the packet and logs a warning.
	 */
	public static void addMessageReliability(MessageEnvelope packet){
		if(packet == null ||reliabilityManager == null){
			AppLogger.w(TAG, "mgr is null or rrm is null add  failed:"+packet);
			return ;
		}
		reliabilityManager.addMessage(packet);
	}
	
	private  ConcurrentHashMap<String, ThirdAppInfo> classifyCache;
	
	/**获取已经缓存的第三方应用信息. */
	public ThirdAppInfo getThirdAppInfo(String directoryId){
		if(TextUtils.isEmpty(directoryId) || classifyCache == null){
			return null;
		}
		return classifyCache.get(directoryId);
	}
	
	/**获取第三方应用信息.内存中有缓存则直接返回,否则同时读取本地缓存并通过网络获取.*/
	public Observable<ThirdAppInfo> queryThirdAppInfo(String classifyId){
		if(classifyCache == null ){
			classifyCache = new ConcurrentHashMap<>();
		}
		final ThirdAppInfo cacheUiData = classifyCache.get(classifyId);
		// On a memory hit, only the cached value is emitted, with no disk or network access.
		if(cacheUiData != null){
			return Observable.create(new ObservableOnSubscribe<ThirdAppInfo>(){
				@Override
				public void subscribe(ObservableEmitter<ThirdAppInfo> emitter) throws Exception {
					emitter.onNext(cacheUiData);
					emitter.onComplete();
				}});
		}
		else{
			// No scheduler is set on this source, so it runs on the subscribing thread. It emits
			// nothing when no stored data parses.
			Observable<ThirdAppInfo> diskQuery = Observable.create(new ObservableOnSubscribe<ThirdAppInfo>(){
				@Override
				public void subscribe(ObservableEmitter<ThirdAppInfo> emitter) throws Exception {
					ArrayList<String> strings = new ArrayList<>();
					strings.add(classifyId);
					ArrayList<String> simpleData = AppConfigManager.getInstance().getSimpleData(strings);
					ThirdAppInfo appInfo = null;
					if(simpleData != null){
						for (int i = 0; i < simpleData.size(); i++) {
							// strings holds only classifyId, so index i pairs each stored value
							// with its key.
							String key = strings.get(i);
							appInfo = ThirdAppInfo.parseData(simpleData.get(i));
							if(appInfo != null){
								classifyCache.put(key, appInfo);
							}
						}
						if(appInfo != null){
							emitter.onNext(appInfo);
						}	
					}
					emitter.onComplete();
				}});
			ServerConfig server = AppConfigManager.getInstance().getServer();
			StringBuilder appSrv = new StringBuilder();
			appSrv.append("https://");
			appSrv.append(server.getAppSrvHost())
			.append(":")
			.append(server.getAppSrvPort());
			OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(appSrv.toString(),AppConfigManager.getInstance().getAccessToken(),false).build();
			Retrofit retrofit = new Retrofit.Builder().baseUrl(appSrv.toString()).client(client)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
			Observable<ThirdAppInfo> remote = 
				retrofit.create(AppInfoApi.class).queryInfo(classifyId)
				.map(new Function<ThirdAppInfo,ThirdAppInfo>(){

					@Override
					public ThirdAppInfo apply(ThirdAppInfo t) {
						// A network result updates the memory cache and the stored simple data.
						classifyCache.put(classifyId, t);
						AppConfigManager.getInstance().updateSimpleData(classifyId,t.getJsonData());
						return t;
					}}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
			// mergeDelayError lets the disk value arrive even when the network call fails. On
			// success a subscriber can receive two values, stored first and then fetched, though
			// not in a fixed order.
			return Observable.mergeDelayError(diskQuery,remote);
		}
	}
	
	/** 是否是销毁消息. */
	public static boolean isInDestroy(String uuid) {
		// False until the first addInDestroy call creates the map.
		if (collectMsgs == null) {
			return false;
		}
		if (TextUtils.isEmpty(uuid)) {
			return false;
		}
		return collectMsgs.containsKey(uuid);
	}
	
	/** 标记消息后销毁中. */
	public static void addInDestroy(String uuid) {
		if (collectMsgs == null) {
			collectMsgs = new ConcurrentHashMap<>();
		}
		// The uuid serves as both key and value; adding it again has no further effect.
		collectMsgs.put(uuid, uuid);
	}

	/** 添加消息进入临时缓存中. */
	public static void addOneMsgIntoTmp(ChatMessage message) {
		if (message == null) {
			AppLogger.w(TAG, "message is null");
			return;
		}
		if (messageCache == null) {
			// Entries are keyed by uniqueId, so a later message with the same id replaces the
			// earlier one.
			messageCache = new HashMap<String, ChatMessage>();
		}
		messageCache.put(message.getUniqueId(), message);
		return;
	}
	
	public static ChatMessage getTmpMsg(String uniqueId){
		if(messageCache == null || uniqueId == null){
			return null;
		}
		return messageCache.get(uniqueId);
	}

    /**
     * Fetches a single message (count 1, starting at seq) for the session of "with". Any exception
     * while resolving the session or fetching, including a missing session, is logged and yields
     * null. With isSaved, the fetched message is also written through updateIMMessage before it is
     * returned.
     */
    public static ChatMessage queryChatMessageFromServer(String with, long seq, String chatType, boolean isSaved) {
        AppLogger.w(MessageManager.class.getSimpleName(), "one message's e2e-head is null we need get it from server:" + seq);
        Akeychat.ChatSessionMessageGetResponse response;
        try {
            response = getChatSessionResponse(SessionManager.getInstance().getAKSession(with).getSessionId(), seq, 1L);
        } catch (Exception e) {
            AppLogger.w(MessageManager.class.getSimpleName(), "get response is null");
            e.printStackTrace();
            return null;
        }

        // A null parse result returns null. Otherwise only the first parsed message is used.
        List<ChatMessage> messages = parseSessionMessages(response, chatType);
        if (null != messages) {
            ChatMessage msg = messages.get(0);
            if (isSaved) {
                MessageManager.getInstance().updateIMMessage(msg);
            }
            return msg;
        }
        return null;
    }

    /**
     * Returns a new list of cached topics whose name starts with the given prefix but is not equal
     * to it. The list is empty when the cache is unset or the prefix is empty. ConcurrentHashMap
     * gives no fixed order, so the result order is not stable.
     */
    public ArrayList<Topic> getTopicList(String topic) {
        ArrayList<Topic> topics = new ArrayList<Topic>();
        if (sessionCache == null) {
            return topics;
        }
        if (TextUtils.isEmpty(topic)) {
            return topics;
        }
        for (Map.Entry<String, Topic> e : sessionCache.entrySet()) {
            Topic t = e.getValue();
            if (t.name.startsWith(topic) && !t.name.equals(topic)) {
                // the same topic may be cached for several chats, list it once
                if (!containsTopic(topics, t.name)) {
                    topics.add(t);
                }
            }
        }
        return topics;
    }

    /**
     * Linear scan by name. Called once per candidate in getTopicList, so the cost grows with the
     * square of the matches.
     */
    private boolean containsTopic(ArrayList<Topic> topics, String topic) {
        if (topics == null || topics.size() == 0) {
            return false;
        }
        if (TextUtils.isEmpty(topic)) {
            return false;
        }

        for (Topic v : topics) {
            if (topic.equals(v.name)) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("CheckResult")
    public void handleTopicInText(String sessionId, String msgId, String chatType) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        if ("channel".equals(chatType)) {
            // do not deal with channel message
            return;
        }
        if ("bot".equals(chatType)) {
            return;
        }
        if ("single".equals(chatType)
                && AkeyChatUtils.isAKeyAssistant(msgId)) {
            return;
        }

        // The in-memory count and timestamp change at once on the calling thread. The database
        // write is deferred.
        String topic = Topic.findTopic(sessionId);
        if (topic != null) {
            Topic cacheTopic = getTopic(topic, msgId);
            if (null == cacheTopic) {
                cacheTopic = new Topic();
                cacheTopic.name = topic;
                cacheTopic.text = cacheTopic.directoryId = topic;
                cacheTopic.count = 1;
                cacheTopic.with = msgId;
                putTopic(cacheTopic);
            } else {
                cacheTopic.count++;
            }

            cacheTopic.timestamp = System.currentTimeMillis();

            final Topic currentTopic = cacheTopic;
            // The upsert runs on an io thread and its Disposable is dropped (hence the CheckResult
            // suppression). It writes currentTopic as it is when the task runs, so it can include
            // later increments made on the same object.
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(aLong -> {
                        // Existence is checked on (tp, with), the same pair that builds the cache
                        // key, so the table has at most one row per cache entry.
                        final boolean isExist = getDbHelper().isExistsByFields("topics",
                                new String[]{"tp", "with"},
                                new String[]{currentTopic.name, currentTopic.with});
                        if (isExist) {
                            updateTopic(currentTopic);
                        } else {
                            insertTopic(currentTopic);
                        }
                    });
        }
    }

    /**
     * Returns -1 without touching the database when the topic is null or has an empty name.
     * Otherwise it returns the result of update.
     */
    private int updateTopic(Topic topic) {
        ContentValues args = topicToValues(topic);
        if (null == args) {
            return -1;
        }

        final String selection = "tp=? AND with=?";
        final String[] selectionArgs = new String[]{topic.name, topic.with};
        return update("topics", args, selection, selectionArgs);
    }

    /**
     * Column names here must match both the selection in updateTopic and the cursor columns read
     * in loadTopics.
     */
    private ContentValues topicToValues(Topic topic) {
        if (topic == null || TextUtils.isEmpty(topic.name)) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("tp", topic.name);
        cv.put("with", topic.with);
        cv.put("count", topic.count);
        cv.put("ts", topic.timestamp);

        return cv;
    }

    private long insertTopic(Topic topic) {
        ContentValues args = topicToValues(topic);
        if (null == args) {
            return -1L;
        }

        return insert("topics", args);
    }

    public Topic getTopic(String topic, String with) {
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(with)) {
            return null;
        }

        if (sessionCache == null) {
            return null;
        }

        return sessionCache.get(buildTopicKey(topic, with));
    }

    private String topicKeyOf(Topic topic) {
        if (topic == null) {
            return null;
        }
        return buildTopicKey(topic.name, topic.with);
    }

    /**
     * Returns null when either part is empty, so such a topic has no cache key.
     */
    private String buildTopicKey(String topic, String with) {
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(with)) {
            return null;
        }

        return Md5Util.MD5Encode(topic + with);
    }

    /**
     * Callers must pass a topic with a non-empty name and with. ConcurrentHashMap rejects the null
     * key that topicKeyOf returns otherwise.
     */
    private void putTopic(Topic topic) {
        if (topic == null) {
            return;
        }

        if (null == sessionCache) {
            sessionCache = new ConcurrentHashMap<>();
        }

        this.sessionCache.put(topicKeyOf(topic), topic);
    }

    /**
     * Merges every stored row into the cache. Rows already cached under the same key are replaced,
     * and cached entries missing from the table are kept. A failed query is only logged and leaves
     * the cache as it was.
     */
    public void loadTopics() {

        List<Topic> topicList = null;

        try {
            topicList = queryForList((cursor, rowNum) -> {
                String tp = cursor.getString(cursor.getColumnIndex("tp"));
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                long ts = cursor.getLong(cursor.getColumnIndex("ts"));
                String with = cursor.getString(cursor.getColumnIndex("with"));
                Topic topic = new Topic();
                topic.name = tp;
                topic.text = topic.directoryId = tp;
                topic.count = count;
                topic.with = with;
                topic.timestamp = ts;

                return topic;
            }, "SELECT * FROM topics", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (topicList != null) {

            for (Topic topic : topicList) {
                if (TextUtils.isEmpty(topic.name)) {
                    continue;
                }

                // Presized to twice the row count, e.g. 50 rows give an initial capacity of 100.
                // This runs only when no earlier put created the map.
                if (null == sessionCache) {
                    sessionCache = new ConcurrentHashMap<>(topicList.size() << 1);
                }

                putTopic(topic);
            }
        }
    }

    /**
     * Runs on the caller's thread and posts one NameDurationEvent per sequence number. A missing
     * session id or an empty list stops before any event.
     */
    public void handleTopMsgConfirmPresence(GroupTopMessageConfirmPresenceExtension extension) {
        if (extension == null) {
            AppLogger.w(MessageManager.class.getSimpleName(), "top msg confirm msg presence is null");
            return;
        }

        Akeychat.GroupTopMessageConfirmPresence presence = extension.getPresenceProtoData();
        if (presence != null) {
            String sessionId = presence.getSessionId();

            List<Long> list = presence.getSeqNosList();
            if (TextUtils.isEmpty(sessionId) || null == list || list.size() == 0) {
                AppLogger.w(MessageManager.class.getSimpleName(), "empty data do not continue handle it");
                return;
            }

            for (Long seq : list) {
                EventBusUtils.sendEvent(new NameDurationEvent(sessionId, seq));
            }
        }
    }

    @SuppressLint("CheckResult")
    public void handleAttentionModifyPresence(AttentionPresenceExtension extension) {
        if (extension == null) {
            AppLogger.w(MessageManager.class.getSimpleName(), "modify attention msg presence is null");
            return;
        }

        // The database work runs on an io thread.
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                .map(aLong -> {
                    Akeychat.AttentionMessageManagementPresence presence = extension.getPresenceProtoData();
                    if (presence != null) {
                        String sessionId = presence.getSessionId();
                        List<Long> list = presence.getSeqNosList();
                        if (TextUtils.isEmpty(sessionId) || null == list || list.size() == 0) {
                            AppLogger.w(MessageManager.class.getSimpleName(), "empty data handle modify presence over");
                            // Returning 0 still emits an item, so the session refresh in the
                            // subscriber runs even for empty data.
                            return 0;
                        }

                        // Drops the username plus one separator character from the front of the
                        // session id. For example, with username "alice" (length 5), substring(6)
                        // keeps what follows "alice" and the next character, and that remainder is
                        // mapped to a group name.
                        String with = StringUtils2.getGroupNameBySimpleName(sessionId.substring(AppConfigManager.getInstance().getUsername().length()+1));

                        boolean isCancel = presence.getCancel();
                        for (Long seq : list) {
                            ContentValues cv = new ContentValues();
                            // Cancelling clears the mark and leaves readStatus alone. Setting the
                            // mark also flags the message unread again.
                            cv.put("attention_msg", isCancel ? "" : "attention");

                            if (!isCancel) {
                                cv.put("readStatus", "unread");
                            }

                            String where = "seq_no" + " =? AND " + "with"
                                    + " =? ";
                            String[] whereValues = new String[] { Long.toString(seq), with };
                            update("im_msg_his", cv, where,
                                    whereValues);

                            EventBusUtils.sendEvent(new AttentionEvent(with, seq, isCancel));
                        }
                    }
                    return aLong;
                })
                .subscribe(
                        aLong -> {
                            // wait a moment before fetching the session from the server
                            Thread.sleep(1000L);
                            // Derives "with" again from the presence, the same way the map step
                            // does, because only the emitted number reaches this step.
                            String with = StringUtils2.getGroupNameBySimpleName(extension.getPresenceProtoData()
                                    .getSessionId().substring(AppConfigManager.getInstance().getUsername().length()+1));
                            String sessionId = SessionManager.getInstance().getAKSession(with).getSessionId();
                            SessionManager.getInstance().getOneSessionFromServer(sessionId, with);

                            // Posted after getOneSessionFromServer returns, so listeners see the
                            // refreshed session.
                            EventBusUtils.sendEvent(new SessionChangedEvent(with));
                        }
                );
    }

    /**
     * Runs the query on subscription. When no row matches it completes without emitting.
     */
    public Observable<ChatMessage> queryMessageFromDBByWithAndSeq(String with, long seq) {
        return Observable.create(e -> {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT *  FROM ").append("im_msg_his")
                    .append(" WHERE seq_no =?").append(" AND with =?");
            ChatMessage msg = queryForObject(chatMessageRowMapper(),
                    builder.toString(),
                    new String[]{seq+"", with});
            if (null != msg) {
                e.onNext(msg);
            }
            e.onComplete();
        });
    }

    /**
     * Builds the send job for a text-like message. It returns null for chat types that are neither
     * generalized single nor group, so callers must handle a null job.
     */
    public Job handleTxtMsgBeforeSend(final ChatMessage message, final boolean add2DB) {
        final String chatType = message.getChatType();
        if (ChatMessage.isGeneralizedSingleMessage(chatType)) {
            return new SendTextMessageHandler(message, add2DB,
                    (msg123, result) -> {

                        // for unstable msg
                        if ("unstable".equals(chatType)) {
                            // Unstable-chat messages live in the unstable store, not in the main
                            // history.
                            UnStableManager.getIntance().updateUnStableIMMessage(msg123);
                        } else {
                            getInstance().updateIMMessage(msg123);
                        }

                        Context cx = AppContext.get();
                        // Without a context this returns early, which also skips the activity-time
                        // refresh below.
                        if (cx == null) {
                            return;
                        }
                        if ("error".equals(msg123.getStatus())) {
                            Intent intent = new Intent(Constants.ACTION_SEND_MESSAGE_ERROR);
                            intent.putExtra("immessage.sendmessage.key.message", msg123);
                            cx.sendBroadcast(intent);
                        }

                        // update it while self send un-stable message
                        UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                    }
            );

        }

        if ("group".equals(chatType)) {
            return new SendGroupTextHandler(message, add2DB,
                    (msg12, result) -> {
                        getInstance().updateSendStatusAndTimestamp(
                                msg12, msg12.getStatus(), null, -1L);

                        Context cx = AppContext.get();
                        if (cx == null) {
                            AppLogger.w(MessageManager.class.getSimpleName(), "cx is null");
                            return;
                        }
                        if ("error".equals(msg12.getStatus())) {
                            Intent intent = new Intent(Constants.ACTION_SEND_MESSAGE_ERROR);
                            intent.putExtra("immessage.sendmessage.key.message", msg12);
                            cx.sendBroadcast(intent);
                        }
                    }, message.getWith());
        }

        return null;
    }

    /**
     * This is the handler of send real message.
     */
    public void onEventAsync(ChatMessageState event) {
        // The new name embeds the current thread's toString.
        Thread.currentThread().setName("send-card-event-" + Thread.currentThread());

        // event.flag is passed as add2DB. A null job (unsupported chat type) is not queued.
        Job job = handleTxtMsgBeforeSend(event.message, event.flag);
        if (null != job) {
            addHandlerIntoSender(job);
        }
    }

    /**
     * Builds the send job for a file message, or null for chat types that are neither group nor
     * generalized single.
     */
    public Job handleFileMsgBeforeSend(final ChatMessage message) {
        final String chatType = message.getChatType();
        if ("group".equals(chatType)) {
            return new SendGroupFileMsgHandler(false, message, new UploadProgressReporter() {

                @Override
                public void onSentResult(ChatMessage message, CodedResult result) {
                    if (null != message) {
                        // "error_not_support_sendfile" deletes the local record instead of saving
                        // the failed message.
                        if (!"error_not_support_sendfile".equals(message
                                .getStatus())) {
                            getInstance().updateIMMessage(message);
                            if ("error".equals(message.getStatus())) {
                                AppLogger.w(MessageManager.class.getSimpleName(), "send group file error");
                                EventBus.getDefault().post(
                                        new ChatMessageFlags(message, false, false));
                            }
                        } else {
                            getInstance().delChatHisById(
                                    message.getId());
                        }
                    }

                    if (result != null) {
                        EventBusUtils.sendEvent(result);
                    }
                }
            }, message.getWith());
        } else if (ChatMessage.isGeneralizedSingleMessage(chatType)) {
            return new SendFileMsgHandler(false, false, message,
                    new UploadProgressReporter() {
                        @Override
                        public void onSentResult(ChatMessage message,
                                                 CodedResult result) {
                            AppLogger.d(MessageManager.class.getSimpleName(),
                                    "send file result in single chat");

                            if (message.getChatType().equals(
                                    "unstable")) {

                                AppLogger.d(MessageManager.class.getSimpleName(),
                                        "send file  in unstable chat");
                                final ChatMessage msg = UnStableManager
                                        .getIntance().getUnstableMessageByUniqueID(
                                                message.getUniqueId());
                                // If the unstable store no longer holds the message, the callback
                                // stops here, so neither the error flag nor the result event is
                                // posted.
                                if (msg == null) {
                                    return;
                                }
                                UnStableManager.getIntance()
                                        .updateUnStableIMMessage(message);
                            } else {
                                getInstance().updateIMMessage(message);
                            }

                            if ("error".equals(message.getStatus())) {
                                EventBus.getDefault().post(
                                        new ChatMessageFlags(message, false, false));
                            }
                            if (result != null) {
                                EventBusUtils.sendEvent(result);
                            }
                        }
                    });

        }

        return null;
    }

    public void onEventAsync(ChatMessageRef event) {
        if (event == null) {
            return;
        }

        ChatMessage message = event.message;
        String type = message.getType();
        // Non-short-circuit | is harmless here because the operands have no side effects. text,
        // card, articles and webpage use the text path, and every other type uses the file path.
        boolean isTxt = "text".equals(type)
                | "card".equals(type)
                | "articles".equals(type);
        boolean isUrl = "webpage".equals(type);
        if (isUrl | isTxt) {
            addHandlerIntoSender(handleTxtMsgBeforeSend(message, true));
        } else {
            addHandlerIntoSender(handleFileMsgBeforeSend(message));
        }
    }

    /**
     * Saves and dispatches a received single, channel, bot or unstable message. Some branches drop
     * the message or stop early without dispatching.
     */
    public Job doRecvSingleTxtOrCardMsg(final Message msg, final String jmsgId) {
        return new RecvTextMessageHandler(msg,
                message -> {
                    long id = -1L;
                    final String chatType = message.getChatType();
                    final boolean isUnstableMsg = "unstable".equals(chatType);
                    if ("single".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType)) {

                        if (!UnStableManager.getIntance().hasActiveUnstableChat(
                                        UserManager.getInstance().getUserMe().getName(), jmsgId)) {
                            id = saveIMMessageWithoutSession(message);
                            AppLogger.i(MessageManager.class.getSimpleName(), "message is single RECEIVE::" + message.getId());
                        } else {
                            // An unstable chat with this peer has already seen traffic. The
                            // message is saved and receipted, then the method returns before the
                            // id is set, the message is dispatched or the flag event is posted.
                            if (UnStableManager.getIntance().getmLastActiveMsgTime() != 0L){
                                saveIMMessageWithoutSession(message);
                                addHandlerIntoSender(new RecvReceiptsHandler(message));
                                AppLogger.e(MessageManager.class.getSimpleName(), "a single message coming to a unstable chat with same from and to::" + msg.getStanzaId());
                                return;
                            } else {
                                id = saveIMMessageWithoutSession(message);
                                AppLogger.i(MessageManager.class.getSimpleName(), "message is single RECEIVE when unstable have not been accepted::" + message.getId());
                            }
                        }
                    } else if (isUnstableMsg) {
                        String newSessionId = getStringProperty(msg, "message.prop.unstable.sessionid");
                        // get unstable msg
                        String oldSessionId = UnStableManager.getIntance()
                                .getmActiveUnstableChatID();
                        // Only a session id equal to the active unstable chat goes to the unstable
                        // store. Receiving one resets the heartbeat count and the activity time.
                        if (oldSessionId != null && newSessionId != null
                                && oldSessionId.equals(newSessionId)) {
                            // the same unstable,save to db
                            id = UnStableManager.getIntance().saveUnstableMessage(message);
                            AppLogger.i(MessageManager.class.getSimpleName(), "receive unstable msg with new-new un-stable-chat");
                            UnStableManager.getIntance().setRecvHeartCount(0);
                            UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                        } else {
                            // A session id that differs from the active one, or arrives while no
                            // unstable chat is active, is dropped.
                            if (newSessionId != null) {
                                return;
                            }

                            AppLogger.w(MessageManager.class.getSimpleName(),"receive message session id is null");
                            if ("auto_reply".equals(message.getmAttention())) {
                                AppLogger.w(MessageManager.class.getSimpleName(), "receive auto reply message in and ignore");
                                return;
                            }

                            if (UnStableManager.getIntance().hasActiveUnstableChat(
                                            UserManager.getInstance().getUserMe().getName(), jmsgId)) {
                                AppLogger.i(MessageManager.class.getSimpleName(), "recv unstable msg with new unstablechat");
                                id = UnStableManager.getIntance().saveUnstableMessage(message);
                                UnStableManager.getIntance().setRecvHeartCount(0);
                                UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                            } else {
                                // With no active unstable chat, a message without a session id is
                                // not stored. For senders that support the new unstable chat it
                                // also wipes all stored unstable messages.
                                if (UserManager.getInstance()
                                        .getUserIncontacters(message.getFrom())
                                        .isSupportNewUnStableChat()) {
                                    UnStableManager.getIntance()
                                            .deleteAllUnstableMessage();
                                }
                                return;
                            }
                        }
                    }

                    // Chat types matched by no branch keep id -1, so they are dispatched with id
                    // "-1".
                    message.setId("" + id);
                    if ("channel".equals(chatType)) {
                        AkeyChatUtils.dispatchChannelMsg(jmsgId, true);
                    } else if ("bot".equals(chatType)) {
                        AkeyChatUtils.dispatchBotMsg(jmsgId, true);
                    } else {
                        AkeyChatUtils.dispatchSingleMsg(jmsgId,
                                isUnstableMsg, true);
                    }

                    EventBusUtils.sendEvent(new ChatMessageFlags(message, true, false));

                    String with = message.getWith();
                    AppLogger.i(MessageManager.class.getSimpleName(),
                            "we get message with:" + with);

                    boolean privacyRecvAndRead = AppConfigManager
                            .getInstance().getPrivacyRecvAndReadSwitch();
                    // Receipts go only to received messages, and only when the sender is the
                    // assistant, the privacy read-receipt switch is on, or the chat is unstable.
                    boolean isRelease = privacyRecvAndRead | isUnstableMsg;
                    if ((AkeyChatUtils.isAKeyAssistant(with) | isRelease) & "recv_message".equals(message.getDir())) {
                        addHandlerIntoSender(new RecvReceiptsHandler(message));
                    }
                });
    }

    /**
     * Does nothing unless push is supported. The alias is set before the IQ is sent, and a failed
     * send is only logged, so the alias stays set either way.
     */
    public void registerPush() {
        XMPPTCPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
        String type = AKApplication.getPushType();
        if (AppConfigManager.isSupportPush()) {
            XiaomiPushIq iq = new XiaomiPushIq(true, type);

            MiPushClient.setAlias(AppContext.get(),
                    StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()), null);

            try {
                conn.sendStanza(iq);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored list itself, or null after clearWaitingTransmitList.
     */
    public List<ChatMessage> getWaitingForTransmit() {
        return pendingMessages;
    }

    public void setWaitingForTransmit(List<ChatMessage> pendingMessages) {
        this.pendingMessages = pendingMessages;
    }

    public void clearWaitingTransmitList() {
        if (pendingMessages == null) {
            return;
        }
        pendingMessages = null;
    }

    /**
     * The guard rejects a null "with" only when seq is positive. A null "with" with seq 0 or below
     * goes on to the query.
     */
    public ChatMessage getOneMessageByWithAndSeq(String with, long seq) {
        if (with == null && seq > 0L) {
            AppLogger.w(MessageManager.class.getSimpleName(), "illegal params:" + with  + "," + seq);
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT *  FROM ").append("im_msg_his")
                .append(" WHERE with =?").append(" AND seq_no =?");
        return queryForObject(chatMessageRowMapper(),
                builder.toString(),
                new String[]{with, Long.toString(seq)});
    }

    /**
     * Decodes a fixed Base64 payload, parses it as a directory query response and logs the result.
     * Parse or decode IO errors are only logged.
     */
    public void testDes() {
        try {
            final String global = "CgsIABIHc3VjY2VzcxISCAASDOm7mOiupOWIhuexuxhDEhIIARIM5oiR55qE5pS26JePGAISEwigBBIM5Lqn5ZOB5LuL57uNGAESEwiCBBIM5Y2V5L2N5Zyw5Z2AGAASHAiDBBIV5a6J5a+G6YCa6LWE5paZ5omL5YaMGAQSDQj2AxIG572R5Z2AGAA=";
            byte[] bStr = Base64Codec.decode(global);
            AppLogger.i(MessageManager.class.getSimpleName(), "check query result:" + Akeychat.MiyunDirectoryQueryResponse
                    .parseFrom(bStr).toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Six short values, filled in once by {@link #load(short...)}.
     */
    private static class ShortSlots {
        static boolean initialized;
        static short slot0 = -1;
        static short slot1 = -1;
        static short slot3 = -1;
        static short slot2 = -1;
        static short slot4 = -1;
        static short slot5 = -1;

        /**
         * Needs at least six values, or it throws ArrayIndexOutOfBoundsException after assigning
         * the earlier slots. Assignment goes by index, not by the order the fields are declared.
         * Until a load, every slot holds -1.
         */
        static void load(short... values) {
            slot0 = values[0];
            slot1 = values[1];
            slot2 = values[2];
            slot3 = values[3];
            slot4 = values[4];
            slot5 = values[5];
            initialized = true;
        }
    }

    /**
     * Twenty-one short values, filled in once by {@link #load(short...)}.
     */
    private static class ExtendedShortSlots {
        static boolean initialized;
        static short idIndex = -1;
        static short uniqueIdIndex = -1;
        static short chatTypeIndex = -1;
        static short contentIndex = -1;
        static short typeIndex = -1;
        static short destroyIndex = -1;
        static short attentionIndex = -1;
        static short dirIndex = -1;
        static short srcIndex = -1;
        static short srcHdIndex = -1;
        static short readStatusIndex = -1;
        static short statusIndex = -1;
        static short securityIndex = -1;
        static short timestampIndex = -1;
        static short withIndex = -1;
        static short attachmentIndex = -1;
        static short replyInfoIndex = -1;
        static short atMsgIndex = -1;
        static short encVerIndex = -1;
        static short e2eHeadIndex = -1;
        static short seqNoIndex = -1;

        /**
         * Needs at least 21 values, or it throws ArrayIndexOutOfBoundsException partway through.
         * Until a load, every slot holds -1.
         */
        static void load(short... values) {
            idIndex = values[0];
            uniqueIdIndex = values[1];
            chatTypeIndex = values[2];
            contentIndex = values[3];
            typeIndex = values[4];
            destroyIndex = values[5];
            attentionIndex = values[6];
            dirIndex = values[7];
            srcIndex = values[8];
            srcHdIndex = values[9];
            readStatusIndex = values[10];
            statusIndex = values[11];
            securityIndex = values[12];
            timestampIndex = values[13];
            withIndex = values[14];
            attachmentIndex = values[15];
            replyInfoIndex = values[16];
            atMsgIndex = values[17];
            encVerIndex = values[18];
            e2eHeadIndex = values[19];
            seqNoIndex = values[20];
            initialized = true;
        }
    }

    /**
     * Holds the single shared instance.
     */
    private static class SingletonHolder {
        /**
         * The JVM creates INSTANCE when this holder class is first initialized, and class
         * initialization runs once under the JVM's own lock.
         */
        static MessageManager INSTANCE = new MessageManager();
    }
    /**
     * Fills the gap between the highest seqNo stored for this chat and the seqNo of the incoming
     * cursor message, saving each page as it arrives. Returns null when the cursor is null, the
     * session is unknown or nothing with a positive seqNo is stored yet, and also when there is no
     * gap. If a later page fails, it returns only the messages gathered so far.
     */
    public static List<ChatMessage>pullChatMessageIfNecessary(ChatMessage cursorMsg,String sessionType){

        if(null ==cursorMsg){
            AppLogger.w("MessageManager","illegal params cancel pull,,cursor msg:"+cursorMsg);
            return null;
        }
        String with = cursorMsg.getWith();
        SessionInfo session = SessionManager.getInstance().getAKSession(with);
        if (session==null) {
            AppLogger.w("MessageManager", "session info is null,");
            return null;
        }
        List<ChatMessage> msgListResult = null;
        String sessionId = session.getSessionId();
        //查询已经缓存的具有最大SeqNo的消息
        ChatMessage maxSnoChatMessage = getLastSessionMessage(with);
        if (maxSnoChatMessage != null && maxSnoChatMessage.getmSeqNO() > 0) {
            AppLogger.i("MessageManager", "start load more older msg because of receiving a msg:" + cursorMsg);
            long localSeqNo = maxSnoChatMessage.getmSeqNO();
            long cursorSeqNo = cursorMsg.getmSeqNO();
            //丢失了消息
                long differ = cursorSeqNo - localSeqNo;
                // Counts only the messages strictly between the two. For example, local 10 and
                // cursor 15 give differ 5 and offset 4 (seqNo 11 to 14). Values below 1 mean the
                // cursor is adjacent, equal or older.
                long offset = differ - 1;
                if (offset < 1) {
                    AppLogger.w("MessageManager", "do not need load more message,l-sno:" + localSeqNo + ",c-sno:" + cursorSeqNo);
                } else {
                    AppLogger.i("MessageManager", "start pull b-o a msg,lastsn:" + localSeqNo + ",cursn:" + cursorSeqNo + ",offset:" + offset);
                   msgListResult = new ArrayList<>();
                    long startPosition = localSeqNo + 1;
                    // With the same numbers, start is 11 and step is 15 - 11 = 4, which equals
                    // offset.
                    long step = cursorSeqNo-startPosition;
                    long pullStep;
                   //单次拉取最多200条
                    pullStep = Math.min((step),200);
                    // last pulled seqNO; kept as is when a page comes back empty
                    long lastPullSeqNO = startPosition;
                    // Exits on a failed page (returns the partial list), an empty page, or once
                    // the last pulled seqNo reaches cursor - 1.
                    while (true) {
                        List<ChatMessage> chatMessages = null;
                        // Any other sessionType leaves chatMessages null, so the method returns
                        // the empty list on the first pass.
                        if ("single".equals(sessionType) | "channel".equals(sessionType) | "bot".equals(sessionType)) {
                            chatMessages = pullSingleMessages(sessionId, startPosition, pullStep, sessionType);
                        } else if ("group".equals(sessionType)) {
                            chatMessages = pullGroupMessages(sessionId, startPosition, pullStep);
                        }
                        //如果拉取失败则停止拉取缺失消息
                        if(null == chatMessages){
                            return msgListResult;
                        }
                        if (chatMessages.size() > 0) {
                            lastPullSeqNO = chatMessages.get(chatMessages.size()- 1).getmSeqNO();
                            msgListResult.addAll(chatMessages);
                            // The next page starts after the last message received. This relies on
                            // each page being in ascending seqNo order.
                            startPosition = lastPullSeqNO + 1;
                        }else{
                            AppLogger.w("MessageManager","should not be empty");
                            break;
                           }
                        //最后一次的条件
                        if ((lastPullSeqNO>=cursorSeqNo-1)) {
                            break;
                        }
                    }
                }


    }else{
            AppLogger.w("MessageManager","do not load message："+maxSnoChatMessage);
        }

        return msgListResult;
    }

    /**
     * Returns null on a transport error or parse failure. That includes the RuntimeException
     * thrown when there is no connection. Saved pages are also posted as a MessagesPulledEvent.
     */
    private static List<ChatMessage> pullSingleMessages(String sessionId, long pullStart, long pullLimit, String sessionType) {
        AppLogger.i("MessageManager", "start pull single message,session id:" + sessionId + ",startSeqNO:" + pullStart + ",offset:" + pullLimit);
        Akeychat.ChatSessionMessageGetResponse response;
        try {
            response = getChatSessionResponse(sessionId, pullStart, pullLimit);
        } catch (Exception e) {
            AppLogger.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }
        List<ChatMessage> messageList = parseSessionMessages(response, sessionType);
        if (messageList != null) {
            batchSaveMessages(messageList);
            ChatMessageList event = new ChatMessageList();
            event.messages = messageList;
            EventBusUtils.sendEvent(event);
        }
        AppLogger.i("MessageManager", "pull message count:" + (messageList == null ? 0 : messageList.size()));
        return messageList;
    }

    /**
     * Same as the single-chat pull but it posts no MessagesPulledEvent.
     */
    private static List<ChatMessage> pullGroupMessages(String sessionId, long startSeqNO, long offset) {
        AppLogger.i("MessageManager", "start pull group message,session id:" + sessionId + ",startSeqNO:" + startSeqNO + ",offset:" + offset);
        Akeychat.ChatSessionMessageGetResponse response;
        try {
            response = getChatSessionResponse(sessionId, startSeqNO, offset);
        } catch (Exception e) {
            AppLogger.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }
        List<ChatMessage> messageList = parseSessionMessages(response, "group");
        if (messageList != null) {
            batchSaveMessages(messageList);
        }
        AppLogger.i("MessageManager", "pull message count:" + (messageList == null ? 0 : messageList.size()));
        return messageList;
    }


    /**
     * The start is clamped to 1 before validation. An empty session id or a non-positive count
     * returns null without a request.
     */
    public static List<ChatMessage> pullSingleChatMessageStatus(String sessionId, long startSeqNo, long offset) {
        if (startSeqNo < 1) {
            startSeqNo = 1;
        }
        if (TextUtils.isEmpty(sessionId) || offset <= 0) {
            AppLogger.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",last seqNO:" + offset);
            return null;
        }
        Akeychat.ChatSessionMessageStatusGetResponse response;
        try {
            response = getChatSessionMessageStatusResponse(sessionId, startSeqNo, offset);
        } catch (Exception e) {
            AppLogger.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }
        List<ChatMessage> messageList = parseStatusMessages(response);
        if (messageList != null) {
            getInstance().batchUpdateMessages(messageList);
        }
        return  messageList;
    }


    /**
     * Null entries are skipped and all rows go in with a single insert. sNo only feeds the log
     * line and ends as the seqNo of the last non-null message.
     */
    public static void batchSaveMessages(List<ChatMessage> messageList){
        if (messageList == null || messageList.size() == 0) {
            AppLogger.w("MessageManager", "list is empty:" + messageList);
            return;
        }
        List<ContentValues> values = new ArrayList<>(messageList.size());
        long sNo =0;
       for(ChatMessage msg:messageList){
           if(null == msg){
               AppLogger.w("MessageManager","chat message is null");
               continue;
           }
           values.add(getInstance().toContentValues(msg));
            sNo = msg.getmSeqNO();
        }
        long before = System.currentTimeMillis();
        getInstance().insert("im_msg_his", values);
        long after = System.currentTimeMillis();
        AppLogger.i("MessageManager","will save message:"+values.size()+",consume time:"+(after-before)+",last seq:"+sNo);
    }
    /**
     * Writes only the status and readStatus columns, and a null field leaves that column
     * unchanged. A "delete" status removes the row instead, and a message with neither field set
     * is skipped.
     */
    public void batchUpdateMessages(List<ChatMessage> messageList) {
        if (messageList == null || messageList.size() == 0) {
            AppLogger.w("MessageManager", "list is empty:" + messageList);
            return;
        }
        List<ContentValues> values = new ArrayList<>(messageList.size());
        ArrayList<String[]> messageIds = new ArrayList<>();
        ArrayList<String> deleteList = new ArrayList<>();
        for (ChatMessage message : messageList) {
            if (message == null) {
                AppLogger.w("MessageManager", "chat message is null");
                continue;
            }
            ContentValues value = new ContentValues();
            if (message.getStatus() != null) {
                if ("delete".equals(message.getStatus())) {
                    deleteList.add(message.getUniqueId());
                    continue;
                }
                value.put("status", message.getStatus());
            }
            if (message.getReadStatus() != null) {
                value.put("readStatus", message.getReadStatus());
            }
            if (value.size() == 0) {
                AppLogger.w("MessageManager", "content values is empty:" + message.getUniqueId());
                continue;
            }
            values.add(value);
            // values and messageIds are appended together so that index i of each refers to the
            // same row in the update.
            messageIds.add(new String[]{message.getUniqueId()});
        }
        update("im_msg_his", values, "unique_id=?", messageIds);
        // The deleted messages are read back before their rows are removed, because attachment
        // cleanup needs the stored message after the row is gone.
        List<ChatMessage> deleteMsgList = new ArrayList<>();
        for (String id : deleteList) {
            ChatMessage msg = getOneMessageByUniqueId(id);
            if (msg != null) {
                deleteMsgList.add(msg);
            }
        }
        batchDeleteMessageByUniqueIdSync(deleteList);
        if (deleteMsgList.size() > 0) {
            for (ChatMessage msg : deleteMsgList) {
                AppLogger.i("MessageManager", "delete attachment,msg id:" + msg.getUniqueId());
                deleteChatMessageAttachment(msg);
            }
        }
    }
    public void batchDeleteMessageByUniqueIdAsync(ArrayList<String> uniqueIds) {
        // Runs the same delete on the message handler instead of the calling thread.
        addMessageHandler(() -> batchDeleteMessageByUniqueIdSync(uniqueIds));
    }
     public void batchDeleteMessageByUniqueIdSync(ArrayList<String> uniqueIds) {
        deleteByConditions("im_msg_his", "unique_id=?", uniqueIds);
    }

     /**
      * Throws when there is no connection. It returns null for a null session id, an
      * unauthenticated connection, a 30 s timeout or a reply of another type.
      */
     public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startSeqNO, long offset) {
        if (sessionId == null) {
            AppLogger.w("MessageManager", "sorry your session id is null");
            return null;
        }
        SessionMessageGetIq messageIndex = new SessionMessageGetIq(sessionId, startSeqNO, offset);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            AppLogger.w("MessageManager", "XMPP is not connected so give up pull task");
            return null;
        }
        Stanza packet = null;
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(messageIndex.getStanzaId()));
        try {
            connection.sendStanza(messageIndex);
            // nextResult returns null on timeout, which then takes the "other error" branch.
            packet = collector.nextResult(30 * 1000);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        if (packet instanceof SessionMessageGetIq) {
            SessionMessageGetIq getIMIndex = (SessionMessageGetIq) packet;
            return getIMIndex.getmResponse();
        } else {
            AppLogger.w("MessageManager", "other error:" + packet);
        }
        return null;
    }

    /**
     * Uses the Smack default reply timeout instead of 30 s. The only caller shown rejects an empty
     * session id before getting here.
     */
    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSeqNO, long offset) {
        SessionMessageStatusGetIq messageIndex = new SessionMessageStatusGetIq(sessionId, startSeqNO, offset);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            AppLogger.w("MessageManager", "not authenticated so do not pull status");
            return null;
        }
        Stanza packet = null;
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(messageIndex.getStanzaId()));
        try {
            connection.sendStanza(messageIndex);
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        if (packet instanceof SessionMessageStatusGetIq) {
            SessionMessageStatusGetIq getIMIndex = (SessionMessageStatusGetIq) packet;
            return getIMIndex.getmResponse();
        } else {
            AppLogger.w("MessageManager", "other error:" + packet);
        }
        return null;
    }

    /**
     * Entries that fail to parse are dropped, so the list can be shorter than the response. An
     * unknown sessionType drops every entry. A seqNo of -1 is kept and only logged.
     */
    private static List<ChatMessage> parseSessionMessages(Akeychat.ChatSessionMessageGetResponse response, String sessionType) {
        if (response == null) {
            AppLogger.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessage> imMessages = response.getMsgsList();
        if (imMessages == null) {
            AppLogger.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> messageList = new ArrayList<>();
        long then = System.currentTimeMillis();

        for (Akeychat.IMMessage imMessage : imMessages) {
            if (imMessage == null) {
                AppLogger.w("MessageManager", "im msg is null skip it");
                continue;
            }
            ChatMessage msg = null;
            // Trimming makes the tag the first thing the parser meets, since parsePacket only
            // accepts a start tag as its first event.
            String body = imMessage.getContent().trim();
            Stanza packet = parsePacket(body);
            if ("single".equals(sessionType) | "channel".equals(sessionType) | "bot".equals(sessionType)) {
                msg = parseSingleChatMessage(packet, false);
            } else if ("group".equals(sessionType)) {
                msg = parseGroupChatMessage(packet, false);
            }
            if (msg == null) {
                AppLogger.w("MessageManager", "after parse content ,chat message is null,seqNO:" + imMessage.getSeqNo() + ",im msg:" + imMessage.toString());
                continue;
            }
            long seqNO = msg.getmSeqNO();
            msg.setReadStatus(transformMessageStatus(imMessage.getStatus(),"send_message".equals(msg.getDir())));
            if (-1 == seqNO) {
                AppLogger.w("MessageManager", "this message seqNO is empty," + packet.toXML());
            }
            messageList.add(msg);
        }
        AppLogger.i("MessageManager", "check parse msg,consume time:" + (System.currentTimeMillis() - then) + ",count:" + messageList.size());
        return messageList;
    }

    /**
     * Builds partial messages carrying only uniqueId, status and readStatus, for
     * batchUpdateMessages. A null field there means "keep the stored value". Ids not stored
     * locally are skipped.
     */
    private static List<ChatMessage> parseStatusMessages(Akeychat.ChatSessionMessageStatusGetResponse response) {
        if (response == null) {
            AppLogger.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessageStatus> imMessages = response.getMsgsList();
        if (imMessages == null) {
            AppLogger.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> messageList = new ArrayList<>();
        for (Akeychat.IMMessageStatus imMessage : imMessages) {
            if (imMessage == null) {
                AppLogger.w("MessageManager", "im msg is null skip it");
                continue;
            }
            ChatMessage oldMsg = getInstance().getOneMessageByUniqueId(imMessage.getId());
            if (oldMsg == null) {
                continue;
            }
            ChatMessage newMsg = new ChatMessage();
            // For outgoing messages, status becomes success unless the message is already hidden
            // or being destroyed.
            if ("send_message".equals(oldMsg.getDir())) {
                if (!"hide".equals(oldMsg.getStatus()) && !"on_destroy".equals(oldMsg.getStatus())) {
                    newMsg.setStatus("success");
                } else {
                    newMsg.setStatus(null);
                }
                if ("group".equals(oldMsg.getChatType())) {
                    // In groups a server delete only hides the row, unlike single chats below
                    // where "delete" removes the row and its attachment.
                    if (imMessage.getStatus() == Akeychat.MessageStatus.Deleted) {
                        newMsg.setStatus("hide");
                        newMsg.setReadStatus(null);
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                        // Read states only move forward. someone_read is not written over all_read
                        // or any destroyed state, or while the message is on_destroy.
                        if ("all_read".equals(oldMsg.getReadStatus()) || "someone_destroyed".equals(oldMsg.getReadStatus()) || "all_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("someone_read");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.AllReaded) {
                        if ("someone_destroyed".equals(oldMsg.getReadStatus()) || "all_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("all_read");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                        if ("all_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("someone_destroyed");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                        if (!"on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setStatus("hide");
                            newMsg.setReadStatus("all_destroyed");
                        } else {
                            newMsg.setReadStatus(null);
                        }
                    } else {
                        newMsg.setReadStatus(null);
                    }
                } else if ("single".equals(oldMsg.getChatType()) || "channel".equals(oldMsg.getChatType()) || "bot".equals(oldMsg.getChatType())) {
                    if (imMessage.getStatus() == Akeychat.MessageStatus.Deleted) {
                        newMsg.setStatus("delete");
                        newMsg.setReadStatus(null);
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.Received) {
                        if ("peer_read".equals(oldMsg.getReadStatus()) || "peer_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("peer_received");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.Readed) {
                        if ("peer_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("peer_read");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        // Only burn-after-read messages are hidden. Otherwise status keeps the
                        // value set above and readStatus is left unchanged.
                        if ("burn_after_read".equals(oldMsg.getDestroy())) {
                            newMsg.setStatus("hide");
                        } else {
                            newMsg.setReadStatus(null);
                        }
                    } else {
                        newMsg.setReadStatus(null);
                    }
                }

            } else {
                // For incoming messages, a delete on an already hidden message keeps it hidden and
                // read rather than removing the row.
                if (imMessage.getStatus() == Akeychat.MessageStatus.Deleted) {
                    if ("hide".equals(oldMsg.getStatus())) {
                        newMsg.setStatus("hide");
                        newMsg.setReadStatus("read");
                    } else {
                        newMsg.setStatus("delete");
                        newMsg.setReadStatus(null);
                    }
                } else if (imMessage.getStatus() == Akeychat.MessageStatus.Destroyed){
                    newMsg.setStatus("hide");
                    newMsg.setReadStatus("read");
                } else if ("hide".equals(oldMsg.getStatus())) {
                    newMsg.setStatus("hide");
                    newMsg.setReadStatus("read");
                } else {
                    newMsg.setStatus("success");
                    Akeychat.MessageStatus status = imMessage.getStatus();
                    if (status == Akeychat.MessageStatus.Readed) {
                        newMsg.setReadStatus("read");
                    } else {
                        // Confirmed clears the at-jids list, and the message is marked unread
                        // unless this device already holds it as read or unread (a read since
                        // the row was taken here is not undone).
                        if (status == Akeychat.MessageStatus.Confirmed) {
                            newMsg.setmBeAtJidsList(new JSONArray());
                        }
                        newMsg.setReadStatus("read".equals(oldMsg.getReadStatus()) || "unread".equals(oldMsg.getReadStatus()) ? null : "unread");
                    }
                }
            }

            newMsg.setUniqueId(imMessage.getId());
            messageList.add(newMsg);
        }
        return messageList;
    }

    /**
     * Returns null unless the first parser event is a start tag named message. Parse errors are
     * logged and also yield null.
     */
    public static Message parsePacket(String xmlStatement) {
        XmlPullParser parser = Xml.newPullParser();
        Message packet = null;
        try {
            parser.setInput(new StringReader(xmlStatement));
            int evt = parser.next();
            if (evt == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("message"))
                    packet = PacketParserUtils.parseMessage(parser);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            AppLogger.w("MessageManager", "parse packet failed");
        }
        return packet;
    }


    /**
     * The chat type property or a card, articles or webpage msgType takes precedence over the
     * other msgType checks. Unknown types are logged and give null. Attachments are downloaded
     * only when needDownload is set.
     */
    public static ChatMessage parseSingleChatMessage(Stanza packet, boolean needDownload) {
        if (!(packet instanceof Message)) {
            AppLogger.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> prop = JivePropertiesManager.getProperties(message);
        String id = (String) prop.get("message.prop.id");
        String type = (String) prop.get("message.prop.type");
        String msgType = (String) prop.get("message.prop.ctrl.msgtype");
        if ("message.prop.type.chat".equals(type) | "card".equals(msgType) | "articles".equals(msgType) | "webpage".equals(msgType)) {
            chatMessage = parseTxtMessage(message);
        } else if ("screenshot".equals(msgType)) {
            chatMessage = parseSingleScreenShotMessage(message);
        } else if ("image".equals(msgType) | "audio".equals(msgType) | "video".equals(msgType) | "file".equals(msgType)) {
            chatMessage = parseFileMessage(message);
            if (needDownload) {
                FileUtils.downloadMessageAttachment(chatMessage);
            }
        } else {
            AppLogger.w("MessageManager", "unknow mesage:" + message.toXML());
        }
        return chatMessage;
    }

    /**
     * Like the single-chat parser, with vote and review types added. Unknown types give null
     * without a log line.
     */
    public static ChatMessage parseGroupChatMessage(Stanza packet, boolean needDownload) {
        if (!(packet instanceof Message)) {
            AppLogger.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> prop = JivePropertiesManager.getProperties(message);
        String type = (String) prop.get("message.prop.type");
        String msgType = (String) prop.get("message.prop.ctrl.msgtype");
        if ("message.prop.type.chat".equals(type) | "card".equals(msgType) | "articles".equals(msgType) | "webpage".equals(msgType)) {
            chatMessage = parseChatMessage(message);
        } else if ("screenshot".equals(msgType)) {
            chatMessage = parseGroupScreenShotMessage(message);
        } else if ("image".equals(msgType) | "audio".equals(msgType) | "video".equals(msgType) | "file".equals(msgType)) {
            chatMessage = parseMessage(message);
            if (needDownload) {
                FileUtils.downloadMessageAttachment(chatMessage);
            }
        } else if ("muc_vote".equals(msgType) | "muc_review".equals(msgType)) {
            chatMessage = parseGroupVoteReviewMessage(message);
        }
        return chatMessage;
    }

    private DataBaseHelper dataBaseHelper = null;

    public static ChatMessage parseGroupScreenShotMessage(org.jivesoftware.smack.packet.Message message) {
        Map<String, Object> props = JivePropertiesManager.getProperties(message);
        String from = getJid(message, true);
        String destJid = (String) props.get("message.prop.with");
        String time = (String) props.get("message.prop.time");
        String chat_type = (String) props.get("message.prop.chattype");
        String idHead = (String) props.get("message.prop.id");
        String timestamp = (String) props.get("message.prop.timestamp");
        String seqNo = (String) props.get("message.prop.seqNo");
        long mSeqNo;
        String body = message.getBody();
        try {
            // A missing or non-numeric seqNo, including null, is caught and stored as -1.
            mSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
            mSeqNo = -1;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setUniqueId(idHead);
        chatMessage.setDir("recv_message");
        chatMessage.setFrom(from);
        chatMessage.setWith(destJid);
        chatMessage.setType("tips");
        chatMessage.setDestroy("never_burn");
        chatMessage.setChatType(chat_type);
        chatMessage.setSecurity("plain");
        // Any other body leaves the content unset and keeps the chat type from the property.
        if ("group_chat".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_group));
        } else if ("burn_message".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
        chatMessage.setStatus("success");
        // Time must be filled before timestamp, because a missing timestamp is derived from time.
        // That time may itself be the local clock.
        if (time == null || time.length() == 0) {
            time = TimeUtils.getCurDateStr();
            AppLogger.e("MessageManager", "time is error!  local time:" + time);
        }
        if ((timestamp == null) || (timestamp.isEmpty())) {
            timestamp = TimeUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        return chatMessage;
    }

    public static String getJid(Stanza stanza, boolean flag) {
        return getJid(stanza.getFrom(), flag);
    }

    public static String getJid(Jid from, boolean flag) {
        String jid = from.toString();
        if (!flag) {
            return jid;
        }
        if (jid.contains("@conference.") && jid.contains("/")) {
            return StringUtils2.getJidByName(jid.split("/")[1]);
        }
        return jid.split("/")[0];
    }

    public static String getResource(Stanza stanza) {
        Jid from = stanza.getFrom();
        if (from == null) {
            return null;
        } else {
            // Returns only the segment after the first "/", e.g. "a@h/r1/x" gives "r1". Returns
            // null when there is no sender or no resource.
            String s = from.toString();
            if (s.contains("/")) {
                return s.split("/")[1];
            }
            return null;
        }
    }

    public static Object getProperty(Stanza stanza, String s) {
        return JivePropertiesManager.getProperty(stanza, s);
    }

    public static void addProperty(Stanza stanza, String s, Object o) {
        JivePropertiesManager.addProperty(stanza, s, o);
    }

    public static String getStringProperty(Stanza stanza, String s) {
        return (String) getProperty(stanza, s);
    }

    private static ChatMessage parseMessage(org.jivesoftware.smack.packet.Message message) {
        Map<String, Object> props = JivePropertiesManager.getProperties(message);
        String from = getJid(message, true);
        String myID = AppConfigManager.getInstance().getUsername();
        String myName = from.split("@")[0];
        String time = (String) props.get("message.prop.time");
        String destJid = (String) props.get("message.prop.with");
        String destroy = (String) props.get("message.prop.destroy");
        String attention = (String) props.get("message.prop.attention");
        final String security = (String) props.get("message.prop.security");
        String chat_type = (String) props.get("message.prop.chattype");
        final String type = (String) props.get("message.prop.ctrl.msgtype");
        String idHead = (String) props.get("message.prop.id");
        String akey = (String) props.get("message.prop.akey");
        String timestamp = (String) props.get("message.prop.timestamp");
        String at_jids = (String) props.get("message.prop.at");
        String sourceDevice = (String) props.get("message.prop.source_device");
        String ref_uid = (String) props.get("message.prop.ref_uid");
        String ref_src = (String) props.get("message.prop.ref_src");
        String ref_body = (String) props.get("message.prop.ref_body");
        String ref_original_msg_head = (String) props.get("message.prop.ref_original_msg_head");
        String ref_original_msg_type = (String) props.get("message.prop.ref_original_msg_type");
        String seqNo = (String) props.get("message.prop.seqNo");
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setUniqueId(idHead);
        long encryptVer = 1;
        // The sender's local part is compared with the own username. Messages from another of the
        // own devices are stored as sent and already read.
        boolean isMe = myID.equals(myName); // if from me?
        if (isMe) {
            chatMessage.setDir("send_message");
            chatMessage.setReadStatus("read");
        } else {
            chatMessage.setDir("recv_message");
        }
        // Accepts either a Long or a numeric String. Anything else, including an absent property,
        // becomes -1, which routes an encrypted message to the per-user key branch rather than the
        // group E2E branch.
        Object encryptVerTmp = props.get("message.prop.encryptVer");
        if (encryptVerTmp instanceof Long) {
            encryptVer = ((Long) encryptVerTmp).longValue();
        } else if (encryptVerTmp instanceof String) {
            encryptVer = Long.parseLong((String) encryptVerTmp);
        } else {
            encryptVer = -1;
        }
        long mSeqNo;
        try {
            mSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
            mSeqNo = -1;
        }
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setFrom(from);
        chatMessage.setWith(destJid);
        chatMessage.setDestroy(destroy);
        chatMessage.setmAttention(attention);
        chatMessage.setFromHD(sourceDevice);
        // An "attention" message replaces any received at list with just the own username. For
        // example, user "bob" gives ["bob"].
        if ("attention".equals(attention))
            at_jids = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
        try {
            // If parsing fails, the at list is left unset and parsing continues.
            JSONArray mAtWhoArrayList = (JSONArray) JSONArray.parse(at_jids);
            chatMessage.setmBeAtJidsList(mAtWhoArrayList);
        } catch (JSONException e) {
            AppLogger.w("MessageManager", "receive one at_message,parse be at jids failed");
        }
        chatMessage.setChatType(chat_type);
        boolean isE2e;
        chatMessage.setSecurity(security);
        isE2e = "encryption".equals(chatMessage.getSecurity());
        setSecurity(chatMessage, isE2e);
        // Placeholder content until decryption or the plain body replaces it.
        chatMessage.setContent("");
        String refBody = null;
        String refMsgHead = null;
        if (time == null || time.length() == 0) {
            time = TimeUtils.getCurDateStr();
            AppLogger.e("MessageManager", "time is error!  local time:" + time);
        }
        if ((timestamp == null) || (timestamp.isEmpty())) {
            timestamp = TimeUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setType(type);
        // A missing security property is only logged. The message then takes the not-encrypted
        // branch.
        if (security == null) {
            AppLogger.w("MessageManager", "this illegal message" + message.toXML());
        }
        String content;
        // Every failure on this path returns null, so the message is dropped: unknown sender,
        // unknown group, null decrypt result, missing binding ID, or any exception while parsing
        // or decrypting.
        if (isE2e) {// 是密文,解密
            try {
                // version 1 messages carry an E2E payload
                boolean isE2eVersion = encryptVer == 1;
                User srcUser;
                if (isMe) {
                    srcUser = UserManager.getInstance().getUserMe();
                } else {
                    srcUser = UserManager.getInstance().getUserInfoByName(myName, isE2eVersion, !isE2eVersion);
                }
                // destJid must be non-null here. Its part before "@", or the whole string if there
                // is no "@", is used as the group's simple name.
                Group g = GroupManager.getInstance().getGroupBySimpleName(destJid.split("@")[0]);
                if (srcUser == null) {
                    AppLogger.w("MessageManager", "this guy do not in this group,ignore this message" + message.toXML());
                    return null;
                } else if (g == null) {
                    AppLogger.w("MessageManager", "g is null so will ignore this msg");
                    return null;
                } else {
                    chatMessage.setSecurity(security);
                    if (isE2eVersion) {
                        encryptVer = 1;
                        chatMessage.setEncryptVer(encryptVer);
                        chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                        // Element 0 is the message content. Elements 1 and 2, the quoted body and
                        // quoted head, are present only when the array is long enough.
                        String[] decryptComponent = AKeyManager.getInstance().decryptGroup(g, chatMessage, ref_body, ref_original_msg_head);
                        if (decryptComponent == null) {
                            AppLogger.w("MessageManager", "encrypted data is null so ignore this msg");
                            return null;
                        }
                        content = decryptComponent[0];
                        if (decryptComponent.length > 1) {
                            refBody = decryptComponent[1];
                        }
                        if (decryptComponent.length > 2) {
                            refMsgHead = decryptComponent[2];
                        }
                    } else {
                        if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())) {
                            AppLogger.i("MessageManager", "receive encryption file message but no binding, ignore it." + message.toXML());
                            return null;
                        }
                        //接收密文消息
                        String body = null;
                        // Without a working key, the received ciphertext is kept as the content
                        // and the message is marked raw_encryption and hidden instead of being
                        // dropped.
                        if (AKeyManager.getInstance().getWorkingAKey() != null) {
                            body = AKeyManager.getInstance().decryptData(srcUser, message.getBody(), akey).trim();
                            if (!TextUtils.isEmpty(ref_body)) {
                                refBody = AKeyManager.getInstance().decryptData(srcUser, ref_body, akey).trim();
                            }
                        } else {
                            AppLogger.w("MessageManager", "working key is null parse g file");
                            body = message.getBody();
                            chatMessage.setSecurity("raw_encryption");
                            chatMessage.setStatus("hide");
                            if (!TextUtils.isEmpty(ref_body)) {
                                refBody = ref_body;
                            }
                        }
                        content = body;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            chatMessage.setSecurity(security);
            content = message.getBody();
            AppLogger.i("MessageManager", "not encryption");
            if (!TextUtils.isEmpty(ref_body)) {
                refBody = ref_body;
            }
        }
        chatMessage.setContent(content);
        if (!"raw_encryption".equals(security)) {
            Attachment att = Attachment.loads(content);
            // Content that does not load as an Attachment drops the whole message.
            if (att == null) {
                AppLogger.w("MessageManager", "att is null");
                return null;
            }
            // Reply data is attached only when uid, source and body are all non-empty. "replyMe"
            // is set when the local part of ref_src equals the logged-in username.
            if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(refBody)) {
                String mLoginSrc = AppConfigManager.getInstance().getUsername();
                if (mLoginSrc.equals(ref_src.split("@")[0])) {
                    chatMessage.setReplyInfo("replyMe");
                }
                fillReplyInfo(chatMessage, att, ref_uid, ref_src, refBody, ref_original_msg_type, refMsgHead);
            }
            // destJid is passed to the media path helpers below, so it must pass isFileName before
            // any path is built.
            if (("image".equals(type) || "video".equals(type) || "audio".equals(type)) && !isFileName(destJid)) {
                AppLogger.w("MessageManager", "illegal with:" + destJid);
                return null;
            }
            if ("image".equals(type) || "video".equals(type)) {
                // The origin URI is kept only for anti-shot attachments (antiShot == 1).
                if (att.getAntiShot() != 1) {
                    att.setOriginUri("");
                }
                String conetnt = "";
                String imageFilePath = "";
                if ("video".equals(type)) {
                    imageFilePath = FileUtils.getVideoPathByWith(destJid);
                    if ("recv_message".equals(chatMessage.getDir()))
                        conetnt = StringUtils2.getStrByResId(R.string.get_a_video);
                    else
                        conetnt = StringUtils2.getStrByResId(R.string.you_send_a_video);

                    if (!isFileName(att.getKey())) {
                        AppLogger.w("MessageManager", "illegal attachment key:" + att.getKey());
                        return null;
                    }
                    // For example, key "k1" gives "<video dir for destJid>k1.decr".
                    att.setSrcUri(FileUtils.getVideoPathByWith(destJid) + att.getKey() + ".decr");
                } else {
                    // A non-zero originTextLen labels the image as a burn message rather than a
                    // picture.
                    if (att.getOriginTextLen() != 0) {
                        if ("recv_message".equals(chatMessage.getDir()))
                            conetnt = StringUtils2.getStrByResId(R.string.get_a_burn_message);
                        else
                            conetnt = StringUtils2.getStrByResId(R.string.you_send_a_burn);
                    } else {
                        if ("recv_message".equals(chatMessage.getDir()))
                            conetnt = StringUtils2.getStrByResId(R.string.get_a_picture);
                        else
                            conetnt = StringUtils2.getStrByResId(R.string.you_send_a_picture);
                    }
                    imageFilePath = FileUtils.getImagePathByWith(destJid);
                    // Anti-shot images name the local source file by the origin key, and all other
                    // images by the normal key.
                    String decryptedSrcImge = ImageUtils.getLocalSrcImageNameByKey(att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey());
                    if (!isFileName(decryptedSrcImge)) {
                        AppLogger.w("MessageManager", "illegal attachment key:" + decryptedSrcImge);
                        return null;
                    }
                    att.setSrcUri(FileUtils.getImagePathByWith(destJid) + decryptedSrcImge);
                }
                String decrypted_thumb_name = ImageUtils.getLocalSrcImageNameByKey(att.getThumbKey());
                if (!isFileName(decrypted_thumb_name)) {
                    AppLogger.w("MessageManager", "illegal thumb key:" + decrypted_thumb_name);
                    return null;
                }
                // For video the thumbnail goes under the video directory, because imageFilePath
                // was set in the video branch. For example, thumb name "t1" gives "<dir>t1.decr".
                String thumbUri = imageFilePath + decrypted_thumb_name + ".decr";
                chatMessage.setContent(conetnt);
                att.setThumbUri(thumbUri);
                chatMessage.setAttachment(att);
                chatMessage.setStatus("success");
                // Media messages return here with status success and skip the shared tail below.
                return chatMessage;
            } else if ("audio".equals(type)) {
                if ("recv_message".equals(chatMessage.getDir()))
                    chatMessage.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
                else
                    chatMessage.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                if (!isFileName(ImageUtils.getLocalSrcImageNameByKey(att.getKey()))) {
                    AppLogger.w("MessageManager", "illegal attachment key:" + att.getKey());
                    return null;
                }
                // Encrypted audio gets a ".decr" suffix and plain audio does not. Any other
                // security value leaves srcUri unset.
                if ("encryption".equals(security)) {
                    String decrypted_voice_name = ImageUtils.getLocalSrcImageNameByKey(att.getKey());
                    String voiceSrcPath = FileUtils.getAudioPathByWith(destJid) + decrypted_voice_name + ".decr";
                    att.setSrcUri(voiceSrcPath);
                } else if ("plain".equals(security)) {
                    String decrypted_voice_name = ImageUtils.getLocalSrcImageNameByKey(att.getKey());
                    String voiceSrcPath = FileUtils.getAudioPathByWith(destJid) + decrypted_voice_name;
                    att.setSrcUri(voiceSrcPath);
                } else {
                    AppLogger.w("MessageManager", "other security type:" + security);
                }
            } else if ("file".equals(type)) {
                if ("recv_message".equals(chatMessage.getDir()))
                    chatMessage.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
                else
                    chatMessage.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                // Files always start as undownload. A thumbnail path is set only when a thumb key
                // exists, and only for encryption or plain security.
                att.setFileStatus("undownload");
                if (!TextUtils.isEmpty(att.getThumbKey())) {
                    String decrypted_thumb_name = ImageUtils.getLocalSrcImageNameByKey(att.getThumbKey());
                    if (!isFileName(decrypted_thumb_name)) {
                        AppLogger.w("MessageManager", "illegal thumb key:" + decrypted_thumb_name);
                        return null;
                    }
                    if ("encryption".equals(security)) {
                        String thumbSrcPath = FileUtils.getUserFilePath() + decrypted_thumb_name + ".decr";
                        att.setThumbUri(thumbSrcPath);
                    } else if ("plain".equals(security)) {
                        String thumbSrcPath = FileUtils.getUserFilePath() + decrypted_thumb_name;
                        att.setThumbUri(thumbSrcPath);
                    }
                }
            }
            chatMessage.setAttachment(att);
        }
        // Every non-media message that reaches here is marked success unless the security property
        // reads raw_encryption.
        if (!"raw_encryption".equals(security)) {
            chatMessage.setStatus("success");
        }
        return chatMessage;
    }

    /**
     * Accepts null, and otherwise only a bare name: "." and ".." are rejected, and so is anything
     * with a separator, since File.getName keeps only the last segment ("a/b" gives "b", which
     * does not equal "a/b").
     */
    private static boolean isFileName(String name) {
        return name == null || (!".".equals(name) && !"..".equals(name) && new File(name).getName().equals(name));
    }

    public static void setSecurity(ChatMessage message, boolean isEncryption) {
        if (isEncryption) {
            message.setSecurity("encryption");
            // With no working key, the key type falls back to "akey.sw". Plain messages clear the
            // key type.
            AKey aKey = AKeyManager.getInstance().getWorkingAKey();
            if (aKey != null) {
                message.setAKeyType(aKey.getType());
            } else {
                message.setAKeyType("akey.sw");
            }
        } else {
            message.setSecurity("plain");
            message.setAKeyType(null);
        }
    }

    private static void fillReplyInfo(
            ChatMessage chatMessage, Attachment att,
            String ref_uid, String ref_src, String ref_body,
            String ref_msg_type, String ref_msg_head) {
        if (TextUtils.isEmpty(ref_uid) || TextUtils.isEmpty(ref_src) || TextUtils.isEmpty(ref_body)) {
            return;
        }
        AppLogger.i("MessageManager", "recv reply-message and package local message.");
        // The quoted type is resolved first from the message, then from the locally stored message
        // with that uid, and finally defaults to "file".
        if (TextUtils.isEmpty(ref_msg_type)) {
            ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(ref_uid);
            if (message != null) {
                ref_msg_type = message.getType();
                AppLogger.i("MessageManager", "find local replyMsg, and its type is " + ref_msg_type);
            }
        }

        if (TextUtils.isEmpty(ref_msg_type)) {
            ref_msg_type = "file";
            AppLogger.i("MessageManager", "not find local replyMsg, default type is file");
        }

        att.setRefUid(ref_uid);
        att.setRefSrc(ref_src);
        att.setRefMsgType(ref_msg_type);
        if (!TextUtils.isEmpty(ref_msg_head)) {
            att.setRefMsgHead(StringUtils.hexString2Bytes(ref_msg_head));
        }
        // A quoted body that parses as an Attachment is stored re-serialized through dumps(true);
        // otherwise the raw text is kept.
        Attachment refAtt = Attachment.loads(ref_body);
        if (refAtt != null) {
            att.setRefBody(refAtt.dumps(true));
        } else {
            att.setRefBody(ref_body);
        }
        chatMessage.setAttachment(att);
    }
}
