package app.im.sdk.manager;

import ak.application.AKApplication;
import app.util.Base64Codec;
import app.util.Md5Util;
import ak.database.DataBaseHelper;
import ak.event.AttentionChangedEvent;
import ak.event.ChatMessageFlags;
import ak.event.ChatMessageRef;
import ak.event.ChatMessageState;
import ak.event.CodedResult;
import ak.event.NameDurationEvent;
import ak.event.SessionUpdateEvent;
import ak.handler.Job;
import ak.handler.ReOperationWorker;
import ak.handler.RecvReceiptsHandler;
import ak.handler.RecvTextMessageHandler;
import ak.handler.SendFileMsgHandler;
import ak.handler.SendGroupFileMsgHandler;
import ak.handler.SendGroupTextHandler;
import ak.handler.SendTextMessageHandler;
import ak.handler.SentResultListener;
import app.AppContext;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.Topic;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.smack.AttentionPresenceExtension;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.XiaomiPushIq;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class MessageManager {
    private static ReOperationWorker cacheHelper = null;

    /**
     * Topic cache keyed by MD5(name + with), so one topic name can appear once per chat. It stays
     * null until the first putTopic or loadTopics.
     */
    private ConcurrentMap<String, Topic> sessionCache;
    private static PriorityBlockingQueue<PriorityTask> pendingQueue;
    private HashMap<String, List<String>> articleUrlMap;
    private List<ChatMessage> pendingMessages;

    private DataBaseHelper database = null;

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
            ThrowableExtension.printStackTrace(e);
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
                topic.count = count;
                topic.with = with;
                topic.timestamp = ts;

                return topic;
            }, "SELECT * FROM topics", null);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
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
                        String with = StringUtils2.getGroupNameBySimpleName(sessionId.substring(AccountManager2.getInstance().getUsername().length()+1));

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

                            EventBusUtils.sendEvent(new AttentionChangedEvent(with, seq, isCancel));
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
                                    .getSessionId().substring(AccountManager2.getInstance().getUsername().length()+1));
                            String sessionId = SessionManager.getInstance().getAKSession(with).getSessionId();
                            SessionManager.getInstance().getOneSessionFromServer(sessionId, with);

                            // Posted after getOneSessionFromServer returns, so listeners see the
                            // refreshed session.
                            EventBusUtils.sendEvent(new SessionUpdateEvent(with));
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
                            UnstableChatManager.getIntance().updateUnStableIMMessage(msg123);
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
                        UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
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
            return new SendGroupFileMsgHandler(false, message, new SentResultListener() {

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
                    new SentResultListener() {
                        @Override
                        public void onSentResult(ChatMessage message,
                                                 CodedResult result) {
                            AppLogger.d(MessageManager.class.getSimpleName(),
                                    "send file result in single chat");

                            if (message.getChatType().equals(
                                    "unstable")) {

                                AppLogger.d(MessageManager.class.getSimpleName(),
                                        "send file  in unstable chat");
                                final ChatMessage msg = UnstableChatManager
                                        .getIntance().getUnstableMessageByUniqueID(
                                                message.getUniqueId());
                                // If the unstable store no longer holds the message, the callback
                                // stops here, so neither the error flag nor the result event is
                                // posted.
                                if (msg == null) {
                                    return;
                                }
                                UnstableChatManager.getIntance()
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

                        if (!UnstableChatManager.getIntance().hasActiveUnstableChat(
                                        UserManager.getInstance().getUserMe().getName(), jmsgId)) {
                            id = saveIMMessageWithoutSession(message);
                            AppLogger.i(MessageManager.class.getSimpleName(), "message is single RECEIVE::" + message.getId());
                        } else {
                            // An unstable chat with this peer has already seen traffic. The
                            // message is saved and receipted, then the method returns before the
                            // id is set, the message is dispatched or the flag event is posted.
                            if (UnstableChatManager.getIntance().getmLastActiveMsgTime() != 0L){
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
                        String oldSessionId = UnstableChatManager.getIntance()
                                .getmActiveUnstableChatID();
                        // Only a session id equal to the active unstable chat goes to the unstable
                        // store. Receiving one resets the heartbeat count and the activity time.
                        if (oldSessionId != null && newSessionId != null
                                && oldSessionId.equals(newSessionId)) {
                            // the same unstable,save to db
                            id = UnstableChatManager.getIntance().saveUnstableMessage(message);
                            AppLogger.i(MessageManager.class.getSimpleName(), "receive unstable msg with new-new un-stable-chat");
                            UnstableChatManager.getIntance().setRecvHeartCount(0);
                            UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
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

                            if (UnstableChatManager.getIntance().hasActiveUnstableChat(
                                            UserManager.getInstance().getUserMe().getName(), jmsgId)) {
                                AppLogger.i(MessageManager.class.getSimpleName(), "recv unstable msg with new unstablechat");
                                id = UnstableChatManager.getIntance().saveUnstableMessage(message);
                                UnstableChatManager.getIntance().setRecvHeartCount(0);
                                UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                            } else {
                                // With no active unstable chat, a message without a session id is
                                // not stored. For senders that support the new unstable chat it
                                // also wipes all stored unstable messages.
                                if (UserManager.getInstance()
                                        .getUserIncontacters(message.getFrom())
                                        .isSupportNewUnStableChat()) {
                                    UnstableChatManager.getIntance()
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

                    boolean privacyRecvAndRead = AccountManager2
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
        if (AccountManager2.isSupportPush()) {
            XiaomiPushIq iq = new XiaomiPushIq(true, type);

            MiPushClient.setAlias(AppContext.get(),
                    StringUtils2.getJidByName(AccountManager2.getInstance().getUsername()), null);

            try {
                conn.sendStanza(iq);
            } catch (SmackException.NotConnectedException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * State names are plain strings compared by value.
     */
    public static class PriorityTask {
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";
        private static int DEFAULT_PRIORITY = 100;
        /**
         * Shared by all tasks. It starts at 100 and drops by one per reducePriority call, e.g. 97
         * after three calls, with no lower bound.
         */
        private static volatile int currentPriority = DEFAULT_PRIORITY;

        public String sessionId;
        public int pageIndex;
        public int retryCount;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long lastFetchTime = 0L;

        /**
         * Synchronized so concurrent decrements are not lost.
         */
        public static synchronized void reducePriority() {
            --currentPriority;
        }

        public static synchronized int getCurrentPriority() {
            return currentPriority;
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
        static short slot0 = -1;
        static short slot1 = -1;
        static short slot2 = -1;
        static short slot3 = -1;
        static short slot4 = -1;
        static short slot5 = -1;
        static short slot6 = -1;
        static short slot7 = -1;
        static short slot8 = -1;
        static short slot9 = -1;
        static short slot10 = -1;
        static short slot11 = -1;
        static short slot12 = -1;
        static short slot13 = -1;
        static short slot14 = -1;
        static short slot15 = -1;
        static short slot16 = -1;
        static short slot17 = -1;
        static short slot18 = -1;
        static short slot19 = -1;
        static short slot20 = -1;

        /**
         * Needs at least 21 values, or it throws ArrayIndexOutOfBoundsException partway through.
         * Until a load, every slot holds -1.
         */
        static void load(short... values) {
            slot0 = values[0];
            slot1 = values[1];
            slot2 = values[2];
            slot3 = values[3];
            slot4 = values[4];
            slot5 = values[5];
            slot6 = values[6];
            slot7 = values[7];
            slot8 = values[8];
            slot9 = values[9];
            slot10 = values[10];
            slot11 = values[11];
            slot12 = values[12];
            slot13 = values[13];
            slot14 = values[14];
            slot15 = values[15];
            slot16 = values[16];
            slot17 = values[17];
            slot18 = values[18];
            slot19 = values[19];
            slot20 = values[20];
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
}
