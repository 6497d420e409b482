package app.im.sdk.manager;

import android.content.ContentValues;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.database.DataBaseHelper;
import ak.event.ChatMessageEvent;
import ak.event.SessionChangedEvent;
import ak.event.StringPair;
import ak.event.TextItem;
import ak.im.ui.activity.IBaseActivity;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.Notice;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.ui.view.MessageListAdapter;
import app.smack.ChangedMessageSyncIQ;
import app.smack.DeleteSessionIQ;
import app.smack.GetChatSessionIQ;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 会话管理类: the chat sessions of the signed-in user (table msg_session, one row per "with"):
 * session id, chat type, unread count, the time from which messages count as unread
 * (premier_time), the unique ids of the message the session shows (last_uid_security) and of its
 * at/attention hint (last_multi_uid_security), and the server and local sequence numbers. The
 * recent-chat list is built from these rows and the newest visible message of each session.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";
    private static final String TABLE = "msg_session";
    private static final String NOTICE_SESSION = "notice_service";

    private static class SingletonHolder {
        static SessionManager instance = new SessionManager();
    }

    public static SessionManager getInstance() {
        return SingletonHolder.instance;
    }

    private DataBaseHelper dbHelper;
    // sessions by "with"
    private final ConcurrentHashMap<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    // the list last handed to the session page
    private volatile List<ChatHisBean> recentSessions;

    private SessionManager() {
    }

    /**
     * Takes the helper opened for this user and loads the stored sessions.
     */
    public void init(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        sessions.clear();
        List<SessionInfo> list = dbHelper.queryForList((c, i) -> {
            SessionInfo info = new SessionInfo(c.getString(c.getColumnIndex("session_id")),
                    c.getString(c.getColumnIndex("with")), c.getString(c.getColumnIndex("chat_type")));
            info.setFirstMessageSeqNo(c.getLong(c.getColumnIndex("first_message_seq_no")));
            info.setLastMessageSeqNo(c.getLong(c.getColumnIndex("last_message_seq_no")));
            info.setLocalLastMessageSeq(c.getLong(c.getColumnIndex("last_local_message_seq")));
            return info;
        }, "SELECT * FROM " + TABLE, null);
        if (list != null) {
            for (SessionInfo info : list) {
                if (!TextUtils.isEmpty(info.getWith())) {
                    sessions.put(info.getWith(), info);
                }
            }
        }
        AppLogger.i(TAG, "init sessions:" + sessions.size());
    }

    /**
     * Drops the in-memory sessions; every database method is a no-op until init runs again.
     */
    public void destroy() {
        sessions.clear();
        recentSessions = null;
        dbHelper = null;
    }

    public String getUsername() {
        return AppConfigManager.getInstance().getUsername();
    }

    public String generateSessionID(String with) {
        return StringUtils2.getSessionIdByName(with, getUsername());
    }

    public SessionInfo getAKSession(String with) {
        if (with == null) {
            return null;
        }
        return sessions.get(with);
    }

    public SessionInfo getAKSessionBySessionId(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        for (SessionInfo info : sessions.values()) {
            if (sessionId.equals(info.getSessionId())) {
                return info;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sync with the server

    /**
     * Asks the server for the changed sessions, stores them and starts the pull of their newest
     * messages. Returns 0 on success and -1 when there was no usable reply (XmppExecutor retries).
     */
    public int syncSession() {
        Stanza reply = ConnectionManager.Companion.getInstance().sendIQDirectly(new ChangedMessageSyncIQ());
        if (!(reply instanceof ChangedMessageSyncIQ) || ((ChangedMessageSyncIQ) reply).getResponse() == null) {
            AppLogger.w(TAG, "sync session failed:" + reply);
            return -1;
        }
        Akeychat.ChangedMessageSyncResponse response = ((ChangedMessageSyncIQ) reply).getResponse();
        for (Akeychat.ChatSessionInfo item : response.getAddedSessionListList()) {
            saveServerSession(item, true);
        }
        for (Akeychat.ChatSessionInfo item : response.getUpdatedSessionListList()) {
            saveServerSession(item, true);
        }
        AppLogger.i(TAG, "synced sessions,added:" + response.getAddedSessionListCount() + ",updated:" + response.getUpdatedSessionListCount());
        MessageManager.preloadMessage(response);
        return 0;
    }

    /**
     * Fetches one session from the server and stores it; the badge keeps the messages that this device holds unread.
     */
    public void getOneSessionFromServer(String sessionId, String with) {
        getOneSessionFromServer(sessionId, with, true);
    }

    /**
     * Fetches one session from the server and stores it; unless keepUnread, the badge takes the server's count.
     */
    private void getOneSessionFromServer(String sessionId, String with, boolean keepUnread) {
        if (sessionId == null) {
            AppLogger.w(TAG, "session id is null,with:" + with);
            return;
        }
        Stanza reply = ConnectionManager.Companion.getInstance().sendIQDirectly(new GetChatSessionIQ(sessionId));
        if (!(reply instanceof GetChatSessionIQ) || ((GetChatSessionIQ) reply).getResponse() == null
                || !((GetChatSessionIQ) reply).getResponse().hasChatSession()) {
            AppLogger.w(TAG, "get session failed:" + sessionId);
            return;
        }
        saveServerSession(((GetChatSessionIQ) reply).getResponse().getChatSession(), keepUnread);
    }

    /**
     * Refreshes the session of "with" from the server off the caller's thread, then tells the
     * session page.
     */
    public void pullOneSessionFromServerByWith(final String with) {
        SessionInfo info = getAKSession(with);
        final String sessionId = info != null ? info.getSessionId() : generateSessionID(with);
        Observable.fromCallable(() -> {
            getOneSessionFromServer(sessionId, with, false);
            return with;
        }).subscribeOn(Schedulers.io()).subscribe(w -> EventBusUtils.sendEvent(new SessionChangedEvent(w)),
                Throwable::printStackTrace);
    }

    private synchronized void saveServerSession(Akeychat.ChatSessionInfo item, boolean keepUnread) {
        String chatType;
        String with;
        switch (item.getType()) {
            case GroupChat:
                chatType = "group";
                with = StringUtils2.getGroupNameBySimpleName(item.getPeername());
                break;
            case ChannelChat:
                chatType = "channel";
                with = StringUtils2.getJidByName(item.getPeername());
                break;
            case BotChat:
                chatType = "bot";
                with = StringUtils2.getJidByName(item.getPeername());
                break;
            default:
                chatType = "single";
                with = StringUtils2.getJidByName(item.getPeername());
                break;
        }
        SessionInfo old = getAKSession(with);
        SessionInfo info = new SessionInfo(item.getSessionId(), with, chatType);
        // Without a known first number the server's history starts at 1.
        info.setFirstMessageSeqNo(old != null && old.getFirstMessageSeqNo() > 0 ? old.getFirstMessageSeqNo() : 1L);
        info.setLastMessageSeqNo(item.getLastMessageSeqNo());
        Long local = queryLong("SELECT MAX(seq_no) FROM im_msg_his WHERE with=? AND status<>?", new String[]{with, "hide"});
        info.setLocalLastMessageSeq(local == null ? 0L : local);
        info.setMsgSyc(info.getLocalLastMessageSeq() < info.getLastMessageSeqNo());
        sessions.put(with, info);

        ContentValues values = sessionValues(info);
        long unread = item.getUnReadCount();
        if (keepUnread) {
            // The server's count is of the messages that the user has read on no device, those held here among them: the badge
            // takes it, but no more than those that this device holds unread and the messages beyond those stored or counted
            // here (up to the last seq no of an earlier sync: a second sign-in before they are stored adds them once).
            unread = Math.min(unread, getUnread(with) + Math.max(0L, info.getLastMessageSeqNo()
                    - Math.max(info.getLocalLastMessageSeq(), old == null ? 0L : old.getLastMessageSeqNo())));
        }
        values.put("unread", unread);
        saveRow(with, values);
    }

    // ---------------------------------------------------------------- storage

    private ContentValues sessionValues(SessionInfo info) {
        ContentValues values = new ContentValues();
        values.put("session_id", info.getSessionId());
        values.put("chat_type", info.getChatType());
        values.put("first_message_seq_no", info.getFirstMessageSeqNo());
        values.put("last_message_seq_no", info.getLastMessageSeqNo());
        values.put("last_local_message_seq", info.getLocalLastMessageSeq());
        return values;
    }

    private void saveRow(String with, ContentValues values) {
        if (dbHelper == null) {
            AppLogger.w(TAG, "null db helper,save session failed:" + with);
            return;
        }
        if (dbHelper.update(TABLE, values, "with=?", new String[]{with}) <= 0) {
            values.put("with", with);
            dbHelper.insert(TABLE, values);
        }
    }

    private void updateRow(String with, ContentValues values) {
        if (dbHelper == null || with == null) {
            AppLogger.w(TAG, "null db helper or with,update session failed:" + with);
            return;
        }
        dbHelper.update(TABLE, values, "with=?", new String[]{with});
    }

    private Long queryLong(String sql, String[] args) {
        if (dbHelper == null) {
            return null;
        }
        return dbHelper.queryForObject((c, i) -> c.isNull(0) ? null : c.getLong(0), sql, args);
    }

    private String queryColumn(String with, String column) {
        if (dbHelper == null || with == null) {
            return null;
        }
        return dbHelper.queryForObject((c, i) -> c.getString(0), "SELECT " + column + " FROM " + TABLE + " WHERE with=?", new String[]{with});
    }

    /**
     * The session of the message's peer, created (row and memory) when there is none yet.
     */
    private SessionInfo ensureSession(ChatMessage msg) {
        String with = msg.getWith();
        SessionInfo info = getAKSession(with);
        if (info == null) {
            String chatType = TextUtils.isEmpty(msg.getChatType()) ? "single" : msg.getChatType();
            info = new SessionInfo(generateSessionID(with), with, chatType);
            info.setFirstMessageSeqNo(1L);
            info.setLastMessageSeqNo(Math.max(0L, msg.getmSeqNO()));
            info.setLocalLastMessageSeq(Math.max(0L, msg.getmSeqNO()));
            sessions.put(with, info);
            saveRow(with, sessionValues(info));
        }
        return info;
    }

    // ---------------------------------------------------------------- unread counts

    public int getUnread(String with) {
        Long unread = queryLong("SELECT unread FROM " + TABLE + " WHERE with=?", new String[]{with});
        return unread == null ? 0 : unread.intValue();
    }

    /**
     * All unread messages of the sessions plus the unread friend and group notices.
     */
    public int getTotalUnread() {
        Long unread = queryLong("SELECT SUM(unread) FROM " + TABLE, null);
        return (unread == null ? 0 : unread.intValue()) + NoticeManager.getInstance().getUnreadNoticeCountWithFriendAndGroup();
    }

    public long getPremierTime(String with) {
        Long time = queryLong("SELECT premier_time FROM " + TABLE + " WHERE with=?", new String[]{with});
        return time == null ? 0L : time;
    }

    public boolean isCurrentMsgSecurity(String with, String uniqueId) {
        return uniqueId != null && uniqueId.equals(queryColumn(with, "last_uid_security"));
    }

    public boolean isCurrentMultiMsgSecurity(String with, String uniqueId) {
        return uniqueId != null && uniqueId.equals(queryColumn(with, "last_multi_uid_security"));
    }

    public boolean isAttentionMsg(ChatMessage msg) {
        return msg != null && "attention".equals(msg.getmAttention());
    }

    private static boolean isUnreadIncoming(ChatMessage msg) {
        return "recv_message".equals(msg.getDir()) && "unread".equals(msg.getReadStatus()) && !"hide".equals(msg.getStatus());
    }

    /**
     * Called for each message that is stored or changed: makes sure its session exists, counts a
     * new unread incoming message (one that is not stored yet, nor counted by the unread count that
     * came with the session's last seq no) and makes the message the one the session shows.
     */
    public synchronized void updateSessionUnreadCountByDefault(ChatMessage msg) {
        if (msg == null || msg.getWith() == null) {
            AppLogger.w(TAG, "null msg or with,do not update session");
            return;
        }
        boolean isNew = MessageManager.getInstance().getMessageNumberByUniqueId(msg.getUniqueId()) == 0;
        SessionInfo info = getAKSession(msg.getWith());
        addMessageToSession(msg, isNew && isUnreadIncoming(msg) && (info == null || msg.getmSeqNO() <= 0 || msg.getmSeqNO() > info.getLastMessageSeqNo()));
    }

    /**
     * Like updateSessionUnreadCountByDefault, but an unread incoming message is counted even when
     * it is stored already (it was turned into an attention message, or re-created).
     */
    public synchronized void updateSessionUnreadCountByDefaultAddCome(ChatMessage msg, String come) {
        if (msg == null || msg.getWith() == null) {
            AppLogger.w(TAG, "null msg or with,do not update session,come:" + come);
            return;
        }
        AppLogger.i(TAG, "update session by msg:" + msg.getUniqueId() + ",come:" + come);
        addMessageToSession(msg, isUnreadIncoming(msg));
    }

    private void addMessageToSession(ChatMessage msg, boolean countUnread) {
        String with = msg.getWith();
        SessionInfo info = ensureSession(msg);
        ContentValues values = new ContentValues();
        if (countUnread) {
            int unread = getUnread(with);
            if (unread == 0) {
                values.put("premier_time", parseTime(msg.getTimestamp()));
            }
            values.put("unread", unread + 1);
            if (isAttentionMsg(msg) || msg.getmBeAtJidsList() != null && msg.getmBeAtJidsList().size() > 0) {
                values.put("last_multi_uid_security", msg.getUniqueId());
            }
        }
        values.put("last_uid_security", msg.getUniqueId());
        if (msg.getmSeqNO() > info.getLocalLastMessageSeq()) {
            info.setLocalLastMessageSeq(msg.getmSeqNO());
            values.put("last_local_message_seq", msg.getmSeqNO());
        }
        if (msg.getmSeqNO() > info.getLastMessageSeqNo()) {
            info.setLastMessageSeqNo(msg.getmSeqNO());
            values.put("last_message_seq_no", msg.getmSeqNO());
        }
        updateRow(with, values);
    }

    private static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Sets the unread count of "with"; premierTime (ms, as text) is the time from which later
     * messages count as unread.
     */
    public synchronized void updateSessionUnreadCountByWith(String with, int count, String premierTime) {
        ContentValues values = new ContentValues();
        values.put("unread", Math.max(0, count));
        if (!TextUtils.isEmpty(premierTime)) {
            values.put("premier_time", parseTime(premierTime));
        }
        if (count == 0) {
            values.put("last_multi_uid_security", "");
        }
        updateRow(with, values);
    }

    /**
     * Sets the unread count of "with" and the message the session shows (null: none).
     */
    public synchronized void updateSessionUnreadCountAndMsgByWith(String with, int count, String uniqueId) {
        ContentValues values = new ContentValues();
        values.put("unread", Math.max(0, count));
        values.put("last_uid_security", uniqueId == null ? "" : uniqueId);
        values.put("last_multi_uid_security", "");
        updateRow(with, values);
    }

    /**
     * Takes "number" destroyed messages off the unread count; lastChanged tells that the message
     * the session showed is gone, so the newest visible one takes its place.
     */
    public synchronized void updateSessionUnreadCountReduce(String with, int number, boolean lastChanged) {
        ContentValues values = new ContentValues();
        values.put("unread", Math.max(0, getUnread(with) - number));
        if (lastChanged) {
            putLastVisible(with, values);
        }
        updateRow(with, values);
    }

    /**
     * One message of "with" was destroyed: it leaves the unread count when it arrived after the
     * premier time, and the session's shown message is replaced when it was that one.
     */
    public synchronized void updateSessionUnreadCountReduceByDefault(String with, String timestamp, String uniqueId) {
        reduceOne(with, timestamp, uniqueId, false);
    }

    /**
     * Like updateSessionUnreadCountReduceByDefault, for a destroyed attention message: its hint is
     * cleared as well.
     */
    public synchronized void updateSessionUnreadCountReduceOtherByDefault(String with, String timestamp, String uniqueId) {
        reduceOne(with, timestamp, uniqueId, true);
    }

    private void reduceOne(String with, String timestamp, String uniqueId, boolean clearHint) {
        ContentValues values = new ContentValues();
        if (parseTime(timestamp) >= getPremierTime(with)) {
            values.put("unread", Math.max(0, getUnread(with) - 1));
        }
        if (isCurrentMsgSecurity(with, uniqueId)) {
            putLastVisible(with, values);
        }
        if (clearHint || isCurrentMultiMsgSecurity(with, uniqueId)) {
            values.put("last_multi_uid_security", "");
        }
        if (values.size() > 0) {
            updateRow(with, values);
        }
    }

    public synchronized void updateSessionUnreadWhenDelUnreadMsg(String with) {
        ContentValues values = new ContentValues();
        values.put("unread", Math.max(0, getUnread(with) - 1));
        updateRow(with, values);
    }

    private void putLastVisible(String with, ContentValues values) {
        ChatMessage last = getLastMessage(with);
        values.put("last_uid_security", last == null ? "" : last.getUniqueId());
    }

    /**
     * A message was deleted: when the session showed it, the newest visible one takes its place,
     * and a hint pointing at it is cleared. The session page is refreshed.
     */
    public void updateSessionLastMsgWhenDelLastMsg(ChatMessage msg) {
        if (msg == null) {
            return;
        }
        changeSessionWhenDelete(msg.getWith(), msg.getUniqueId());
    }

    public synchronized void changeSessionWhenDelete(String with, String uniqueId) {
        SessionInfo info = getAKSession(with);
        if (info == null) {
            AppLogger.w(TAG, "no session for deleted msg,with:" + with);
            return;
        }
        ContentValues values = new ContentValues();
        if (isCurrentMsgSecurity(with, uniqueId)) {
            putLastVisible(with, values);
        }
        if (isCurrentMultiMsgSecurity(with, uniqueId)) {
            values.put("last_multi_uid_security", "");
        }
        if (values.size() > 0) {
            updateRow(with, values);
        }
        EventBusUtils.sendEvent(new StringPair(with, info.getChatType()));
    }

    public void updateSessionLocalLastMessageSeq(ChatMessage msg) {
        if (msg == null) {
            return;
        }
        SessionInfo info = getAKSession(msg.getWith());
        if (info == null || msg.getmSeqNO() <= info.getLocalLastMessageSeq()) {
            return;
        }
        info.setLocalLastMessageSeq(msg.getmSeqNO());
        ContentValues values = new ContentValues();
        values.put("last_local_message_seq", msg.getmSeqNO());
        if (msg.getmSeqNO() > info.getLastMessageSeqNo()) {
            info.setLastMessageSeqNo(msg.getmSeqNO());
            values.put("last_message_seq_no", msg.getmSeqNO());
        }
        updateRow(msg.getWith(), values);
    }

    /**
     * Clears the at/attention hint of the session, off the caller's thread.
     */
    public void clearSessionHintAsync(final String with) {
        Observable.fromCallable(() -> {
            ContentValues values = new ContentValues();
            values.put("last_multi_uid_security", "");
            updateRow(with, values);
            return with;
        }).subscribeOn(Schedulers.io()).subscribe(w -> AppLogger.i(TAG, "cleared session hint:" + w),
                Throwable::printStackTrace);
    }

    /**
     * Sets the unread count of "with" here and marks read, as a bind does (MessageManager.onEventAsync:
     * stored read, its read receipt sent), each unread message of the types that a bind marks read.
     * Unlike setAllUnreadMessageToRead ("mark all read"), it leaves unplayed voices and unopened files
     * unread and the open chat's burn messages to their viewers, which burn each once it is read.
     */
    public void cleanUnreadMsgOnRemoteAndLocalByWith(String with, int count, String premierTime) {
        updateSessionUnreadCountByWith(with, count, premierTime);
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        EventBusUtils.sendEvent(new TextItem(info.getSessionId()));
        String chatType = info.getChatType();
        MessageManager.getInstance().executeHandler(() -> {
            for (String id : dbHelper.queryForList((c, i) -> c.getString(0), "select unique_id from im_msg_his where with = ?"
                    + " and chatType=? and readStatus=? and status!=? and destroy=?", new String[]{with, chatType, "unread", "hide", "never_burn"})) {
                ChatMessage m = MessageManager.getInstance().getOneMessageByUniqueId(id);
                if (m != null && MessageListAdapter.READ_ON_BIND.contains(m.getType())) MessageManager.getInstance().onEventAsync(new ChatMessageEvent(m));
            }
        });
    }

    public void cleanAllUnreadMsgRemoteAndLocalByWith(ChatHisBean bean, String chatType) {
        MessageManager.getInstance().setAllUnreadMessageToRead(bean, chatType);
    }

    /**
     * After the cipher messages were hidden: no session has unread messages from before hideTime.
     */
    public synchronized void resetAll(String hideTime) {
        if (dbHelper == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        values.put("premier_time", parseTime(hideTime));
        values.put("last_uid_security", "");
        values.put("last_multi_uid_security", "");
        dbHelper.update(TABLE, values, null, null);
    }

    // ---------------------------------------------------------------- the recent-chat list

    public ChatMessage getLastMessage(String with) {
        return MessageManager.getInstance().getLatestMessageInSession(with);
    }

    /**
     * The sessions with their newest visible message, pinned ones first, then newest first, and the
     * notice session when there are friend or group notices.
     */
    public List<ChatHisBean> getRecentSession() {
        List<ChatHisBean> list = new ArrayList<>();
        if (dbHelper == null) {
            AppLogger.w(TAG, "null db helper,no recent session");
            return list;
        }
        // with, chat type, unread count, hint message id
        List<String[]> rows = dbHelper.queryForList((c, i) -> new String[]{c.getString(c.getColumnIndex("with")),
                c.getString(c.getColumnIndex("chat_type")), c.getString(c.getColumnIndex("unread")),
                c.getString(c.getColumnIndex("last_multi_uid_security"))}, "SELECT * FROM " + TABLE, null);
        if (rows != null) {
            for (String[] row : rows) {
                if (TextUtils.isEmpty(row[0]) || NOTICE_SESSION.equals(row[0])) {
                    continue;
                }
                ChatHisBean bean = new ChatHisBean();
                bean.setWith(row[0]);
                bean.setChatType(row[1]);
                bean.setUnreadCount((int) parseTime(row[2]));
                ChatMessage last = getLastMessage(row[0]);
                if (last != null) {
                    fillFromMessage(bean, last);
                } else {
                    bean.setContent("");
                }
                if (!TextUtils.isEmpty(row[3])) {
                    ChatMessage hint = MessageManager.getInstance().getOneMessageByUniqueId(row[3]);
                    if (hint != null && !"hide".equals(hint.getStatus())) {
                        bean.setmAtOrAttenMsgSrc(hint.getFrom());
                        bean.setmAttention(hint.getmAttention());
                        bean.setmAtmsg(hint.getmBeAtJidsList() == null ? null : hint.getmBeAtJidsList().toString());
                    }
                }
                list.add(bean);
            }
        }
        Notice notice = NoticeManager.getInstance().getLastNotice();
        if (notice != null) {
            ChatHisBean bean = new ChatHisBean();
            bean.setWith(NOTICE_SESSION);
            bean.setFrom(NOTICE_SESSION);
            bean.setChatType("single");
            bean.setId(notice.getId());
            bean.setContent(notice.getTitle());
            bean.msgTime = notice.getTimestamp();
            bean.setUnreadCount(NoticeManager.getInstance().getUnreadNoticeCountWithFriendAndGroup());
            list.add(bean);
        }
        Map<ChatHisBean, Long> pins = new IdentityHashMap<>(); // read once, as a pin may change while sorting
        for (ChatHisBean bean : list) {
            pins.put(bean, stickTime(bean));
        }
        // pinned sessions first, the latest pin first, then the rest by time
        Collections.sort(list, (a, b) -> !pins.get(a).equals(pins.get(b)) ? Long.compare(pins.get(b), pins.get(a))
                : Long.compare(b.msgTime, a.msgTime));
        recentSessions = list;
        return list;
    }

    /** The time the session was pinned at, read per chat type as the session's menu reads it; 0 when it is not pinned. */
    private static long stickTime(ChatHisBean bean) {
        long stick = 0;
        String name = bean.getWith().split("@")[0];
        if ("single".equals(bean.getChatType())) {
            User user = UserManager.getInstance().getUserIncontacters(bean.getWith());
            stick = user == null ? 0 : user.getStick();
        } else if ("group".equals(bean.getChatType())) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith()));
            stick = group == null ? 0 : group.getStick();
        } else if ("channel".equals(bean.getChatType())) {
            ChannelInfo channel = ChannelManager.getSingleton().getChannelByName(name);
            stick = channel == null ? 0 : channel.stickTime;
        } else if ("bot".equals(bean.getChatType())) {
            BotInfo bot = BotManager.getSingleton().getBotByName(name);
            stick = bot == null ? 0 : bot.stickTime;
        }
        return Math.max(stick, 0);
    }

    private static void fillFromMessage(ChatHisBean bean, ChatMessage msg) {
        bean.setId(msg.getUniqueId());
        bean.setContent(msg.getContent());
        bean.setFrom(msg.getFrom());
        bean.setDestroy(msg.getDestroy());
        bean.setType(msg.getType());
        bean.setDir(msg.getDir());
        bean.setmReplyInfo(msg.getReplyInfo());
        if (!TextUtils.isEmpty(msg.getTimestamp())) {
            bean.msgTime = parseTime(msg.getTimestamp());
            try {
                bean.setTimestamp(msg.getTimestamp());
            } catch (NumberFormatException e) {
                bean.setTime(msg.getTime());
            }
        }
    }

    /**
     * The assistant's entry of the list last built (built now when there is none).
     */
    public ChatHisBean getAKAssistantChatBean() {
        List<ChatHisBean> list = recentSessions;
        if (list == null) {
            list = getRecentSession();
        }
        for (ChatHisBean bean : list) {
            if (AkeyChatUtils.isAKeyAssistant(bean.getWith())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * The friend and group notices were deleted: the notice entry leaves the list.
     */
    public void clearNoticeSession() {
        List<ChatHisBean> list = recentSessions;
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (NOTICE_SESSION.equals(list.get(i).getWith())) {
                    list.remove(i);
                }
            }
        }
    }

    // ---------------------------------------------------------------- deleting sessions

    public void deleteLocalSession(String with) {
        if (with == null) {
            return;
        }
        sessions.remove(with);
        if (dbHelper != null) {
            dbHelper.deleteByCondition(TABLE, "with=?", new String[]{with});
        }
        AppLogger.i(TAG, "delete local session:" + with);
    }

    /**
     * Deletes the session of "with" on the server, then its messages and the session here
     * (MessageManager tells the pages with a TextHolder). With showProgress the activity shows a
     * progress dialog meanwhile; a failure is shown as a toast.
     */
    public void deleteSession(final String with, String chatType, final IBaseActivity activity, final boolean showProgress) {
        if (with == null) {
            return;
        }
        SessionInfo info = getAKSession(with);
        final String sessionId = info != null ? info.getSessionId() : generateSessionID(with);
        AppLogger.i(TAG, "delete session:" + sessionId + ",type:" + chatType);
        if (showProgress && activity != null) {
            activity.showPGDialog(R.string.please_wait);
        }
        Observable.fromCallable(() -> {
            Stanza reply = ConnectionManager.Companion.getInstance().sendIQDirectly(new DeleteSessionIQ(sessionId));
            return reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.result;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    if (showProgress && activity != null) {
                        activity.dismissPGDialog();
                    }
                    if (ok) {
                        MessageManager.getInstance().deleteSessionMessage(with);
                    } else if (activity != null) {
                        activity.showToast(R.string.delete_failed);
                    }
                }, t -> {
                    t.printStackTrace();
                    if (activity != null) {
                        if (showProgress) {
                            activity.dismissPGDialog();
                        }
                        activity.showToast(R.string.net_err_op_failed);
                    }
                });
    }

    /**
     * All messages except those of the chat with oneself were deleted: so are their sessions.
     */
    public void clearAllSessionsExceptAkeyCloud() {
        for (String with : new ArrayList<>(sessions.keySet())) {
            if (!UserManager.getInstance().isUserMebyJID(with)) {
                deleteLocalSession(with);
            }
        }
        recentSessions = null;
    }

    public void clearAllSessions() {
        sessions.clear();
        recentSessions = null;
        if (dbHelper != null) {
            dbHelper.deleteAllDataInTable(TABLE);
        }
    }
}
