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
        if(!initialized2) {
            loadTopics();
            initialized2 = true;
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
    private boolean initialized2 = false;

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
    private static io.reactivex.disposables.b fetchDisposable;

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
        // After the burn rule, a read target is accepted from any current status.
        if ("read".equals(readstatus)) {
            return true;
        }
        if ("peer_received".equals(cur.getReadStatus())) {
            boolean b = !"read".equals(readstatus);
            return b;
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
    public void updateReadStatusAndFromHDByUniqueId(String uniqueId, String status, String readStatus, String fromHD) {
        ContentValues values = new ContentValues();
        values.put("src_hd", fromHD);
        values.put("status", status);

        // Status and src_hd are always written; readStatus is added only when the transition is
        // allowed.
        if (canUpdateReadStatus(uniqueId, readStatus)) {
            values.put("readStatus", readStatus);
        }

        String whereClause = "unique_id=?";

        update("im_msg_his", values, whereClause, new String[]{uniqueId + ""});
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
                    Topic topic = Topic.findTopic(message.getContent());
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

}
