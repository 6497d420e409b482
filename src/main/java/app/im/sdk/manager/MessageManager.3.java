package app.im.sdk.manager;
import ak.database.DataBaseHelper;
import ak.event.ChatMessageFlags;
import ak.handler.Job;
import ak.handler.ReOperationWorker;
import app.AppContext;
import app.R;
import app.im.module.AKStrException;
import app.im.module.Attachment;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.SessionInfo;
import app.im.module.Topic;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.smack.ClearAllMessageIQ;
import app.smack.GroupAttentionMessageGetIQ;
import app.smack.GroupTopMessageConfirmIQ;
import app.smack.SessionGroupTopMessageIQ;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import de.greenrobot.event.EventBus;

import io.reactivex.w;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

/*
 * MessageManager 消息管理类
 */
public class MessageManager {
    private static ReOperationWorker cacheHelper;
    private ConcurrentMap<String, Topic> sessionCache;
    private DataBaseHelper database = null;
    private boolean initialized = false;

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

    /**
     * The instance is created on first use of this holder, and class initialization makes that
     * creation happen once across threads.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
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
            ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int deleteAllMessageIncludeAKCloud() {
        try {
            this.getDbHelper().deleteAllDataInTable("im_msg_his");
            this.deleteUserFiles();
            return 1;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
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

            try {
                conn.sendStanza(clearAllMessageIQ);
                // The reply is matched by stanza id. nextResult gives null after the default reply
                // timeout, and that falls through to -1 just like an exception or a reply of
                // another type. Only a confirmed reply returns 0.
                respnose = conn.createStanzaCollector(new StanzaIdFilter(clearAllMessageIQ.getStanzaId()))
                        .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                if (respnose instanceof ClearAllMessageIQ) {
                    return 0;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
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

    public w<String> consumeOneTopMessageWithRX(String sessionId, long msgId) {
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

    public w<ArrayList<ChatMessage>> getGroupTopMessage(String with, long lastMsgSeqNo, long topMsgSeqNo) {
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
            ThrowableExtension.printStackTrace(e);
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
                        ret.add(chatMessage);
                    }
                }

                return ret;
            }
        }
    }

    public w<List<ChatMessage>> queryGroupAttentionMessageWithRX(String with, long lastMsgSeqNo, long topMsgSeqNo) {
        GroupAttentionMessageGetIQ iq = this.buildGroupAttentionRequest(with, lastMsgSeqNo, topMsgSeqNo);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq).map((stanza) -> {
            return this.parseAttentionResponse((Stanza) stanza);
        });
    }

    public w<ChatMessage> getLatestAtMessage(String with) {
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
            ThrowableExtension.printStackTrace(e);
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
            ThrowableExtension.printStackTrace(e);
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

        try {
            // Collects the ids of messages still marked inprogress in this session. An exception
            // returns whatever was read up to that point.
            Cursor cursor = this.getDbHelper().getReadableDatabase().rawQuery("select unique_id from im_msg_his where with = ? and status=?", new String[]{with, "inprogress"});

            String uniqueId;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                AppLogger.i("MessageManager", "list item:" + uniqueId);
                list.add(uniqueId);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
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
}
