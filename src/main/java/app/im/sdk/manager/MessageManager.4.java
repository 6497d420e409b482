package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.ChatMessageEvent;
import ak.event.IntentWrapper;
import ak.event.TextBox;
import ak.handler.Job;
import ak.handler.ReOperationWorker;
import app.AppContext;
import app.Constants;
import app.im.module.Attachment;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.QueryModel;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;
import app.smack.MucMessageStatusIQ;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.protobuf.InvalidProtocolBufferException;
import com.tencent.wcdb.database.SQLiteDatabase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.pjsip.pjsua2.app.CallLog;

public class MessageManager {
    private static ReOperationWorker cacheHelper;
    private DataBaseHelper database = null;
    private List<ChatHisBean> chatSessions = null;
    private ReOperationWorker dbWorker = null;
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
            ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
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
        if ("unstable".equals(msg.getChatType())) {
            UnStableManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
            EventBus.getDefault().post(new TextBox(msg.getFrom()));
        } else {
            updateReadStatusByUniqueId(msg.getUniqueId(), "read");
        }

        // Read receipts go out only to the assistant peer or when the privacy receipt switch is
        // on.
        if (AkeyChatUtils.isAKeyAssistant(msg.getWith()) || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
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


    /**
     * The JVM initializes this holder class the first time it is used, so the single instance is
     * created lazily and only once.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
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
            ThrowableExtension.printStackTrace(new Exception("cursor is null assemble chat-msg failed"));
            return null;
        }
        // Column indexes are cached once in static state from the first cursor seen. Every later
        // cursor must have the same column layout (the select * queries on im_msg_his), or values
        // are read from the wrong columns.
        if (!ShortIndexes21.initialized) {
            ShortIndexes21.setIndexes((short) cursor.getColumnIndex("_id"), (short) cursor.getColumnIndex("unique_id"),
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
        chatMsg.setId(cursor.getString(ShortIndexes21.idIndex));
        String uniqueID = cursor.getString(ShortIndexes21.uniqueIdIndex);
        chatMsg.setUniqueId(uniqueID);
        chatMsg.setChatType(cursor.getString(ShortIndexes21.chatTypeIndex));

        String type = cursor.getString(ShortIndexes21.typeIndex);
        // For "articles" the content column is ignored; the content is taken from the attachment
        // column further down instead.
        if (!"articles".equals(type)) {
            chatMsg.setContent(cursor.getString(ShortIndexes21.contentIndex));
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
        chatMsg.setDestroy(cursor.getString(ShortIndexes21.destroyIndex));
        chatMsg.setmAttention(cursor.getString(ShortIndexes21.attentionIndex));
        chatMsg.setDir(cursor.getString(ShortIndexes21.dirIndex));
        chatMsg.setFrom(cursor.getString(ShortIndexes21.srcIndex));
        chatMsg.setFromHD(cursor.getString(ShortIndexes21.srcHdIndex));
        chatMsg.setReadStatus(cursor.getString(ShortIndexes21.readStatusIndex));
        chatMsg.setStatus(cursor.getString(ShortIndexes21.statusIndex));

        String security = cursor.getString(ShortIndexes21.securityIndex);
        chatMsg.setSecurityBySecurityOptions(security);
        chatMsg.setAKeyTypeBySecurityOptions(security);
        // An encrypted message stored without a key type falls back to "akey.sw".
        if (TextUtils.isEmpty(chatMsg.getAKeyType()) && "encryption".equals(chatMsg.getSecurity())) {
            chatMsg.setAKeyType("akey.sw");
        }
        chatMsg.setTimestamp(cursor.getString(ShortIndexes21.timestampIndex));
        chatMsg.setWith(cursor.getString(ShortIndexes21.withIndex));
        String attachmentStr = cursor.getString(ShortIndexes21.attachmentIndex);
        if (attachmentStr != null) {
            if ("articles".equals(type)) {
                chatMsg.setContent(attachmentStr);
            } else {
                Attachment attachment = Attachment.loads(attachmentStr);
                chatMsg.setAttachment(attachment);
            }
        }
        String replyInfo = cursor.getString(ShortIndexes21.replyInfoIndex);
        chatMsg.setReplyInfo(replyInfo);
        String beats = cursor.getString(ShortIndexes21.atMsgIndex);

        long encVer = cursor.getLong(ShortIndexes21.encVerIndex);
        chatMsg.setEncryptVer(encVer);
        // The e2e head blob is read only for encryption version 1; for other versions it is left
        // unset even if the column holds data.
        if (encVer == 1) {
            byte[] blobHead = cursor.getBlob(ShortIndexes21.e2eHeadIndex);
            if (blobHead != null) {
                try {
                    Akeychat.E2EMessageHead head = Akeychat.E2EMessageHead.parseFrom(blobHead);
                    chatMsg.setE2EHead(head);
                } catch (InvalidProtocolBufferException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        chatMsg.setmSeqNO(cursor.getLong(ShortIndexes21.seqNoIndex));


        if (!TextUtils.isEmpty(beats)) {
            try {
                JSONArray beatList = (JSONArray) JSONArray.parse(beats);
                chatMsg.setmBeAtJidsList(beatList);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(x);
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
            ThrowableExtension.printStackTrace(x);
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
            ThrowableExtension.printStackTrace(x);
        }
        return lastMessage;
    }
}
