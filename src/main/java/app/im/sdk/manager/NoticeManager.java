/*
 * Stores and queries rows of the im_notice table and turns chat, group, friend, call and notice
 * events into Android status-bar notifications. It is a lazily created singleton: the constructor
 * caches the application context and the system NotificationManager, and init must supply a
 * DataBaseHelper before any table access works. Every database call goes through small wrapper
 * methods that log and return a fallback value while no helper is set. The new…Notice methods
 * build a Notice, insert it, send a refresh broadcast and often call a dispatch… method. Each
 * dispatch method loads an avatar bitmap on the io scheduler, then builds and posts the
 * notification on the main thread through showNotification. Notifications are told apart by a tag
 * plus an integer id, and several event kinds share one tag/id slot, so a newer one replaces the
 * older one.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.database.DataBaseHelper;
import app.AppContext;
import app.R;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.Notice;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.NoticeClassifyListActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.ContinuousImGuard;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.CallActivity;

/**
 * 通知管理类，负责对通知的各种处理 包括显示 {@link Notice}的保存等等
 */
public class NoticeManager {
    /**
     * Holder idiom: the JVM runs this class's static initializer only on first access, so the
     * single instance is created lazily and exactly once without explicit locking.
     */
    private static class SingletonHolder{
        static NoticeManager instance = new NoticeManager();
    }

    /**
     * Returns the shared instance. The first call runs the private constructor, so AppContext must
     * already hold the application context by then.
     */
    public static NoticeManager getInstance(){
        return NoticeManager.SingletonHolder.instance;
    }

    /**
     * Caches the application context and the system NotificationManager for the lifetime of the
     * process. The database helper is not set here; until init runs, every table access logs a
     * warning and returns its fallback value.
     */
    private NoticeManager(){
        context = AppContext.get();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Closes the database through the helper and drops the reference. After this call every query
     * and update degrades to its fallback (null, 0 or -1) until init is called again. A second
     * call does nothing, because the helper is already null.
     */
    public void destroy(){
        if (dbHelper != null){
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
    }

    /**
     * Must be called before any notice is saved or queried; all database wrappers below check this
     * field. Calling it again replaces the helper without closing the previous one.
     */
    public void init(DataBaseHelper dbHelper){
        this.dbHelper = dbHelper;
    }


    public User getmCurrentCallUser() {
        return mCurrentCallUser;
    }

    /**
     * Shared by every database method; null before init and after destroy, which is why each
     * access path checks it first.
     */
    private DataBaseHelper dbHelper = null;
    private User mCurrentCallUser = null;
    /**
     * The application context taken from AppContext. Several methods declare a local variable
     * named context that shadows this field, so both AppContext.get() and this.context appear
     * below.
     */
    private Context context = null;

    /**
     * Used for every post and cancel. Cancels must pass the same tag and id that showNotification
     * posted with, or they do nothing.
     */
    private NotificationManager notificationManager = null;

    /**
     * 生成关联其他人的通知的提示内容
     */
    public String generateGroupRequestNotifyContent(Notice notice) {
        // Picks the text for a join-group notice by its status: "wait_reply" gives the requested
        // text; "allow_join_group_1" and "reject_join_group_1" give the approver's name plus the
        // agree or reject text; any other status returns null, as does a null notice.
        if (notice == null)
            return null;
        String status = notice.getStatus();
        String content = null;

        if ("wait_reply".equals(status)) {
            content = StringUtils2.getStrByResId(R.string.notice_content_group_requested);
        } else {
            // The approver's name comes from the ownernickname key of the JSON in the addtional
            // column. When that column does not parse to an object, the owner-or-manager resource
            // text is used instead.
            JSONObject additionJson = JSONObject.parseObject(notice
                    .getAddtional());
            String requestName = StringUtils2.getStrByResId(R.string.owner_or_manager);
            if (additionJson != null)
                requestName = additionJson.getString("ownernickname");
            if ("allow_join_group_1".equals(status)) {
                content = requestName
                        + StringUtils2.getStrByResId(R.string.xx_agree_your_join_request);
            } else if ("reject_join_group_1".equals(status)) {
                content = requestName
                        + StringUtils2.getStrByResId(R.string.xx_reject_your_join_request);
            }
        }
        return content;
    }

    /**
     * 判断是否存在指定条件指定类型的notice
     *
     * @param with         对应的群组信息
     * @param type         notice的类型
     * @param validContent 有效的字段参数
     * @return 是否存在
     */
    public synchronized boolean isNoticeExists(String with, String type, String validContent, String status) {
         // Without a helper the method reports false, so callers go on to insert a new row. Hidden
         // notices (dispStatus "hide") never count as existing.
         if (dbHelper == null) {
            AppLogger.w("NoticeManager","db helper is null");
            return false;
        }
        // A null validContent drops both the src and the status filters, even when status is
        // non-null. For example, newGroupRequestNotice1 with a null requestName matches any
        // visible group_request_notify_1 row for that group, whatever its status.
        if (validContent == null) {
            String sql = "select _id from im_notice where with =? and type = ? and dispStatus<>?";
            String[] args = new String[]{with, type, "hide"};
            return dbHelper.isExistsBySQL(sql, args);
        } else {
            String sql = "select _id from im_notice where with =? and type = ? and dispStatus<>? and src=? and status=?";
            String[] args = new String[] { with, type,
                    "hide",validContent,status};
            return dbHelper.isExistsBySQL(sql, args);
        }
    }

    /**
     * Uses the same two query forms as isNoticeExists, but returns an _id instead of a flag. It is
     * meant to be called after isNoticeExists has reported a match, so both use the same filter.
     */
    public synchronized String getNoticeIdByCondition(String with, String type, String validContent, String status) {
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","db helper is null");
            return null;
        }
        List<String> noticeList = null;
        if (validContent == null) {
            String sql = "select _id from im_notice where with =? and type = ? and dispStatus<>?";
            String[] args = new String[]{with, type, "hide"};
            noticeList = queryForList((cursor, index) -> cursor.getString(cursor.getColumnIndex("_id")),sql,args);
        } else {
            String sql = "select _id from im_notice where with =? and type = ? and dispStatus<>? and src=? and status=?";
            String[] args = new String[] { with, type,
                    "hide",validContent,status};
            noticeList = queryForList((cursor, index) -> cursor.getString(cursor.getColumnIndex("_id")),sql,args);
        }
        // When several rows match, the first row in the order the database returns them wins. Both
        // an empty result and a missing helper (queryForList returns null) give null.
        if (noticeList != null && noticeList.size() != 0) {
            return noticeList.get(0);
        } else {
            return null;
        }

    }
    /**
     * 保存插入notice的相关信息
     *
     * @param notice 具体的通知信息
     * @return long 保存的ID，-1代表无效
     */
    public long saveNotice(Notice notice){
        // Copies every Notice field into a column of im_notice. The caller must set readStatus,
        // dispStatus and type, because the count and dispatch queries filter on them.
        AppLogger.d("NoticeManager","save notice:" + notice);
        ContentValues initialValues = new ContentValues();
        // Content is written only when non-empty, so an empty or null content leaves the column at
        // whatever the table gives by default rather than storing an empty string.
        if (StringUtils2.notEmpty(notice.getContent())) {
            initialValues.put("content",
                    StringUtils2.doEmpty(notice.getContent()));
        }
        initialValues.put("title", notice.getTitle());
        initialValues.put("type", notice.getType());
        initialValues.put("readStatus",
                notice.getReadStatus());
        initialValues.put("dispStatus",
                notice.getDispStatus());
        initialValues.put("with", notice.getWith());
        initialValues.put("status", notice.getStatus());
        initialValues.put("time", notice.getTime());
        initialValues.put("timestamp",
                notice.getTimestamp());
        initialValues.put("src", notice.getSrc());
        initialValues.put("addtional",
                notice.getAddtional());
        initialValues.put("avatar_url", notice.getAvatarUrl());
        // Returns the new row id, or -1 when no helper is set. Every new…Notice method sends its
        // refresh broadcast only when the result is not -1.
        return insert("im_notice", initialValues);
    }

    /**
     * 使用指定状态更新对应的notice
     *
     * @param id     notice ID
     * @param status 需要更新的状态
     */
    public void updateStatusById(String id, String status) {
        // Both overloads update a single row by _id through updateById; this one leaves the
        // addtional column untouched, and the next one overwrites it as well.
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        updateById("im_notice", id, updateValues);
    }

    /**
     * Replaces addtional outright. A null additional stores null, which
     * generateGroupRequestNotifyContent then treats as missing JSON.
     */
    public void updateStatusById(String id, String status, String additional) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        updateValues.put("addtional", additional);
        updateById("im_notice", id, updateValues);
    }

    /**
     * 更新对应notice的时间
     *
     * @param id     notice ID
     * @param time 需要更新的时间
     */
    public void updateTimeById(String id, String time) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("time", time);
        updateById("im_notice", id, updateValues);
    }

    /**
     * Turns an existing row back into a pending add-friend request: it sets the time and forces
     * type add_friend_notify and status wait_accept, whatever they were before.
     */
    public void updateNoticeById(String id, String time) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("time", time);
        updateValues.put("type", "add_friend_notify");
        updateValues.put("status", "wait_accept");
        updateById("im_notice", id, updateValues);
    }

    /**
     * 根据noticeID获取具体的notice
     * @param id notice id
     * @return notice信息
     */
    public Notice getNoticeById(String id) {
        // Reads a single row by primary key. The result is null when no row matches or no helper
        // is set.
        String sql = "select * from im_notice where _id=?";
        String[] args = { id };
        return queryForObject((cursor, index) -> cursorToNotice(cursor),sql,args);
    }

    /**
     * Maps the current cursor row to a Notice by column name. The timestamp is read as a long; all
     * other columns are read as strings. The caller owns the cursor and its position.
     */
    private Notice cursorToNotice(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Notice notice = new Notice();
        notice.setId(cursor.getString(cursor
                .getColumnIndex("_id")));
        notice.setType(cursor.getString(cursor
                .getColumnIndex("type")));
        notice.setContent(cursor.getString(cursor
                .getColumnIndex("content")));
        notice.setTitle(cursor.getString(cursor
                .getColumnIndex("title")));
        notice.setStatus(cursor.getString(cursor
                .getColumnIndex("status")));
        notice.setWith(cursor.getString(cursor
                .getColumnIndex("with")));
        notice.setSrc(cursor.getString(cursor
                .getColumnIndex("src")));
        notice.setAddtional(cursor.getString(cursor
                .getColumnIndex("addtional")));
        notice.setTime(cursor.getString(cursor
                .getColumnIndex("time")));
        notice.setTimestamp(cursor.getLong(cursor
                .getColumnIndex("timestamp")));
        notice.setDispStatus(cursor.getString(cursor
                .getColumnIndex("dispStatus")));
        notice.setReadStatus(cursor.getString(cursor
                .getColumnIndex("readStatus")));
        notice.setAvatarUrl(cursor.getString(cursor
                .getColumnIndex("avatar_url")));
        return notice;
    }

    /**
     * 根据with 对应的sesseionId和src 获取 notice相关信息
     */
    public List<Notice> getNoticesByWithSrcAndStatus(String with,
                                                    String src, String status) {
        // Lists visible notices that match a conversation, a source and an exact status. The
        // result is null rather than empty when no helper is set.
        String sql = "select * from im_notice where with=? and src=? and dispStatus!=? and status=? ";
        String[] args = { with, src, "hide", status };

        return queryForList((cursor, index) -> cursorToNotice(cursor),sql,args);
    }

    /**
     * 获取指定群对应的notice列表
     *
     * @param with 对应的群
     * @return 对应的notice列表
     */
    public List<Notice> getNoticeByWith(String with) {
        // Lists every notice for one with value except hidden ones, whatever their type or status.
        String sql = "SELECT * FROM im_notice WHERE with =? AND dispStatus !=? ";
        String[] args = { with, "hide" };
        return queryForList((cursor, index) -> cursorToNotice(cursor),sql,args);
    }

    /**
     * Counts rows of any type and display state that have this status. dispatchRosterMessageNotify
     * uses it with "add_request" to decide between a single and a merged friend-request
     * notification.
     */
    public int getNoticeCountByStatus(String status) {
        String sql = "select _id from im_notice where status=?";
        String[] args = { status };
        return getCount(sql, args);
    }

    /**
     * 根据类型和读取状态返回数量
     */
    public Integer getNoticeCountByTypeAndReadStatus(String type, String readStatus, String displayStatus) {
        // Counts notices that match type, read status and display status exactly. The group event
        // dispatchers use it to decide between showing one event and merging several; the count
        // includes the row that was just saved.
        String sql = "select _id from im_notice where type=? and readStatus=? and dispStatus=?";
        String[] args = { type, readStatus ,displayStatus};
        return getCount(sql, args);
    }

    /**
     * @return 返回好友和群相关的未读通知数量
     */
    public int getUnreadNoticeCountWithFriendAndGroup() {
        // Counts unread, displayed notices whose type contains "friend" or "group", for example
        // add_friend_notify, acc_friend_notify, delete_friend_notify or group_invited_notify. A
        // missing helper gives 0 here and also in getCount.
        if(dbHelper == null){
            return 0;
        }
        Integer unreadNoticeCount = 0;
        String sql = "SELECT _id FROM im_notice WHERE readStatus=? AND dispStatus=? AND "
                + "(type LIKE \"%friend%\" OR type LIKE \"%group%\")";
        String[] args = { "unread", "display" };
        return unreadNoticeCount = getCount(sql, args);
    }

    /**
     * Moves every notice of any type for with from orignalStatus to status. All four arguments and
     * the helper must be non-null; otherwise nothing is written and a warning is logged.
     */
    public void updateAddFriendNotice(String with, String orignalStatus,
                                      String status) {
        if (dbHelper == null || with == null || orignalStatus == null
                || status == null) {
            AppLogger.w("NoticeManager","some var is null ,update failed,with:" + with
                    + ",original status:" + orignalStatus + ",final status:"
                    + status);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The logged count is the number of rows changed, or -1 from update when no helper is set.
        int resultCount = update("im_notice", values, "with = ? and status=?",
                new String[] { with, orignalStatus });
        AppLogger.i("NoticeManager","update result:" + resultCount);

    }

    public void updateAddFriendNoticeTips(String with, String tip) {
        // Only the helper and with are checked; a null tip stores null content.
        if (dbHelper == null || with == null) {
            AppLogger.w("NoticeManager","some var is null ,update failed,with:" + with);
            return;
        }


        // These two calls turn add-friend notices back to "wait_accept". They target the two
        // status values written by rejectAddRequestNotices and rejectWaitAcceptNotices. Note the argument
        // order: the new status comes before the status being matched.
        updateStatusByWithAndStatus(with, "add_friend_notify", "wait_accept",
                "UkVKRUNU");
        updateStatusByWithAndStatus(with, "add_friend_notify", "wait_accept",
                "UkVKRUNUED");
        // Sets the tip as content on every notice for with whose status is add_request, whatever
        // its type. This includes the acc_friend_notify rows that newFriendAddRequestNotice
        // writes.
        ContentValues values = new ContentValues();
        values.put("content", tip);
        update("im_notice", values, "with = ? and status=?",
                new String[] { with, "add_request" });
    }

    /**
     * 更新对应struct的notice的状态
     */
    public int updateStatusByWithAndSrc(String with, String src, String type,
                                        String status) {
        // Updates only displayed rows (dispStatus "display") that match with, src and type
        // exactly. It returns the number of rows changed, or -1 when no helper is set. The
        // overload below also overwrites addtional.
        int resultCount = 0;
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        resultCount = update("im_notice",
                updateValues, "with=? AND src=? AND type =? AND dispStatus=?",
                new String[] { with, src, type, "display" });
        AppLogger.i("NoticeManager","update notice result:" + resultCount);
        return resultCount;
    }

    public int updateStatusByWithAndSrc(String with, String src, String type,
                                        String status, String additional) {
        int resultCount = 0;
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        updateValues.put("addtional", additional);
        resultCount = update("im_notice",
                updateValues, "with=? AND src=? AND type =? AND dispStatus=?",
                new String[] { with, src, type, "display" });
        AppLogger.i("NoticeManager","update notice result:" + resultCount);
        return resultCount;

    }

    /**
     * Adds the current status as a filter, so only rows still in targetStatus move to status. For
     * example, a displayed row in "wait_handle" becomes "complete" while rows already finished
     * stay as they are. The result is logged but not returned.
     */
    public void updateStatusByWithAndSrcAndTargetStatus(String with, String src, String type,
                                        String status,String targetStatus,String additional) {
        int resultCount = 0;
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        updateValues.put("addtional", additional);
        resultCount = update("im_notice",
                updateValues, "with=? and src=? and type=? and dispStatus=? and status=?",
                new String[]{with, src, type, "display",targetStatus});
        AppLogger.i("NoticeManager","update notice result:" + resultCount);

    }

    /**
     * 更新对应struct的notice的状态
     */
    public void updateStatusByWithAndStatus(String with, String struct,
                                            String status, String targetStatus) {
        // The struct parameter is matched against the type column. Unlike the src variants, this
        // one does not filter on dispStatus, so hidden rows change too. Note the order: status is
        // the new value and targetStatus is the value matched.
        int resultCount = 0;
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        resultCount = update("im_notice",
                updateValues, "with=? AND type=?  AND status =?",
                new String[] { with, struct, targetStatus });
        AppLogger.i("NoticeManager","update notice result:" + resultCount);
    }

    /**
     * 更新对应notice的显示状态
     *
     * @param id            noticeId
     * @param dispalyStatus display status
     */
    public void updateDispStatusById(String id, String dispalyStatus) {
        // Sets the display state of one row. Writing "hide" takes it out of every query above that
        // excludes hidden notices, although getAllNotice("all") still returns it.
        ContentValues updateValues = new ContentValues();
        updateValues.put("dispStatus", dispalyStatus);
        updateById("im_notice", id, updateValues);
    }

    /**
     * 更新对应notice的阅读状态
     *
     * @param id         noticeId
     * @param readStatus read status
     */
    public void updateReadStatusById(String id, String readStatus) {
        // Sets the read state of one row; unread rows with dispStatus "display" are what the
        // unread and merge counts count.
        ContentValues updateValues = new ContentValues();
        updateValues.put("readStatus", readStatus);
        updateById("im_notice", id, updateValues);
    }

    /**
     * 将所有的通知设为已读
     */
    public void setAllRead() {
        // Marks every unread notice as read, of any type or display state. It has the same effect
        // as clearUnRead but returns no count.
        ContentValues args = new ContentValues();
        args.put("readStatus", "read");
        update("im_notice", args,
                "readStatus==?",
                new String[]{"unread"});
    }

    /**
     * The update runs when the Observable is subscribed, on whatever scheduler the subscriber
     * chooses, and then emits true once. An exception thrown by the update reaches the subscriber
     * as an error instead of true.
     */
    public Observable<Boolean> setAllReadWithRX() {
        return Observable.create(
                emitter -> {
                    setAllRead();
                    emitter.onNext(true);
                    emitter.onComplete();
                });
    }

    /**
     * 更新通知的内容
     *
     * @param id      notice id
     * @param content 用来更新的内容
     */
    public void updateContentById(String id, String content) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("content", content);
        updateById("im_notice", id, updateValues);
    }

    /**
     * 查询所有的Notice
     *
     * @return 所有的notice的 {@link Notice}列表
     */
    public Observable<List<Notice>> getAllNotice(String type) {
        // The query runs inside map, so nothing touches the database until subscription, and it
        // runs on the subscriber's scheduler.
        return Observable.just(type).map((type1) -> {
            String sql;
            String[] args;
            // The value "all" returns every row, hidden ones included, newest timestamp first. Any
            // other value keeps displayed rows whose type contains it; for example "group" matches
            // group_invited_notify and group_kicked_notify. In LIKE, an underscore in the value
            // also matches any single character.
            if ("all".equals(type)) {
                sql = "SELECT * FROM im_notice ORDER BY timestamp DESC ";
                args = null;
            } else {
                sql = "SELECT * FROM im_notice WHERE dispStatus =? AND type LIKE ? ORDER BY timestamp DESC ";
                args = new String[]{"display", "%" + type + "%"};
            }
            List<Notice> result =  queryForList((cursor, index) -> cursorToNotice(cursor),sql,args);
            // queryForList returns null without a helper, so the result is replaced with an empty
            // list and subscribers never receive null.
            if (result == null){
                result = new ArrayList<>();
            }
            return result;
        });
    }


    /**
     * 获取最近一条通知信息
     *
     * @return notice 信息
     */
    public Notice getLastNotice() {
        // Returns the newest displayed friend- or group-related notice. It sorts by the text
        // column time instead of timestamp, so the order follows how the time string sorts.
        String sql = "select * from im_notice where dispStatus=? "
                + "and (type like \"%friend%\" or type like \"%group%\") "
                + "order by time desc limit 1 ";
        String[] args = { "display" };
        return queryForObject((cursor, index) -> cursorToNotice(cursor),sql,args);
    }


    /**
     * 根据notice ID删除对应的通知信息
     *
     * @param id 对应的notice id
     */
    public synchronized void delNoticeById(String id) {
        // Deletes one row by _id. Without a helper it only logs a warning.
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","null db helper for del notice by id");
            return;
        }
        dbHelper.deleteById("im_notice", id);
    }

    /**
     * 根据notice类型删除指定通知信息
     *
     * @param type notice type 指定的类型
     */
    public synchronized void delNoticeByType(String type) {
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","null db helper for del notice by type");
            return;
        }
        // Uses a LIKE pattern, so "friend" removes every type that contains that word, and "%" or
        // "_" inside type act as wildcards.
        dbHelper.deleteByCondition("im_notice", "type LIKE ?",
                new String[]{"%" + type + "%"});
    }

    /**
     * 删除指定with对应的所有notice
     * @param With With
     */
    public int delNoticeByWith(String With) {
        // A null or empty With returns 0 without touching the table. Otherwise it returns the
        // number of deleted rows, or 0 when no helper is set.
        if(StringUtils2.empty(With)){
            return 0;
        }
        return deleteByCondition("im_notice", "with=?", new String[]{With});
    }

    /**
     * Moves pending add-friend requests for with into a rejected status. updateAddFriendNoticeTips
     * later matches that exact status text and turns such rows back to wait_accept.
     */
    public void rejectWaitAcceptNotices(String with) {
        updateAddFriendNotice(with, "wait_accept",
                "UkVKRUNUED");
    }

    /**
     * Counterpart for received requests: rows in add_request for with move to the other rejected
     * status text that updateAddFriendNoticeTips resets.
     */
    public void rejectAddRequestNotices(String with) {
        updateAddFriendNotice(with, "add_request",
                "UkVKRUNU");

    }

    /**
     * Saved as already read, so it never adds to unread counts and no status-bar notification is
     * posted; only the notice list is told to refresh.
     */
    public void newGroupCreateNotice(Group mgroup) {
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(mgroup.getName());
        notice.setTitle(mgroup.getNickName());
        notice.setType("group_created_notify");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setAvatarUrl(mgroup.getAvatarUrl());
        long noticeId = saveNotice(notice);
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
        }
    }

    /**
     * After saving, it also cancels the group's message and @-message notifications through
     * clearIMMessageNotify, keyed by the group name.
     */
    public void newGroupQuitNotice(Group mgroup) {
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(mgroup.getName());
        notice.setTitle(mgroup.getNickName());
        notice.setType("group_quit_notify");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setAvatarUrl(mgroup.getAvatarUrl());
        long noticeId = saveNotice(notice);
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            NoticeManager.getInstance().clearIMMessageNotify(mgroup.getName());
        }
    }

    /**
     * Saved as unread so that dispatchIMGroupEventNotify, which counts unread rows of this type,
     * sees it. One new invite therefore gives a count of 1 and a single-invite notification.
     */
    public void newGroupInvitedNotice(Group mGroup) {
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(mGroup.getName());
        notice.setTitle(mGroup.getNickName());
        notice.setType("group_invited_notify");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setAvatarUrl(mGroup.getAvatarUrl());
        long noticeId = saveNotice(notice);
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            NoticeManager.getInstance().dispatchIMGroupEventNotify(notice);
        }
    }

    /**
     * 根据发送方和群组生成对应的join request状态的通知
     */
    public int newGroupRequestNotice2(Group g, String src, String message) {
        // Builds the content as "<name> <request text>:<message>". The name is the sender's
        // display nickname, or the "somebody" text when the user is not known locally.
        User ui = UserManager.getInstance().getUserInfoByName(src, false, false);
        StringBuilder builder = new StringBuilder();
        if (ui==null) {
            builder.append(AppContext.get().getString(R.string.somebody));
        }else{
            builder.append(ui.getDisplayNickName());
        }
            builder.append(" ")
                .append(AppContext.get().getString(R.string.request_join_group))
                .append(":").append(message);

        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_request_notify_2");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setSrc(src);
        notice.setContent(builder.toString());
        notice.setStatus("wait_handle");
        notice.setAvatarUrl(g.getAvatarUrl());

        // Duplicate check on group, type, src and the wait_handle status. A repeat request from
        // the same user only refreshes the content of the existing row and returns 1.
        if (this.isNoticeExists(g.getName(),
                "group_request_notify_2", src,
                "wait_handle")) {
            AppLogger.w("NoticeManager","notice had exist");
            updateJoinGroupRequestNotice(notice.getWith(), notice.getSrc(),
                    notice);
            return 1;
        }
        // Returns 0 for the insert path even when the insert fails. The caller only learns whether
        // an existing row was reused.
        long noticeId = saveNotice(notice);
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
        }
        return 0;
    }

    /**
     * Records that the current user asked to join group g. The row is saved as read, so it adds no
     * unread count and posts no system notification.
     */
    public int newGroupRequestNotice1(Group g, String requestName) {
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(g.getName());
        notice.setTitle(g.getNickName());
        notice.setType("group_request_notify_1");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        // The stored src becomes "" for a null requestName, while the duplicate lookup below still
        // passes the original requestName. With null it therefore matches any visible row of this
        // type for the group.
        if (requestName == null) {
            notice.setSrc("");
        } else {
            notice.setSrc(requestName);
        }
        notice.setStatus("wait_reply");
        notice.setAvatarUrl(g.getAvatarUrl());

        // On a duplicate, only title, avatar, time and timestamp of the first matching row are
        // refreshed. The src and status stay as they were.
        if (this.isNoticeExists(g.getName(),
                "group_request_notify_1", requestName,
                "wait_reply")) {
            AppLogger.w("NoticeManager","notice had exist");
            ContentValues values = new ContentValues();
            values.put("title", notice.getTitle());
            values.put("avatar_url", notice.getAvatarUrl());
            values.put("time", notice.getTime());
            values.put("timestamp", notice.getTimestamp());
            // getNoticeIdByCondition runs the same filter as the isNoticeExists check just made,
            // so it normally returns that row's id; a null id leaves updateById to decide.
            updateById("im_notice", getNoticeIdByCondition(g.getName(),
                    "group_request_notify_1", requestName, "wait_reply"), values);
            AppContext.sendRefreshNoticeBroadcast();
            return 1;
        }
        long noticeId = saveNotice(notice);

        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
        }
        return 0;
    }

    /**
     * The notice title is the ownerJid string, and no avatar is stored. content must be non-null
     * because it is compared with equals.
     */
    public void newGroupKickedNotice(String ownerJid, Group g, String content,String operatorJid) {
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(g.getName());
        notice.setTitle(ownerJid);
        // "kick" and any unknown value both give group_kicked_notify. Only "removefriends_kick"
        // picks the separate type, which dispatchIMGroupKickMemberNotify then counts on its own.
        if (content.equals("kick")) {
            notice.setType("group_kicked_notify");
        } else if (content.equals("removefriends_kick")) {
            notice.setType("group_kicked_rv_fr_notify");
        } else {
            notice.setType("group_kicked_notify");
        }
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        long noticeId = saveNotice(notice);
        AppLogger.i("NoticeManager","newGroupKickedNotice noticeId: " + noticeId);
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            NoticeManager.getInstance().dispatchIMGroupKickMemberNotify(notice,g,ownerJid,operatorJid);
        }
    }

    /**
     * Posts a "someone asked to join" notification only; nothing is saved here. It uses the
     * group_notice_tag/1 slot, so it replaces any friend-request or group-event notification
     * already shown there.
     */
    public void dispatchGroupJoinRequest(final Group g,final String requestName) {

        // 有人申请加群的通知
        if (g == null) {
            AppLogger.w("NoticeManager","null g x");
            return;
        }
        int defResId = R.drawable.ic_default_group;
        // The group avatar is loaded on the io scheduler and the notification is built in onNext
        // on the main thread, with the group default image passed as the fallback resource.
        AvatarImageManager.getInstance().getAvatarBitmap(context,
                AvatarImageManager.getInstance().getGroupAvatarUri(g),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        String contentText = requestName
                                + context.getResources().getString(
                                R.string.xx_req_join_group);
                        String title = g.getNickName();
                        String ticker = context
                                .getString(R.string.join_group_req);
                        // 进入到隐私好友通知列表中
                        Intent i = new Intent(context,
                                NoticeClassifyListActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Auto-cancel, clearable, not do-not-disturb, alert allowed, not silent:
                        // it rings or vibrates when showNotification's other conditions also hold.
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i, true, true, false, true,false);
                    }
                });
    }

    /**
     * Tells the requester that the owner or a manager decided. Only "reject" gives the reject
     * text; any other action, null included, gives the agree text.
     */
    public void dispatchGroupJoinReply(final Group g, final String requestName, final String action) {

        // 更新审批加群的通知
        if (g == null) {
            AppLogger.w("NoticeManager","null g x");
            return;
        }
        int defResId = R.drawable.ic_default_group;
        AvatarImageManager.getInstance().getAvatarBitmap(context,
                AvatarImageManager.getInstance().getGroupAvatarUri(g),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        String contentText;
                        // Tapping the notification opens the notice list with
                        // notice_content_intent_flag set, while the join-request variant above
                        // leaves that extra out.
                        if ("reject".equals(action)) {
                            contentText = requestName
                                    + context.getString(R.string.xx_reject_join_group);
                        } else {
                            contentText = requestName
                                    + context.getString(R.string.xx_agree_join_group);
                        }
                        String title = g.getNickName();
                        String ticker = context
                                .getString(R.string.join_group_req);
                        // 进入到隐私好友通知列表中
                        Intent i = new Intent(context,
                                NoticeClassifyListActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("notice_content_intent_flag", true);
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i, true, true, false, true,false);
                    }
                });

    }

    /**
     * Same text, intent and slot as the three-argument overload. It also overrides onError to
     * print the stack trace, and the message argument is not read.
     */
    public void dispatchGroupJoinReply(final Group g, final String requestName, final String action, final String message) {

        // 更新审批加群的通知
        if (g == null) {
            AppLogger.w("NoticeManager","null g x");
            return;
        }
        int defResId = R.drawable.ic_default_group;
        AvatarImageManager.getInstance().getAvatarBitmap(context,
                AvatarImageManager.getInstance().getGroupAvatarUri(g),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        String contentText;
                        if ("reject".equals(action)) {
                            contentText = requestName
                                    + context.getString(R.string.xx_reject_join_group);
                        } else {
                            contentText = requestName
                                    + context.getString(R.string.xx_agree_join_group);
                        }
                        String title = g.getNickName();
                        String ticker = context
                                .getString(R.string.join_group_req);
                        // 进入到隐私好友通知列表中
                        Intent i = new Intent(context,
                                NoticeClassifyListActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("notice_content_intent_flag", true);
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i, true, true, false, true,false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * content decides the stored type; only group_destroyed_notify rows then produce a status-bar
     * notification in dispatchIMGroupEventNotify, which returns early for the other destroy types.
     */
    public void newGroupDestroyedNotice(String ownerJid, String groupName,
                                        String content) {
        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(groupName);
        notice.setTitle(ownerJid);
        // The literal "destory" is the value compared here; a correctly spelled "destroy" falls
        // through to the final else, which stores the same type.
        if ("destory".equals(content)) {
            notice.setType("group_destroyed_notify");
        } else if ("removefriends_destroy".equals(content)) {
            // When the group name begins with the current username, for example a name built from
            // that username, the group is treated as the user's own and the _2 type is stored.
            if (groupName.startsWith(AppConfigManager.getInstance().getUsername())) {
                notice.setType("group_destroyed_rv_fr_notify_2");
            } else {
                notice.setType("group_destroyed_rv_fr_notify");
            }
        } else if ("quit_destroy".equals(content)) {
            notice.setType("group_destroyed_quit_notify");
        } else if ("owner_destroy".equals(content)) {
            // 群主毁群，无需通知
            notice.setReadStatus("read");
            notice.setType("destroy_group_notify");
        } else {
            notice.setType("group_destroyed_notify");
        }
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        long noticeId = saveNotice(notice);
        // The refresh broadcast and clearIMMessageNotify run for every destroy kind; only the
        // owner's own destroy skips the event notification.
        if (noticeId != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            //群主毁群不显示通知
            if (!"owner_destroy".equals(content)) {
                NoticeManager.getInstance().dispatchIMGroupEventNotify(notice);
            }
            NoticeManager.getInstance().clearIMMessageNotify(groupName);

        }
    }

    /**
     * The parameter shadows the field of the same name. It records an outgoing request as read
     * with status wait_accept and returns the row id without broadcasting. The caller decides
     * whether to refresh the list.
     */
    public long newAddFriendRequestNotice(User mCurrentCallUser){
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(mCurrentCallUser.getJID());
        notice.setTitle(mCurrentCallUser.getDisplayName());
        notice.setType("add_friend_notify");
        notice.setStatus("wait_accept");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setContent(mCurrentCallUser.getDisplayName());
        notice.setAvatarUrl(mCurrentCallUser.getHeadImgThumb());
        return saveNotice(notice);
    }

    /**
     * Records an incoming friend request as unread with status add_request. That status is what
     * dispatchRosterMessageNotify counts.
     */
    public void newFriendAddRequestNotice(String from, String code) {

        Notice notice = new Notice();
        notice.setReadStatus("unread");
        notice.setWith(from);
        notice.setType("acc_friend_notify");
        notice.setStatus("add_request");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setContent(code);
        // The user is looked up by the name part of the jid. When no user is found, the method
        // returns before saving, so no row and no notification are created.
        User mCurrentCallUser = UserManager.getInstance().getUserByName(
                StringUtils2.getUserNameByJid(from), true);
        if (mCurrentCallUser == null) {
            AppLogger.i("NoticeManager","newFriendAddRequestNotice user is null");
            return;
        }
        notice.setTitle(mCurrentCallUser.getDisplayName());
        notice.setAvatarUrl(mCurrentCallUser.getHeadImgThumb());
        long a = saveNotice(notice);
        if (a != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            NoticeManager.getInstance().dispatchRosterMessageNotify(mCurrentCallUser);
        }
    }

    /**
     * Same row shape as a received request, but already complete and read. It ends with the
     * add-friend-finished broadcast, which passes the notice along, instead of the general
     * refresh.
     */
    public void newNoticeCreate(String from, String code) {

        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(from);
        notice.setType("acc_friend_notify");
        notice.setStatus("complete");
        notice.setDispStatus("display");
        notice.setTimestamp(TimeUtils.getRightTime());
        notice.setTime(TimeUtils.getCurDateStr());
        notice.setContent(code);
        User mCurrentCallUser = UserManager.getInstance().getUserByName(
                StringUtils2.getUserNameByJid(from), true);
        if (mCurrentCallUser == null) {
            AppLogger.i("NoticeManager","newFriendAddRequestNotice user is null");
            return;
        }
        notice.setTitle(mCurrentCallUser.getDisplayName());
        notice.setAvatarUrl(mCurrentCallUser.getHeadImgThumb());
        long a = saveNotice(notice);
        if (a != -1) {
            AppContext.sendRefreshNoticeBrocastForAddFreindOver(notice);
        }
    }

    /**
     * Reuses an existing request row instead of inserting: updateNotice refreshes its time, marks
     * it unread and displayed, and sets the new code as content. The roster notification is then
     * posted again.
     */
    public void newFriendAddRequestNoticeUpdate(Notice n, String
            code) {

        User mCurrentCallUser = UserManager.getInstance().getUserByName(
                StringUtils2.getUserNameByJid(n.getWith()), true);
        if (mCurrentCallUser == null) {
            AppLogger.i("NoticeManager","newFriendAddRequestNoticeUpdate user is null");
            return;
        }
        long a = updateNotice(n.getId(), code);
        if (a != -1) {
            AppContext.sendRefreshNoticeBroadcast();
            NoticeManager.getInstance().dispatchRosterMessageNotify(mCurrentCallUser);
        }
    }

    /**
     * Returns the number of rows updated by id, or 0 when no helper is set. A null tips keeps the
     * old content.
     */
    public long updateNotice(String noticeId, String tips) {
        ContentValues values = new ContentValues();
        values.put("time", TimeUtils.getCurDateStr());
        values.put("readStatus",
                "unread");
        values.put("dispStatus",
                "display");
        if (tips != null) {
            values.put("content", tips);
        }
        return updateById("im_notice", noticeId, values);
    }

    /**
     * Refreshes title, content and avatar on group-invite rows for notice.getWith(). A
     * notification is raised only when an unread, displayed invite already existed.
     */
    public long updateNotice(Notice notice) {

        ContentValues values = new ContentValues();
        values.put("title", notice.getTitle());
        values.put("content", notice.getContent());
        values.put("avatar_url", notice.getAvatarUrl());
        // The first update only matches unread rows. Its count decides whether a notification is
        // raised, and it is also the return value.
        long a = update("im_notice", values,
                "with=? and dispStatus=\"display\" and type = ? and readStatus=?",
                new String[] { notice.getWith(),
                        "group_invited_notify",
                        "unread" });
        // The group is found by the part of with before "@", for example "abc" from "abc@host".
        // The notice's fields are then filled from the group and dispatched with alertAllowed
        // false, so it shows without sound or vibration.
        if (a > 0) {// 更新了消息
            Group group = GroupManager.getInstance().getGroupBySimpleName(
                    notice.getWith().split("@")[0]);
            if (group != null) {
                notice.setReadStatus("unread");
                notice.setWith(group.getName());
                notice.setTitle(group.getNickName());
                notice.setType("group_invited_notify");
                notice.setDispStatus("display");
                notice.setTimestamp(TimeUtils.getRightTime());
                notice.setTime(TimeUtils.getCurDateStr());
                NoticeManager.getInstance()
                        .dispatchIMGroupEventNotify(notice, group, false);
                AppContext.sendRefreshNoticeBroadcast();
            } else {
                AppLogger.w("NoticeManager","group is null,do not dispatch notice");
            }
        } else {
            // 不需要唤起notify
            update("im_notice", values,
                    "with=? and dispStatus=\"display\" and type = ?",
                    new String[] { notice.getWith(),
                            "group_invited_notify" });
            AppContext.sendRefreshNoticeBroadcast();
        }
        return a;
    }

    /**
     * 更新join群的请求
     *
     * @return 更新条数
     */
    public long updateJoinGroupRequestNotice(String with, String src,
                                             Notice notice) {

        // Only the content changes. The row is matched on with, src, displayed and wait_handle
        // status, not on type. A broadcast follows only when at least one row changed.
        ContentValues values = new ContentValues();
        values.put("content", notice.getContent());
        long a = update("im_notice", values,
                "with=? and dispStatus=\"display\" and src = ? and status=?",
                new String[] { notice.getWith(), src,
                        "wait_handle" });
        if (a > 0) {// 更新了消息
            AppContext.sendRefreshNoticeBroadcast();
        }
        return a;
    }

    /**
     * Posts or refreshes the "N new messages" notification for a group. It returns without posting
     * when the group or sender is null, when the group's push status is true, or when the
     * session's unread count is 0.
     */
    public void dispatchIMGroupMessageNotify(final Group g,
                                             final User source,final boolean isDnd,
                                             final boolean silent) {
        if (g == null || source == null) {
            AppLogger.w("NoticeManager","dispatchIMGroupMessageNotify null user");
            return;
        }
        // A true push status on the group means notifications for it are turned off, so nothing is
        // posted.
        if (g.getPushStatus()) {
            AppLogger.w("NoticeManager","group set push status is true");
            return;
        }
        // The count comes from SessionManager for the group name and appears in the content text,
        // for example "3 new messages" via the x_new_message format.
        final int unreadMessageCount = SessionManager.getInstance().getUnread(
                g.getName());
        if (unreadMessageCount == 0) {
            return;
        }

        AppLogger.i("NoticeManager","unread message,in notice," + g.getName()
                + ",unread msg count:" + unreadMessageCount);
        // 处理跳转到详细消息列表中
        final Intent i = new Intent(context, GroupChatActivity.class);
        i.putExtra("message.prop.chattype",
                "group");
        i.putExtra("aim_group", g.getName());
        i.putExtra("start_mode_key", AKeyManager.isSecurity());
        i.putExtra("notice_content_intent_flag", true);

        Context context = AppContext.get();

        //视情况获取正确的名字
        GroupUser member = g.getMemberByName(source.getName());
        // The sender's name inside this group, when set, wins over the user's general display
        // name.
        String sourceName = (member != null)?member.getDisplayName():source
                .getDisplayName();
        final String ticker = sourceName
                + context.getResources().getString(
                R.string.get_a_new_message);
        final String title = g.getNickName();

        // This uses the local context from AppContext.get(); the bitmap call below passes
        // this.context. Both refer to the application context obtained through AppContext.
        final String contentText = context.getString(R.string.x_new_message,unreadMessageCount);
        int defResId = R.drawable.ic_default_group;
        AvatarImageManager.getInstance().getAvatarBitmap(this.context,
                AvatarImageManager.getInstance().getGroupAvatarUri(g),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Uses the message_notice_tag/2 slot that single, channel and bot chats
                        // also use, so the latest chat notification replaces the previous one.
                        // Sound and vibration are allowed only when ContinuousImGuard does not
                        // report this group as continuous.
                        showNotification("message_notice_tag", 2, bitmap, title,
                                contentText, ticker, i, false, true, isDnd,
                                !ContinuousImGuard.isContinuousIm(g.getName()), silent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Posts an @-mention, quote or blackboard notification. It skips the unread-count check of the
     * plain group dispatcher, but a true push status on the group still suppresses it.
     */
    public void dispatchIMGroupAtMessageNotify(final Group g, final User source,
                                               final boolean isDnd, final ChatMessage message) {
        if (g == null || source == null) {
            AppLogger.w("NoticeManager","dispatchIMGroupMessageNotify null user");
            return;
        }
        if (g.getPushStatus()) {
            return;
        }
        AppLogger.i("NoticeManager","unread message,in notice," + g.getName());
        // 处理跳转到详细消息列表中
        final Intent i = new Intent(context, GroupChatActivity.class);
        i.putExtra("message.prop.chattype",
                "group");
        i.putExtra("aim_group", g.getName());
        i.putExtra("at_msg",message);
        i.putExtra("start_mode_key", AKeyManager.isSecurity());
        i.putExtra("notice_content_intent_flag", true);

        Context context = AppContext.get();

        // The ticker is "<name><suffix>". The name is the remark nickname when set, else the
        // display name. The suffix is the quote text when the message has reply info, the
        // blackboard text when its attention value is "attention", and "@" plus the at-you text
        // otherwise.
        final StringBuilder builder = new StringBuilder();
        if (!StringUtils2.empty(source.getRemarkNickName())) {
            builder.append(source.getRemarkNickName());
        } else {
            builder.append(source.getDisplayName());
        }
        // 用户名:(@|引用)
        if(!TextUtils.isEmpty(message.getReplyInfo())){
            builder.append(context.getString(R.string.x_at_ref_you));
        }else if("attention".equals(message.getmAttention())){
            builder.append(this.context.getString(R.string.update_blackboard));
        }else {
            builder.append("@");
            builder.append(context.getString(R.string.x_at_you));
        }
        // The ticker is taken here; later appends to the same builder only change contentText.
        final String ticker = builder.toString();

        final String title = g.getNickName();

        // The fallback image depends on the sender's gender: null and "Male" give the male
        // default, and any other value the female one. The group's avatar URI is still what gets
        // loaded.
        int resId = R.drawable.ic_default_male;
        if (source.getGender() == null) {
        } else if ("Male".equals(source.getGender())) {
            resId = R.drawable.ic_default_male;
        } else {
            resId = R.drawable.ic_default_female;
        }
        // contentText extends the ticker. Burn-after-read messages add the burn text,
        // raw-encrypted messages add the encrypted text, and only "plain" messages show their real
        // content after " : ". Any other security level shows the ticker alone.
        String contentText;
        //前缀加上阅后即焚
        if("burn_after_read".equals(message.getDestroy())){
            String burnStr = this.context.getString(R.string.this_is_should_burn_msg);
            builder.append(" : ").append(burnStr);
            contentText = builder.toString();
        }else if(IMMessage.isRawEncryption(message)){
            //如果是IMA_ENCRYPTED_RAW加密则通知提醒直接显示“这是一条加密消息”
            String encryptStr = this.context.getString(R.string.this_is_should_encrypt_msg);
            builder.append(" : ").append(encryptStr);
            contentText = builder.toString();
        }else{
            String content = message.getContent();
            if ("plain"
                    .equals(message.getSecurity())) {
                builder.append(" : ").append(content);
                contentText = builder.toString();
            } else {
                // Non-plain, non-special messages show only the ticker text, so no message content
                // enters the notification.
                contentText = builder+"";
            }
        }

        AvatarImageManager.getInstance().getAvatarBitmap(this.context,
                AvatarImageManager.getInstance().getGroupAvatarUri(g),resId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        showNotification("message_notice_tag", 2, bitmap, title,
                                contentText, ticker, i, false, true, isDnd,
                                !ContinuousImGuard.isContinuousIm(g.getName()), false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                });
    }

    /**
     * Posts the notification for a single chat (isUnstable false) or a temporary session
     * (isUnstable true). Every check runs inside onNext, after the avatar has loaded.
     */
    public void dispatchIMMessageNotify(final User source,final boolean isDnd,
                                        final boolean isUnstable,
                                        final boolean alertAllowed) {
        if (source == null) {
            AppLogger.w("NoticeManager","dispatchIMMessageNotify null user");
            return;
        }

        int defResId = R.drawable.ic_default_male;
        if (source.getGender() == null) {
        } else if ("Male".equals(source.getGender())) {
            defResId = R.drawable.ic_default_male;
        } else {
            defResId = R.drawable.ic_default_female;
        }

        AvatarImageManager.getInstance().getAvatarBitmap(context,source.getHeadImgThumb(),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // The push-status check applies only to normal chats; temporary-session
                        // notifications ignore it.
                        if (!isUnstable) {
                            if(source.getPushStatus()){
                                return;
                            }
                        }
                        int unreadMessageCount;
                        // A normal chat counts its own session's unread messages. A temporary
                        // session counts every unread temporary message, whoever sent it.
                        if(!isUnstable){
                            unreadMessageCount = SessionManager.getInstance().getUnread(
                                    source.getJID());
                        }else{
                            unreadMessageCount = UnStableManager.getIntance().getUnStableMsgCountByWithAndReadStatus("unread");
                        }
                        AppLogger.i("NoticeManager","dispatchIMMessageNotify count :" + unreadMessageCount);
                        // With nothing unread, any notification still shown for this chat or for
                        // temporary sessions is cancelled instead of posting a "0 new messages"
                        // one.
                        if (unreadMessageCount == 0) {
                            if (!isUnstable) {
                                NoticeManager.this.clearIMMessageNotify(source.getName());
                            }else{
                                NoticeManager.getInstance().clearUnstableMessageNotify();
                            }
                            return;
                        }
                        // 处理跳转到详细消息列表中
                        final Intent i;
                        final String ticker;
                        String contentText = null;
                        int noticeID = -1;
                        AppLogger.i("NoticeManager","unread message,in notice" + source.getJID()
                                + "unread msg count+" + unreadMessageCount);
                        Context context = AppContext.get();

                        if (!isUnstable) {
                            i = new Intent(NoticeManager.this.context, ChatActivity.class);
                            i.putExtra("aim_user", source.getJID());
                            i.putExtra("message.prop.chattype",
                                    "single");
                            i.putExtra("start_mode_key",
                                    AKeyManager.isSecurity());

                            ticker = source.getDisplayName()
                                    + context.getResources().getString(
                                    R.string.get_a_new_message);
                            noticeID = 2;
                            contentText = context.getString(R.string.x_new_message,unreadMessageCount);
                        } else {
                            // A temporary-session notification is built only while UnStableManager
                            // reports an active temporary chat id; otherwise the method returns
                            // silently. It uses id 3 under message_notice_tag, separate from
                            // normal chats' id 2.
                            if (UnStableManager.getIntance().getmActiveUnstableChatID() != null) {
                                i = new Intent(NoticeManager.this.context, NewUnStableChatActivity.class);
                                // 设置该消息为临时成员消息的标志
                                i.putExtra("message.prop.chattype",
                                        "unstable");
                                // 设置消息对应的临时会话关键字
                                i.putExtra("unstable.key",
                                        UnStableManager.getIntance().getUnstableChatOwner(
                                                UserManager.getInstance().getUserMe().getJID(), source.getJID()));
                                // 设置消息对应的send_to
                                i.putExtra("aim_user", source.getJID());
                                ticker = source.getDisplayName()
                                        + context
                                        .getResources()
                                        .getString(
                                                R.string.get_a_new_unstablemessage);
                                noticeID = 3;
                                contentText = context.getString(R.string.x_new_unstablemessage,unreadMessageCount);

                                AppLogger.i("NoticeManager","dispatchIMMessageNotify owner :"+UnStableManager.getIntance().getUnstableChatOwner(
                                        UserManager.getInstance().getUserMe().getJID(), source.getJID())+" with:"+source.getJID()+" notice id :"+noticeID);
                            } else {// 没有活动的临时会话时不弹出通知
                                return;
                            }
                        }
                        // isDnd and alertAllowed pass through unchanged; auto-cancel is off, and
                        // the notification can be cleared.
                        i.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", noticeID, bitmap,
                                source.getDisplayName(), contentText, ticker, i,
                                false, true, isDnd, alertAllowed, false);
                    }

                });
    }

    /**
     * Posts the channel's notification in the shared message_notice_tag/2 slot, opening
     * ChatActivity with chat type "channel" and the channel name as aim_user.
     */
    public void dispatchChannelMessageNotify(final ChannelInfo channel,
                                             final boolean alertAllowed) {
        if (channel == null) {
            AppLogger.w("NoticeManager","illegal channel null user");
            return;
        }

        int defResId = R.drawable.ic_default_channel;

        AvatarImageManager.getInstance().getAvatarBitmap(context,channel.avatarKey,defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        String jid = AkeyChatUtils.getChannelJid(channel.name);
                        int unreadMessageCount = SessionManager.getInstance().getUnread(
                                jid);

                        // A count of 0 is raised to 1, so the content always reads at least "1 new
                        // message" even when the session reports none unread.
                        if (unreadMessageCount == 0) {
                            unreadMessageCount = 1;
                        }
                        AppLogger.i("NoticeManager","unread message,in notice" + channel.channelId
                                + "unread msg count+" + unreadMessageCount);
                        // 处理跳转到详细消息列表中
                        Context context = AppContext.get();
                        final Intent i;
                        final String ticker;
                        String contentText = null;
                        String title = null;
                        int noticeID = -1;

                        i = new Intent(NoticeManager.this.context, ChatActivity.class);
                        i.putExtra("aim_user", channel.name);
                        i.putExtra("message.prop.chattype",
                                "channel");
                        i.putExtra("start_mode_key", AKeyManager.isSecurity());

                        ticker = channel.nick
                                + context.getResources().getString(
                                R.string.get_a_new_message);
                        noticeID = 2;

                        title = channel.nick;

                        if (unreadMessageCount == 1) {
                            contentText = context.getString(R.string.x_new_message,unreadMessageCount);
                        } else {
                            contentText = context.getString(R.string.x_new_message,unreadMessageCount);
                        }

                        i.putExtra("notice_content_intent_flag", true);
                        // isDnd is always passed as true for channels, and only alertAllowed comes
                        // from the caller.
                        showNotification("message_notice_tag", noticeID, bitmap, title,
                                contentText, ticker, i, false, true, true, alertAllowed, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Same flow as the channel dispatcher, for a bot. It uses the bot's avatar key and jid, and
     * the chat type "bot".
     */
    public void dispatchBotMessageNotify(final BotInfo bot,
                                             final boolean alertAllowed) {
        if (bot == null) {
            AppLogger.w("NoticeManager","illegal bot null user");
            return;
        }

        int defResId = R.drawable.ic_default_channel;

        AvatarImageManager.getInstance().getAvatarBitmap(context,bot.avatarKey,defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        String jid = AkeyChatUtils.getBotJid(bot.name);
                        int unreadMessageCount = SessionManager.getInstance().getUnread(
                                jid);

                        // As with channels, a zero unread count is shown as 1.
                        if (unreadMessageCount == 0) {
                            unreadMessageCount = 1;
                        }
                        AppLogger.i("NoticeManager","unread message,in notice" + bot.botId
                                + "unread msg count+" + unreadMessageCount);
                        // 处理跳转到详细消息列表中
                        Context context = AppContext.get();
                        final Intent i;
                        final String ticker;
                        String contentText = null;
                        String title = null;
                        int noticeID = -1;

                        i = new Intent(NoticeManager.this.context, ChatActivity.class);
                        i.putExtra("aim_user", bot.name);
                        i.putExtra("message.prop.chattype",
                                "bot");
                        i.putExtra("start_mode_key", AKeyManager.isSecurity());

                        ticker = bot.nick
                                + context.getResources().getString(
                                R.string.get_a_new_message);
                        noticeID = 2;

                        title = bot.nick;

                        if (unreadMessageCount == 1) {
                            contentText = context.getString(R.string.x_new_message,unreadMessageCount);
                        } else {
                            contentText = context.getString(R.string.x_new_message,unreadMessageCount);
                        }

                        i.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", noticeID, bitmap, title,
                                contentText, ticker, i, false, true, true, alertAllowed, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Shows invite, kick or destroy events for a group found from the notice's with value. Any
     * other type, a group that cannot be found or a missing owner posts nothing.
     */
    public void dispatchIMGroupEventNotify(final Notice notice) {
        if (notice == null) {
            AppLogger.w("NoticeManager","dispatchGroupEventNotify null notice");
            return;
        }

        // The with value is reduced to a simple name and the group is found by it. The lookup
        // happens before the avatar request, while the null check waits until onNext.
        final Group group = GroupManager
                .getInstance()
                .getGroupBySimpleName(
                        GroupManager.getInstance().getSimpleNameByGroupname(
                                notice.getWith()));

        int defResId = R.drawable.ic_default_group;
        AvatarImageManager.getInstance().getAvatarBitmap(context,
                AvatarImageManager.getInstance().getGroupAvatarUri(group),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // The owner's display name goes into every text, so without a group or a
                        // locally known owner nothing is shown.
                        if (group == null) {
                            AppLogger.w("NoticeManager",
                                    "group is null cant dispatch im group event notfiy.");
                            return;
                        }
                        User u = UserManager.getInstance().getUserInfoByJid(
                                StringUtils2.getJidByName(group.getOwner()));
                        if (u == null) {
                            AppLogger.w("NoticeManager",
                                    "owner is null cant dispatch im group event notfiy.");
                            return;
                        }

                        Context context = AppContext.get();
                        final Intent i;
                        String title = null;
                        String contentText = null;
                        String ticker = null;

                        // Counts unread, displayed notices of the same type, including the one
                        // just saved. For example, two pending invites give 2 and a merged "there
                        // are 2 …" notification.
                        final int unreadGroupEventCount = getNoticeCountByTypeAndReadStatus(
                                notice.getType(), "unread","display");

                        AppLogger.i("NoticeManager","unread message,in notice," + group.getName()
                                + " ,unread unreadGroupEventCount:"
                                + unreadGroupEventCount);

                        // Invites: a count of 1 opens the group chat directly, more than one opens
                        // the notice list, and 0 cancels the group_notice_tag/1 slot.
                        if (notice.getType().equals("group_invited_notify")) {
                            ticker = u.getDisplayName()
                                    + context.getResources().getString(
                                    R.string.group_invite_you);
                            // 如果未读数量为1，则显示该群的邀请;否则合并群邀请通知
                            if (unreadGroupEventCount <= 1) {
                                if (unreadGroupEventCount == 1) {
                                    title = group.getNickName();
                                    contentText = u
                                            .getDisplayName()
                                            + context.getResources()
                                            .getString(
                                                    R.string.group_invite_you);
                                    i = new Intent(NoticeManager.this.context,
                                            GroupChatActivity.class);
                                    i.putExtra(
                                            "message.prop.chattype",
                                            "group");
                                    i.putExtra("aim_group",
                                            group.getName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("start_mode_key",
                                            AKeyManager.isSecurity());
                                    i.putExtra(
                                            "notice_content_intent_flag",
                                            true);
                                } else {
                                    // A count of 0 means no unread invitation is left, so
                                    // the group notice is cancelled and nothing is posted.
                                    NoticeManager.getInstance().notificationManager
                                            .cancel("group_notice_tag", 1);
                                    return;
                                }
                            } else {// 合并群邀请通知
                                title = context.getResources().getString(
                                        R.string.there_is)
                                        + unreadGroupEventCount
                                        + context
                                        .getResources()
                                        .getString(
                                                R.string.n_group_invite_you);
                                contentText = context.getResources().getString(
                                        R.string.enter_secret_friends_list_after_click);
                                i = new Intent(NoticeManager.this.context,
                                        NoticeClassifyListActivity.class);
                            }
                        } else if (notice.getType().equals(
                                "group_kicked_notify")) {
                            // Kick and destroy events always open the notice list. The count only
                            // chooses between the group's own title and the merged "there are N"
                            // title.
                            ticker = u.getDisplayName()
                                    + context.getResources().getString(
                                    R.string.group_kicked_you);
                            if (unreadGroupEventCount <= 1) {
                                title = group.getNickName();
                                contentText = u.getDisplayName()
                                        + context.getResources().getString(
                                        R.string.group_kicked_you);
                            } else {
                                title = context.getResources().getString(
                                        R.string.there_is)
                                        + unreadGroupEventCount
                                        + context.getResources()
                                        .getString(
                                                R.string.n_group_kicked_you);
                                contentText = context.getResources().getString(
                                        R.string.enter_secret_friends_list_after_click);
                            }
                            i = new Intent(NoticeManager.this.context,
                                    NoticeClassifyListActivity.class);
                        } else if (notice.getType().equals(
                                "group_destroyed_notify")) {
                            ticker = u.getDisplayName()
                                    + context
                                    .getResources()
                                    .getString(
                                            R.string.group_destroyed_you);
                            if (unreadGroupEventCount <= 1) {
                                title = group.getNickName();
                                contentText = u
                                        .getDisplayName()
                                        + context.getResources()
                                        .getString(
                                                R.string.group_destroyed_you);
                            } else {
                                title = context
                                        .getResources()
                                        .getString(
                                                R.string.there_is)
                                        + unreadGroupEventCount
                                        + context
                                        .getResources()
                                        .getString(
                                                R.string.n_group_destroyed_you);
                                contentText = context
                                        .getResources()
                                        .getString(
                                                R.string.enter_secret_friends_list_after_click);
                            }
                            i = new Intent(NoticeManager.this.context,
                                    NoticeClassifyListActivity.class);
                        } else {
                            return;
                        }

                        // setFlags replaces every flag set earlier, including the addFlags call in
                        // the single-invite branch, leaving just FLAG_ACTIVITY_CLEAR_TOP.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i, true, true, true, true, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Kick notification for newGroupKickedNotice. The operator is looked up by jid, and the
     * "somebody" text stands in for an unknown operator.
     */
    public void dispatchIMGroupKickMemberNotify(final Notice notice, Group mGroup, String ownerJid,String operatorJid) {

        final User u = UserManager.getInstance().getUserInfoByJid(operatorJid);
        int defResId = R.drawable.ic_default_group;
        AvatarImageManager.getInstance().getAvatarBitmap(context,
                AvatarImageManager.getInstance().getGroupAvatarUri(mGroup),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        final String title;
                        final String contentText;
                        final String ticker;

                        // The count uses the saved notice's type, so group_kicked_notify and
                        // group_kicked_rv_fr_notify are counted separately.
                        final int unreadGroupEventCount = getNoticeCountByTypeAndReadStatus(notice.getType(),
                                        "unread","display");
                        final String operatorName = (u != null) ? u.getDisplayName()
                                : context.getString(R.string.somebody);

                        ticker = operatorName
                                + context
                                .getString(
                                        R.string.group_kicked_you);
                        // A count of 0 or 1 uses ownerJid as the title; larger counts merge into
                        // "there are N …" text. In either case the notice list opens.
                        if (unreadGroupEventCount <= 1) {
                            title = ownerJid;
                            contentText = operatorName
                                    + context
                                    .getString(
                                            R.string.group_kicked_you);
                        } else if (unreadGroupEventCount > 1) {
                            title = context
                                    .getResources()
                                    .getString(
                                            R.string.there_is)
                                    + unreadGroupEventCount
                                    + context
                                    .getResources()
                                    .getString(
                                            R.string.n_group_kicked_you);
                            contentText = context
                                    .getResources()
                                    .getString(
                                            R.string.enter_secret_friends_list_after_click);
                        } else {
                            return;
                        }

                        final Intent i = new Intent(context,
                                NoticeClassifyListActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("notice_content_intent_flag", true);
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i, true, true, false, true,false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Invite-only variant for updateNotice. mGroup must not be null, because its owner is logged
     * before any check. Other notice types post nothing.
     */
    public void dispatchIMGroupEventNotify(final Notice notice, Group mGroup, final boolean
            alertAllowed) {
        if (notice == null) {
            AppLogger.w("NoticeManager","dispatchGroupEventNotify null notice");
            return;
        }
        AppLogger.i("NoticeManager","ower : "+mGroup.getOwner());
        int defResId = R.drawable.ic_default_group;
        AvatarImageManager.getInstance().getAvatarBitmap(context,
                AvatarImageManager.getInstance().getGroupAvatarUri(mGroup),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // The owner is looked up by name first and then in the cache of
                        // unsubscribed contacts. Without either, nothing is shown.
                        User u = UserManager.getInstance().getUserInfoByName(
                                mGroup.getOwner());
                        if (u == null) {
                            // 从未订阅的联系人缓存中查找
                            u = UserManager.getInstance().getUserIn_unsubscribe_contacters_cahe(
                                    StringUtils2.getJidByName(mGroup.getOwner()));
                        }
                        if (u == null) {
                            AppLogger.w("NoticeManager","I do not has this owner ever");
                            return;
                        }

                        final int unreadGroupEventCount = getNoticeCountByTypeAndReadStatus(notice.getType(),
                                        "unread","display");
                        String title = null;
                        String contentText = null;
                        String ticker = null;
                        final Intent i;
                        // One unread invite opens the group chat; more than one gives a merged
                        // notification that opens the notice list.
                        if (notice.getType().equals("group_invited_notify")) {
                            ticker = u.getDisplayName()
                                    + context.getResources().getString(
                                    R.string.group_invite_you);
                            // 如果未读数量为1，则显示该群的邀请;否则合并群邀请通知
                            if (unreadGroupEventCount <= 1) {
                                title = mGroup.getNickName();
                                contentText = u.getDisplayName()
                                        + context.getResources().getString(
                                        R.string.group_invite_you);
                                i = new Intent(context,
                                        GroupChatActivity.class);
                                i.putExtra(
                                        "message.prop.chattype",
                                        "group");
                                i.putExtra("aim_group",
                                        mGroup.getName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("start_mode_key",
                                        AKeyManager.isSecurity());
                                i.putExtra(
                                        "notice_content_intent_flag",
                                        true);
                            } else if (unreadGroupEventCount > 1) {// 合并群邀请通知
                                title = context.getResources().getString(
                                        R.string.there_is)
                                        + unreadGroupEventCount
                                        + context
                                        .getResources()
                                        .getString(
                                                R.string.n_group_invite_you);
                                contentText = context.getResources().getString(
                                        R.string.enter_secret_friends_list_after_click);
                                // The merged notification replaces the loaded avatar with the
                                // default group image, because it stands for several groups.
                                bitmap = BitmapFactory
                                        .decodeResource(
                                                context.getResources(),
                                                R.drawable.ic_default_group);
                                i = new Intent(context,
                                        NoticeClassifyListActivity.class);
                                i.putExtra(
                                        "notice_content_intent_flag",
                                        true);
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }

                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // isDnd is false here, and alertAllowed comes from the caller;
                        // updateNotice passes false, so refreshed invites post without sound or
                        // vibration.
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i, true, true, false,
                                alertAllowed, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Shows pending friend requests in the group_notice_tag/1 slot and always opens the notice
     * list.
     */
    public void dispatchRosterMessageNotify(User u) {
        if (u == null) {
            AppLogger.w("NoticeManager","dispatchRosterMessageNotify null user");
            return;
        }
        Context context = AppContext.get();
        // 进入到隐私好友通知列表中
        Intent i_ui = new Intent(this.context, NoticeClassifyListActivity.class);
        i_ui.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i_ui.putExtra("notice_content_intent_flag", true);

        int resId = R.drawable.ic_default_male;
        if (u.getGender() == null) {
        } else if ("Male".equals(u.getGender())) {
            resId = R.drawable.ic_default_male;
        } else {
            resId = R.drawable.ic_default_female;
        }
        final String title,contentText,ticker;
        // Counts every row whose status is add_request, of any type. One gives the requester's
        // name as title; more gives a merged title; 0 posts nothing.
        int unreadMessageCount = getNoticeCountByStatus(
                "add_request");// 计算待处理的好友请求数量

        ticker = u.getDisplayName()
                + context.getResources().getString(
                R.string.request_to_be_your_friend);
        if (unreadMessageCount == 1) {
            title = u.getDisplayName();
            contentText = context.getResources().getString(
                    R.string.request_to_be_your_friend);
        } else if (unreadMessageCount > 1) {
            title = context.getResources().getString(
                    R.string.there_is)
                    + unreadMessageCount
                    + context.getResources().getString(
                    R.string.x_hope_to_be_your_friend);
            contentText = context
                    .getResources()
                    .getString(
                            R.string.enter_secret_friends_list_after_click);
            // For merged requests the app logo becomes the fallback image, although the last
            // requester's avatar is still the one requested.
            resId= R.mipmap.app_logo;
        } else {
            return;
        }
        int defResId = resId;
        // The avatar is loaded on the io scheduler and posted on the main thread. The intent and
        // texts were fixed before loading, so they reflect the count at call time.
        AvatarImageManager.getInstance().getAvatarBitmap(this.context,u.getHeadImgThumb(),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        showNotification("group_notice_tag", 1, bitmap, title,
                                contentText, ticker, i_ui, true, true, false, true, false);
                    }
                });
    }

    /**
     * Shows an incoming or ongoing temporary-session call for a user found among contacts. A null
     * call info or an unknown user posts nothing.
     */
    public void dispatchUnStableInCallNotify(UnStableCallInfo mc) {
        if (mc == null) {
            AppLogger.w("NoticeManager","dispatchUnStableInCallNotify null mUnStableCallInfo");
            return;
        }
        User u = UserManager.getInstance().getUserIncontacters(mc.getJID());
        if (u == null) {
            AppLogger.w("NoticeManager","dispatchUnStableInCallNotify null user");
            return;
        }
        Context context = this.context;
        Intent i_ui = new Intent();
        i_ui.setClass(context, UnStableInCallScreen.class);
        i_ui.putExtra("unstablecallinfo_key", mc);// 添加通话信息到参数中
        i_ui.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i_ui.putExtra("notice_content_intent_flag", true);

        final String title;
        final String contentText;
        final String ticker;
        String plaintext_male = context.getResources().getString(
                R.string.he);
        int revealResID = R.drawable.ic_default_male;
        if (u.getGender() == null) {

        } else if ("Male".equals(u.getGender())) {
            revealResID = R.drawable.ic_default_male;
        } else {
            revealResID = R.drawable.ic_default_female;
        }

        // "callstate_recvinvite" shows the incoming text and "callstate_calling" the in-call text.
        // Any other state returns before anything is posted.
        if ("callstate_recvinvite".equals(mc.getState())) {
            ticker = context.getResources().getString(
                    R.string.there_is)
                    + u.getDisplayName()
                    + context.getResources().getString(
                    R.string.the)
                    + context
                    .getResources()
                    .getString(
                            R.string.unstablechatcall_state_unstablechatcalling1);
            contentText = context.getString(R.string.unstablechatcall_state_incoming);
        } else if ("callstate_calling".equals(mc.getState())) {
            ticker = context.getString(R.string.unstablechatcall_state_unstablechatcalling)
                    + u.getDisplayName()
                    + context.getString(R.string.the)
                    + context
                    .getString(
                            R.string.unstablechatcall_state_unstablechatcalling1);
            // The pronoun is the "her" text only for gender "Female", and the "he" text for every
            // other value, null included.
            String gender = plaintext_male;
            if (u.getGender() != null && u.getGender().equals("Female")) {
                gender = context.getString(R.string.her);
            }
            contentText = context.getString(R.string.calling) + gender
                    + context.getString(R.string.unstablechatcall_state_incoming1);
        } else {
            return;
        }

        // The title falls back to the user name when the display name is null.
        String tempAlias = u.getDisplayName();
        String portraitName = (tempAlias != null) ? tempAlias : u.getName();
        title = portraitName;
        int defResId = revealResID;
        AvatarImageManager.getInstance().getAvatarBitmap(context,u.getHeadImgThumb(),defResId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Posted under unstable_ucall_notice_tag/5 with FLAG_NO_CLEAR, no
                        // auto-cancel and no alert. It stays until
                        // clearUnstableAndUCallMessageNotify or clearAllMessageNotify cancels it.
                        showNotification("unstable_ucall_notice_tag",
                                5, bitmap, title, contentText, ticker, i_ui,
                                false, false, false, false,false);
                    }
                });

    }

    /**
     * A null user only logs a warning. Otherwise the user name is used as the key, just like a
     * group name.
     */
    public void clearIMMessageNotify(User source) {
        if (source == null) {
            AppLogger.w("NoticeManager","clearIMMessageNotify null user.");
            return;
        }
        clearIMMessageNotify(source.getName());
    }

    /**
     * Cancels the untagged notification whose id is the name's hashCode, then every @-message id
     * for that name. groupName must not be null, because hashCode is called on it first.
     */
    public void clearIMMessageNotify(String groupName) {
        int realId = groupName.hashCode();
        notificationManager.cancel(realId);
        clearAllGroupAtMessagesNotify(groupName);
    }

    /**
     * The id is the sum of the two hash codes with int wraparound. For example, hashes 10 and 5
     * give id 15; two large positive hashes can wrap to a negative id.
     */
    public void clearGroupAtMessageNotify(String groupName, String userName) {
        int realGroupId = groupName.hashCode();
        int realUserId = userName.hashCode();
        int realId = realGroupId + realUserId;
        notificationManager.cancel(realId);
    }

    /**
     * Rebuilds each member's @-message id the same way as clearGroupAtMessageNotify and cancels
     * it. If the group cannot be found by its simple name, nothing is cancelled.
     */
    public void clearAllGroupAtMessagesNotify(String groupName) {
        if (groupName == null) {
            AppLogger.w("NoticeManager","group name is null,do not clear at message notice:"
                    + groupName);
            return;
        }
        int readGroupId = groupName.hashCode();
        Group group = GroupManager.getInstance().getGroupBySimpleName(
                groupName.split("@")[0]);
        if (group != null) {
            // Runs once per member name in the group's list, so an id is cancelled only for
            // members the list holds now.
            for (String name : group.getMemberListName()) {
                int realUserId = name.hashCode();
                int realId = realUserId + readGroupId;
                notificationManager.cancel(realId);
            }
        } else {
            AppLogger.w("NoticeManager","group is null,do not clear at message notice:"
                    + groupName);
        }
    }

    /**
     * Removes every notification this app shows, call and friend-request ones included.
     */
    public void clearAllMessageNotify() {
        notificationManager.cancelAll();
    }

    /**
     * The group_notice_tag/1 slot also holds group events and join requests, so this clears those
     * too.
     */
    public void clearRosterMessageNotify() {
        notificationManager.cancel("group_notice_tag", 1);
    }

    public void clearMessageNotify() {
        notificationManager.cancel("message_notice_tag", 2);
    }

    public void clearUnstableMessageNotify() {
        notificationManager.cancel("message_notice_tag", 3);
    }

    /**
     * Cancels tag addfriend_notice_tag id 4; no method in this class posts with that pair.
     */
    public void clearFriendMessageNotify() {
        notificationManager.cancel("addfriend_notice_tag", 4);
    }

    /**
     * Cancels ids 5 and 6 under the temporary-call tag. The security-session notification uses id
     * 6 under its own tag and is cleared by clearSecuritySessionNotify instead.
     */
    public void clearUnstableAndUCallMessageNotify() {
        notificationManager.cancel("unstable_ucall_notice_tag", 5);
        notificationManager.cancel("unstable_ucall_notice_tag", 6);

    }

    /**
     * 显示通知；alertAllowed 为 true 且 silent 为 false 时才可能响铃振动，silent 时不显示 ticker
     */
    protected void showNotification(String msgTag, int msgId, Bitmap bitmap,
                                    String title, String contentText, String ticker, Intent i,
                                    boolean isAutoCancel, final boolean isClearable,
                                    final boolean isDnd,
                                    final boolean alertAllowed, boolean silent) {

        // The real target intent travels as an extra on an intent for JumpActivity, so every tap
        // passes through that activity first.
        Intent jumpIntent = new Intent(context, JumpActivity.class);
        jumpIntent.putExtra("anVtcF9pbnRlbnQ=", i);
        // A random request code gives each post its own PendingIntent. FLAG_UPDATE_CURRENT then
        // cannot overwrite the extras of a PendingIntent that another visible notification still
        // holds.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                UUID.randomUUID().hashCode(), jumpIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        // Sound and vibration need all five: the user's voice switch on, alertAllowed true and
        // silent false, the desktop client offline, and a tag other than the two call tags. Each
        // operand is evaluated because & is used.
        boolean canVoiceAndVibrate = AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch() &
                (alertAllowed && !silent) &
                !UserManager.getInstance().isMyDesktopOnLine() &
                !"vv_call_tag".equals(msgTag) &
                !"security_session_call_tag".equals(msgTag);
        long[] vibrate = {0,200,300,200};
        // On Android O and later, a channel's vibration and light settings are fixed once it is
        // created, so the alert setting is part of the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id joins msgId with the alert flag, for example "2true" or "2false", so alerting
            // and quiet versions of a slot use separate channels. Creating an existing channel
            // again leaves its settings as they were.
            String channelId = Integer.toString(msgId)+String.valueOf(canVoiceAndVibrate);
            String channelName = context.getString(R.string.user_notify);
            NotificationChannel mChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            if(canVoiceAndVibrate){
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(vibrate);
            }
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, channelId);
        }else{
            mBuilder = new NotificationCompat.Builder(context);
        }

        // O and later use the small notification icon with colorization; older versions use the
        // 48x48 logo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setSmallIcon(R.drawable.ic_notification_small);
            mBuilder.setColorized(true);
            mBuilder.setColor(context.getResources().getColor(R.color.notification_bg));
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_logo_48x48);// 图标
        }

        mBuilder.setContentTitle(title);// 设置标题
        mBuilder.setContentText(contentText);// 设置内容
        // A silent post leaves out the ticker, and canVoiceAndVibrate is already false for silent
        // posts.
        if (!silent) {
            mBuilder.setTicker(ticker);
        }
        mBuilder.setLargeIcon(bitmap);
        // On builds before O, sound and vibration come from these builder defaults; on O and later
        // the channel's settings apply.
        if (canVoiceAndVibrate) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
            mBuilder.setVibrate(vibrate);

        }

        mBuilder.setAutoCancel(isAutoCancel);
        mBuilder.setContentIntent(contentIntent);// 设置intent

        // FLAG_NO_CLEAR is added to the built Notification, so a swipe or "clear all" leaves it in
        // place.
        Notification n = mBuilder.build();

        // 不可清除的通知
        if (!isClearable) {
            n.flags |= Notification.FLAG_NO_CLEAR;
        }

        // Chat notifications go to BadgeManager. On one device maker, other tags are posted
        // directly and chat notifications are not posted again here.
        if("message_notice_tag".equals(msgTag)){
            BadgeManager.getSingleton().updateBadge(AppContext.get(),n);
        }else{
            if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                notificationManager.notify(msgTag, msgId, n);
            }
         }

        // On all other makers, every notification is posted with its tag and id and the screen is
        // woken. Chat notifications are therefore also handed to BadgeManager on those devices.
        if(!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            notificationManager.notify(msgTag, msgId, n);
            AkeyChatUtils.wakeScreen(context);
        }

    }

    /** 生成删除好友相关notice */
    public void generateDeleteFriendNotice(User mCurrentCallUser, String type) {
        // Records a friendship ending as an unread notice with an empty status. Only
        // delete_friend_notify and be_delete_friend_notify get content text; any other type is
        // saved without it.
        Notice acc_notice = new Notice();
        acc_notice.setReadStatus("unread");
        acc_notice.setStatus("");
        acc_notice.setWith(mCurrentCallUser.getJID());
        acc_notice.setType(type);
        acc_notice.setDispStatus("display");
        acc_notice.setTimestamp(TimeUtils.getRightTime());
        acc_notice.setTime(TimeUtils.getCurDateStr());
        if ("delete_friend_notify".equals(type)) {
            acc_notice.setContent(context
                    .getString(R.string.you_cancel_friend_relationship));
        } else if ("be_delete_friend_notify".equals(type)) {
            acc_notice.setContent(context
                    .getString(R.string.you_be_canceled_friend_relationship));
        }
        acc_notice.setTitle(mCurrentCallUser.getDisplayNickName());
        acc_notice.setAvatarUrl(mCurrentCallUser.getHeadImgThumb());
        long a = saveNotice(acc_notice);
        if (a != -1) {
            AppContext.sendRefreshNoticeBroadcast();
        }
    }

    /**
     * Returns the new row id, or -1 when no helper is set.
     */
    public long insert(String table, ContentValues values) {
        if (dbHelper != null) {
            return dbHelper.insert(table, values);
        }else{
            AppLogger.w("NoticeManager","db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Returns the number of rows changed, or -1 when no helper is set. updateById below returns 0
     * in that case, so callers see different values for the same condition.
     */
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        if (dbHelper != null) {
           return dbHelper.update(table, values, whereClause, whereArgs);
        }else{
            AppLogger.w("NoticeManager","db helper is null,update failed");
            return -1;
        }
    }

    /**
     * Returns 0 when no helper is set, the same value as a real empty result.
     */
    public int getCount(String sql, String[] args) {
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","get count failed for null db helper,sql:" + sql + ",args:" + args);
            return 0;
        }
        return dbHelper.getCount(sql, args);
    }

    /**
     * Returns null, not an empty list, when no helper is set. Callers such as getAllNotice replace
     * null with an empty list.
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","queryForList is failed for null db helper");
            return null;
        }
        return dbHelper.queryForList(rowMapper,sql,args);
    }

    public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForObject(rowMapper,sql,args);
    }

    /**
     * Returns the number of rows changed, or 0 when no helper is set.
     */
    public int updateById(String table, String id, ContentValues values){
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","update by id failed for null db helper,table:" + table + ",id:" + id +",values:"+values);
            return 0;
        }
        return dbHelper.updateById(table,id,values);
    }

    /**
     * Passes the argument list through to the helper; without one it only logs a warning.
     */
    public void deleteByConditions(String table, String whereClause, List<String> args) {
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","delete  by conditions failed for null db helper,table:" + table);
            return;
        }
        dbHelper.deleteByConditions(table,whereClause,args);
    }

    /**
     * Returns the number of deleted rows, or 0 when no helper is set.
     */
    public int deleteByCondition(String table,String whereClause,String[] whereArgs){
        if (dbHelper == null) {
            AppLogger.w("NoticeManager","delete by condition is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByCondition(table,whereClause,whereArgs);
    }

    /**
     * Runs on the calling thread. It hands the whole jid list, with the single-placeholder clause
     * "with=?", to deleteByConditions, which forwards both to DataBaseHelper.
     */
    public void batchDeleteNoticesWithoutWorker(List<String> jids) {
        if (dbHelper == null || jids == null) {
            AppLogger.w("NoticeManager","dbhelper is null or jids is null:" + jids);
        } else {
            AppLogger.i("NoticeManager","delete notices");
            getInstance().deleteByConditions("im_notice", "with=?", jids);
            AppLogger.i("NoticeManager","delete notices over");
        }
    }

    /**
     * Skips the notification while the user is looking at this group's chat. Otherwise it resolves
     * the group by simple name and the sender through the group's member list.
     */
    public void dispatchGroupMsg(final String from, final String groupJid,
                                 final boolean silent) {
        final String jid = AKApplication.getsCurrentChatUser();
        if (jid == null || !jid.equals(groupJid))// only dispatch when not in this
            // chat activity
        {
            AppLogger.d("NoticeManager","new message notice from " + from + " dispatch");
            Group group = GroupManager
                    .getInstance()
                    .getGroupBySimpleName(groupJid.split("@")[0]);
            User user = null;
            if (group != null && group.getMemberByJID(from) != null)
                user = group.getMemberByJID(from).getUser();
            // Messages sent by the current user's own account, for example from another device,
            // post nothing. A sender who is not a member stays null, and
            // dispatchIMGroupMessageNotify then returns early.
            if (user != null && AppConfigManager.getInstance().getUsername().equals(user.getName()))
                return;
            dispatchIMGroupMessageNotify(group, user, false, silent);
        } else {
            AppLogger.i("NoticeManager","new message notice from " + from
                    + " won't dispatch");
        }
    }

    /**
     * Like dispatchGroupMsg, but for mentions. It does not skip messages sent by the user's own
     * account.
     */
    public void dispatchGroupAtMsg(final String from, final String groupJid,
                                 final ChatMessage message) {
        final String jid = AKApplication.getsCurrentChatUser();
        if (jid == null || !jid.equals(groupJid))// only dispatch when not in this
            // chat activity
        {
            // A non-empty mention list must contain the current username in its string form. The
            // check is a substring test on that text. An empty or null list is treated as
            // mentioning everyone.
            if(message.getmBeAtJidsList()!=null && message.getmBeAtJidsList().size()>0){
                if(!message.getmBeAtJidsList().toString().contains(AppConfigManager.getInstance().getUsername())){
                    AppLogger.w("NoticeManager","not me need not dispatch at message notice");
                    return;
                }
            }
            Group group = GroupManager
                    .getInstance()
                    .getGroupBySimpleName(groupJid.split("@")[0]);
            User user = null;
            if (group != null && group.getMemberByJID(from) != null)
                user = group.getMemberByJID(from).getUser();
            dispatchIMGroupAtMessageNotify(group, user , false,message);
        } else {
            AppLogger.w("NoticeManager","new at-message notice from " + from
                    + " won't dispatch");
        }
    }

    /**
     * Returns visible notices still waiting on either side of a join request: wait_handle rows for
     * requests this user must handle and wait_reply rows for the user's own requests.
     */
    public List<Notice> getAllNoticesStatusIsWait() {
        String sql = "select * from im_notice where dispStatus!=? and (status=? or status=? )";
        String[] args = { "hide", "wait_handle",
                "wait_reply" };

        return queryForList((cursor, index) -> cursorToNotice(cursor), sql, args);
    }

    /**
     * Deletes every incoming join request for the group, whatever its src or status.
     */
    public void deleteHandlingGroupRequest(String with) {
        deleteByCondition("im_notice","with=? and type=?",new String[]{with,"group_request_notify_2"});
    }

    /**
     * True when any row, of any type, matches this src and with and still has status wait_handle.
     * Without a helper the query returns null, so the answer is false.
     */
    public boolean isSomebodyRequestJoinTheGroup(String with, String src) {
        StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ")
                .append("im_notice")
                .append(" WHERE ")
                .append("src")
                .append("=? AND ")
                .append("with")
                .append("=? AND ")
                .append("status")
                .append("=? ");
        Notice isNoticeEmpty = queryForObject((cursor, index) -> cursorToNotice(cursor),sql.toString(),
                new String[]{src, with, "wait_handle"});
        return isNoticeEmpty!=null;
    }



    /**
     * Only one call notification can exist: the previous one is cancelled before posting under
     * vv_call_tag/7. That tag is excluded from sound and vibration, and the notification cannot be
     * cleared by the user.
     */
    public void dispatchVVCallNotify(String desc) {
        clearVVCallNotify();
        Context context = AppContext.get();
        Intent i_ui = new Intent(this.context, CallActivity.class);
        i_ui.putExtra("notice_content_intent_flag", true);

        Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.app_logo);
        String title = context.getString(R.string.app_name);
        showNotification("vv_call_tag", 7, Bitmap.createScaledBitmap(bitmap, 80, 80, true), title, desc, null, i_ui, false, false, false, false,false);

    }

    /**
     * Opens the temporary chat with the caller. The key comes from UnStableManager for the current
     * user's jid and from, and the notification is posted under security_session_call_tag/6, which
     * cannot be cleared by the user.
     */
    public void dispatchSecuritySessionCallNotify(String from) {
        // Cancels the vv-call notification, not a previous security-session one. Posting with the
        // same tag and id below replaces an earlier security-session notification anyway.
        clearVVCallNotify();
        Context context = AppContext.get();
        String desc = context.getString(R.string.notice_security_session);
        Intent i_ui = new Intent(this.context, NewUnStableChatActivity.class);
        i_ui.putExtra("message.prop.chattype","unstable");
        i_ui.putExtra("unstable.key",
                        UnStableManager.getIntance().getUnstableChatOwner(
                                UserManager.getInstance().getUserMe().getJID(), from));
        i_ui.putExtra("aim_user", from);
        i_ui.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i_ui.putExtra("notice_content_intent_flag", true);
        Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.app_logo);
        String title = context.getString(R.string.app_name);
        showNotification("security_session_call_tag", 6, Bitmap.createScaledBitmap(bitmap, 80, 80, true), title, desc, null, i_ui, false, false, false, false,false);

    }

    public void clearVVCallNotify() {
        notificationManager.cancel("vv_call_tag", 7);
    }

    public void clearSecuritySessionNotify() {
        notificationManager.cancel("security_session_call_tag", 6);
    }

    /**
     * Reports whether the user allows this app to post notifications at all, as
     * NotificationManagerCompat sees it.
     */
    public boolean isAllowSendNotification(){
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isOpened = manager.areNotificationsEnabled();
        if(isOpened){
            return true;
        }
        return false;
    }

    @SuppressLint("CheckResult")
    public void refreshAddRequestAfterSubscribed(final String with) {
        // A zero-delay timer on the io scheduler moves the update off the calling thread. Once the
        // subscription is made, the received add_request rows for with become complete and read,
        // and a refresh broadcast follows.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(aLong -> {
                    ContentValues values = new ContentValues();
                    values.put("status","complete");
                    values.put("readStatus","read");
                    String whereClause = "with = ? AND status=?";
                    String[] args = {with,"add_request"};
                    update("im_notice",values,whereClause,args);
                    AppContext.sendRefreshNoticeBroadcast();
                });
    }

    /**
     * 清空所有未读
     */
    public int clearUnRead() {
        // Same update as setAllRead, but returns the number of rows changed, or -1 when no helper
        // is set.
        ContentValues values = new ContentValues();
        values.put("readStatus", "read");
        int resultCount = update("im_notice", values, "readStatus=? ", new String[]{"unread"});
        AppLogger.i("NoticeManager","update notice result:" + resultCount);
        return resultCount;
    }
}
