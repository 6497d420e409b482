/*
 * Keeps the user's group chats in an in-memory map keyed by simple name, the part of the room JID
 * before "@". It mirrors them into the local "groups" table and drives the server side through
 * custom IQ requests: create, destroy, quit, invite, kick, join requests, property edits, owner
 * transfer, list sync, votes and reviews. Most blocking requests follow one pattern: register a
 * StanzaCollector on the IQ's stanza id, send, wait up to Smack's default reply timeout, then cast
 * the reply to the expected IQ class. A ClassCastException there is treated as an error reply.
 * Each group has its own version code and the whole list has a "groups_list" version; a change is
 * applied locally when the server version is exactly one ahead, otherwise a full list sync runs.
 * Background DB work is queued on one ReOperationWorker, and initDbHelper must be called before
 * any DB method has an effect.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.ChatMessageFlags;
import ak.event.GroupEventInfo;
import ak.event.GroupRemovedEvent;
import ak.event.LabelValuePair;
import ak.event.GroupMemberNickChangedEvent;
import ak.event.NamedValuePair;
import ak.event.NoticeText;
import ak.event.QuadStringEvent;
import ak.event.ResultHintCancelInfo;
import ak.event.ResultHintInfo;
import ak.event.StickBotEvent;
import ak.event.TextMessage;
import ak.event.TimedNote;
import ak.event.ToastEvent;
import ak.handler.GroupSaveHandler;
import ak.handler.Job;
import ak.handler.ReJoinAllGroupHandler;
import ak.handler.ReOperationWorker;
import app.AppContext;
import app.R;
import app.Constants;
import app.im.module.AKStrException;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.GroupsResult;
import app.im.module.IQException;
import app.im.module.JoinGroupRequest;
import app.im.module.MemberInfoUpdateExtension;
import app.im.module.MessageCache;
import app.im.module.Notice;
import app.im.module.ReviewIndex;
import app.im.module.User;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.smack.AllInfoSyncIQ;
import app.smack.AttentionMessageManagementIq;
import app.smack.CreateGroupIQ;
import app.smack.DestroyGroupIQ;
import app.smack.ErrorTextUtils;
import app.smack.InviteMemberIQ;
import app.smack.JoinAllMucIQ;
import app.smack.JoinGroupRequestIQ;
import app.smack.KickMemberIQ;
import app.smack.MucReviewCloseIq;
import app.smack.MucReviewCreateIq;
import app.smack.MucReviewDeleteIq;
import app.smack.MucReviewIQ;
import app.smack.MucReviewInfoListIQ;
import app.smack.MucReviewInfoQueryIQ;
import app.smack.MucRoomKeysBundleQueryIQ;
import app.smack.MucRoomNicknameIQ;
import app.smack.MucRoomOwnerChangeIQ;
import app.smack.MucRoomReplyIQ;
import app.smack.MucRoomSubIQ;
import app.smack.MucVoteCloseIq;
import app.smack.MucVoteCreateIq;
import app.smack.MucVoteDeleteIq;
import app.smack.MucVoteIQ;
import app.smack.MucVoteInfoListIQ;
import app.smack.MucVoteInfoQueryIQ;
import app.smack.MucVoteOptionResultIQ;
import app.smack.MucroomBasicIQ;
import app.smack.PublicMucIQ;
import app.smack.QuitGroupIQ;
import app.smack.StanzaIdOrSenderFilter;
import app.smack.UpdateGroupInfoIQ;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.AllSyncResponse;
import com.asim.protobuf.Akeychat.AttachmentInfo;
import com.asim.protobuf.Akeychat.E2EKeysPrivateBundle;
import com.asim.protobuf.Akeychat.MucMemberInfo;
import com.asim.protobuf.Akeychat.MucMemberUpdateInfo;
import com.asim.protobuf.Akeychat.MucReviewCloseResponse;
import com.asim.protobuf.Akeychat.MucReviewCreateResponse;
import com.asim.protobuf.Akeychat.MucReviewDeleteResponse;
import com.asim.protobuf.Akeychat.MucReviewInfo;
import com.asim.protobuf.Akeychat.MucReviewInfoListResponse;
import com.asim.protobuf.Akeychat.MucReviewInfoQueryResponse;
import com.asim.protobuf.Akeychat.MucReviewItem;
import com.asim.protobuf.Akeychat.MucReviewResponse;
import com.asim.protobuf.Akeychat.MucRoomInfo;
import com.asim.protobuf.Akeychat.MucRoomSyncResponse;
import com.asim.protobuf.Akeychat.MucRoomUpdateInfo;
import com.asim.protobuf.Akeychat.MucRoomUpdatePresenceMessage;
import com.asim.protobuf.Akeychat.MucVoteCloseResponse;
import com.asim.protobuf.Akeychat.MucVoteCreateResponse;
import com.asim.protobuf.Akeychat.MucVoteDeleteResponse;
import com.asim.protobuf.Akeychat.MucVoteInfo;
import com.asim.protobuf.Akeychat.MucVoteInfoListResponse;
import com.asim.protobuf.Akeychat.MucVoteInfoQueryResponse;
import com.asim.protobuf.Akeychat.MucVoteOptionResultResponse;
import com.asim.protobuf.Akeychat.MucVoteResponse;
import com.asim.protobuf.Akeychat.MucroomBasicSearchInfo;
import com.asim.protobuf.Akeychat.MucroomE2EKeyBundleQueryResponse;
import com.asim.protobuf.Akeychat.StrangerInfo;
import com.asim.protobuf.Akeychat.UserPrivateWithBoolean;
import com.asim.protobuf.Akeychat.UserPrivateWithString;
import com.asim.protobuf.Akeychat.VisiblePersonnel;
import com.google.protobuf.InvalidProtocolBufferException;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GroupManager {

    private static final String TAG = "GroupManager";

    /**
     * Worker behind addGroupManagerWork. Attention-list changes, async saves, stick updates and
     * sort-letter refreshes are queued here as Job instances, so they run off the caller's thread.
     */
    private ReOperationWorker groupWork = null;//群管理操作的线程(异步)

    private ConcurrentMap<String, Group> groups = null;//群

    /**
     * Static, so every instance shares one helper. It is set by initDbHelper and cleared by
     * destroy(). The DB wrapper methods below log and return a failure value when it is null
     * instead of throwing.
     */
    private static DataBaseHelper dbHelper;

    /**
     * Groups found by server search, keyed by the hashCode of their simple name. It holds groups
     * the user may not belong to, and is used to build join-request notices after a request
     * succeeds.
     */
    private SparseArray<Group> tempGroups = null;

    /**
     * Replaces the whole search cache. A null value makes getOneGroupFromTempGroup and
     * isGroupInTempCache return null and false until getmTempGroups creates a new one.
     */
    public void setmTempGroups(SparseArray<Group> temp) {
        tempGroups = temp;
    }

    /**
     * Creates the cache lazily with capacity 16, so callers of this getter never receive null.
     */
    public SparseArray<Group> getmTempGroups() {
        if (tempGroups == null) {
            tempGroups = new SparseArray<>(16);
        }
        return tempGroups;
    }

    /**
     * Registers on the default EventBus so the onEventAsync handlers receive events, then starts
     * the worker under a fixed thread name before the cache map is created.
     */
    public GroupManager() {
        groupWork = new ReOperationWorker();
        EventBus.getDefault().register(this);
        groupWork.initilize("GroupManager work");
        if (groups == null) {
            groups = new ConcurrentHashMap<String, Group>(128);
        }
    }

    /**
     * Holder idiom: the JVM builds the single GroupManager when getInstance first touches this
     * class, and class initialisation runs only once even with concurrent callers.
     */
    static class InstanceHolder {
        static final GroupManager instance = new GroupManager();
    }

    public static GroupManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the live map, not a copy, so anything the caller puts or removes changes the cache
     * itself.
     */
    public ConcurrentMap<String, Group> getGroups() {
        return groups;
    }

    /**
     * 同步群列表
     * 注意：此方法是同步方法，会等待
     */
    public int startSyncGroupList() {
        // Asks SyncManager for the group-list delta since the stored "groups_list" version,
        // applies it, and returns 0. It returns -1 when there is no reply or the reply has no
        // response body. The version goes into the request array under key 5.
        SparseArray<Long> localVerCodes = new SparseArray<Long>();
        Long versionCode = null;

        versionCode = UserManager.getInstance().getSyncInfoVersionCode("groups_list");

        // A stored version of zero or below is sent as 0.
        if (versionCode <= 0l) {
            versionCode = 0l;
        }
        localVerCodes.put(5, versionCode);

        // The sync call blocks until SyncManager has a reply; a null IQ means the request failed.
        AllInfoSyncIQ iq = SyncManager.getSingleton().getSyncInfoResponse(localVerCodes);
        if (iq != null) {
            AllSyncResponse response = iq.getmAllSyncResponse();
            if (response != null) {
                // The result of applying the delta is not checked, so this method returns 0
                // whenever a response body arrived.
                syncGroupsListInfo(response.getMucRoomSyncResponse());
                return 0;
            } else {
                AppLogger.w(TAG, "response is null sync failed");
                return -1;
            }
        } else {
            AppLogger.w(TAG, "group sync is null sync failed");
            return -1;
        }
    }

    /**
     * Single entry point for queueing background work on the group worker.
     */
    public void addGroupManagerWork(Job job) {
        groupWork.addHandler(job);
    }

    /**
     * Loads every row of the groups table and puts each group into the cache, logging the load
     * time and the insert time separately. A null list, for example when dbHelper is not set,
     * loads nothing. Rows replace cached groups that have the same simple name.
     */
    public void initGroupLocal() {
        long startTime = System.currentTimeMillis();
        List<Group> glist=loadGroupsFromDb();
        if(glist==null){
            return;
        }
        long loadTime=System.currentTimeMillis();
        AppLogger.i(TAG,"load groups from db,consume time:"+(loadTime-startTime));
        for (Group group : glist) {
            addGroupToRam(group);
        }
        AppLogger.i(TAG,"add groups into ram,consume time:"+(System.currentTimeMillis()-loadTime));
    }

    /**
     * Runs on the worker: calls refreshPY on every member of every cached group. ConcurrentHashMap
     * iteration is weakly consistent, so groups added or removed while it runs may or may not be
     * visited.
     */
    public void refreshSortLettersAmongGroups() {
        addGroupManagerWork(() -> {
            ConcurrentMap<String, Group> mySimpleGroups = groups;
            String mapItem = null;
            Group tmpGroup = null;
            for (Iterator<String> itr = mySimpleGroups.keySet().iterator(); itr.hasNext(); ) {
                mapItem = itr.next();
                tmpGroup = mySimpleGroups.get(mapItem);
                // Members are read from the group's live member map, the same map that sync and
                // invite code change.
                Set<String> key = tmpGroup.getMemberMap().keySet();
                for (Iterator<String> it = key.iterator(); it.hasNext(); ) {
                    GroupUser s = tmpGroup.getMemberMap().get(it.next());
                    if (s != null) {
                        s.refreshPY();
                    }
                }
            }

        });
    }

    /**
     * Must be called before initGroupLocal or any other DB access. Because the field is static,
     * the helper is shared by all callers.
     */
    public void initDbHelper(DataBaseHelper dbh) {
        dbHelper = dbh;
    }

    /**
     * Reads every column of every row and maps each row with parseGroupFromCursor. The result is
     * null when dbHelper is missing.
     */
    private List<Group> loadGroupsFromDb() {
        String sql = "select * from groups ";
        List<Group> groupList = queryForList((cursor, rowNum) -> {
            return parseGroupFromCursor(cursor);
        }, sql, null);
        return groupList;
    }

    /**
     * Rebuilds one Group from a groups row. Most boolean columns hold "true" or "false" text
     * written by groupToContentValues and are read with Boolean.parseBoolean, so any other text,
     * including null, reads as false.
     */
    private Group parseGroupFromCursor(Cursor cursor) {
        Group group = null;
        group = new Group(cursor.getString(cursor.getColumnIndex("group_name")));
        String[] simplenames = group.getName().split("@");
        group.setSimpleName(simplenames[0]);
        group.setNickName(cursor.getString(cursor.getColumnIndex("group_nickname")));
        group.setOwner(cursor.getString(cursor.getColumnIndex("group_owner")));
        group.setSecurity(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_security"))));
        group.setNews(cursor.getString(cursor.getColumnIndex("group_news")));
        group.setAvatarUrl(cursor.getString(cursor.getColumnIndex("group_avatarurl")));
        group.setOnlyAudio(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_audio"))));
        group.setOnlyOwnerVoice(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_owner_voice"))));
        group.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        group.setAllowSearchByAkeyId(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("allow_search_by_akey_id"))));

        // Members and managers are stored as JSON arrays of username/nickname objects. Each entry
        // is resolved to a User, and entries whose user cannot be found are dropped, so the loaded
        // map can be smaller than the stored list.
        group.setMemberList(loadGroupMembers(cursor.getString(cursor.getColumnIndex("members_info")), group.getSimpleName()));
        group.setmGroupManagerMap(loadGroupMembers(cursor.getString(cursor.getColumnIndex("manager_info")), group.getSimpleName()));
        // The attention list is kept as a fastjson array; a column that fails to parse gives null.
        group.setmAttentionList(loadSpecialAttentionList(cursor.getString(cursor.getColumnIndex("attention_list"))));

        group.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        // ver_code is this group's own version. Server replies compare against it to choose
        // between a local update and a full sync.
        group.setmVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
        group.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        group.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_punish"))));
        group.setPubilcGroup(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("public_group"))));
        group.setForbiddenBlackBoard(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("black_board"))));
        // These three flags are written as Boolean values by groupToContentValues, while the other
        // flags are written as text, so both "1" and "true" are read as true here.
        String joinDirect=cursor.getString(cursor.getColumnIndex("join_direct"));
        group.setAllowJoinDirect("1".equals(joinDirect)||"true".equals(joinDirect));
        String memberHide=cursor.getString(cursor.getColumnIndex("mem_hide"));
        group.setMemberHide("1".equals(memberHide)||"true".equals(memberHide));
        String remoteDest=cursor.getString(cursor.getColumnIndex("allow_r_destroy"));
        group.setAllowRemoteDestroy("1".equals(remoteDest)||"true".equals(remoteDest));
        // The key bundle column holds a serialised E2EKeysPrivateBundle protobuf. A missing blob
        // only logs, and a corrupt one is printed and skipped, so the group still loads without a
        // key bundle.
        byte[] keyBundle=cursor.getBlob(cursor.getColumnIndex("keys"));
        try {
            if(keyBundle!=null){
                group.setmKeyBundle(E2EKeysPrivateBundle.parseFrom(keyBundle));
            }else{
                AppLogger.w(TAG,"group key bundle is null:"+group.getNickName());
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return group;
    }

    /**
     * simplename为群的本地简名称。
     * groupsname为群的远程(服务器)复合名称与本地简名称做区别
     */
    public void delGroupBySimplenameLocal(String gName) {
        // Deletes only the DB row matched on group_simplename. The cache is left alone, so callers
        // also remove the group from memory, as destroyOneGroup and quitGroup do.
        if (dbHelper == null) {
            AppLogger.d(TAG, "mDBHelper id null");
            return;
        }
        int result = deleteByField("groups", "group_simplename", gName);
        AppLogger.i(TAG, "delete group by simplelocal name:" + gName + ",result:" + result);
    }

    public void delGroupsInDB(ArrayList<String> mParam) {
        if (dbHelper == null) {
            AppLogger.d(TAG, "mDBHelper id null");
            return;
        }
        deleteByField("groups", "group_name", mParam);
    }

    /**
     * 异步地保存一个新群聊到数据库中
     *
     * @param group 群聊
     */
    private void saveGroupAsync(final Group group) {
        // GroupSaveHandler runs on the group worker, so the insert happens after this method has
        // returned.
        addGroupManagerWork(new GroupSaveHandler(group));
    }

    /**
     * Works for a full JID or a bare simple name, because splitting a string without "@" leaves it
     * unchanged. It checks the cache only, not the DB.
     */
    public boolean groupExists(String name) {
        String gName = name.split("@")[0];
        return groupExistsInGroupmanagerBySimplename(gName);
    }

    /**
     * Cache keys are simple names, so pass the part before "@". After destroy() the map is null
     * and the answer is false.
     */
    public boolean groupExistsInGroupmanagerBySimplename(String name) {
        if (groups == null) {
            return false;
        }
        return groups.containsKey(name);
    }

    /**
     * 通过群简名查找面群
     *
     * @param sname 群的简名
     * @return 群
     */
    public Group getGroupBySimpleName(String sname) {
        // The map is only null after destroy(). Otherwise a missing key gives null.
        if (groups == null) {
            AppLogger.e(TAG, "groups is null," + "this is not normal.");
            return null;
        }
        return groups.get(sname);
    }

    /**
     * 得所有群聊
     *
     * @return 返回所有群聊列表
     */
    public ArrayList<Group> getAllGroup() {
        // Copies the cached groups into a new list that callers may change freely. Null values are
        // skipped, and the order is the map's iteration order, which is unspecified.
        ArrayList<Group> gList = new ArrayList<Group>();
        if (groups == null) {
            AppLogger.d(TAG, "groups is null.");
            return gList;
        }

        for (String key : groups.keySet()) {
            Group group = groups.get(key);
            if (group != null) {
                gList.add(group);
            }
        }
        return gList;
    }

    // 解散群，成功后删除本地数据
    public boolean destroyOneGroup(String gname) {
        // Sends a DestroyGroupIQ for the simple name and blocks for the reply. It returns true
        // only in two cases: the server confirms and the group was cached, or the server says the
        // room no longer exists. Both cases clear notifications, the cache entry and the DB row,
        // and send the UI refresh broadcasts.
        boolean ret = false;
        DestroyGroupIQ iq = new DestroyGroupIQ(gname.split("@")[0]);
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        // The collector is created before sending, so a reply that comes back quickly is still
        // caught. Cancelling it unregisters it from the connection.
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        DestroyGroupIQ result = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when quit group .");
            stanzaCollector.cancel();
            return ret;
        }
        Stanza packet = null;
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            stanzaCollector.cancel();
            // A reply of another IQ class, such as an error IQ, makes this cast throw, and the
            // catch then reads the error text from the packet.
            result = (DestroyGroupIQ) packet;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when parse quit group  result");
            try {
                String extensionText = ErrorTextUtils.parseErrorText(((IQ) packet)
                        .getChildElementXML().toString());
                // "is not exists" means the room is already gone on the server, so local cleanup
                // runs as if the destroy had succeeded. No new list version is known on this path,
                // so a full list sync is run instead of storing one.
                if (extensionText != null && extensionText.contains("is not exists")) {
                    NoticeManager.getInstance().clearIMMessageNotify(gname);
                    deleteGroupInRamByGroupName(gname);
                    AppContext.sendRefreshGroupInfoBrocast(null);
                    AppContext.sendRefreshMsgBroadcast();
                    AppContext.sendRefreshGroupListBrocast();
                    String groupSimpleName = getSimpleNameByGroupname(gname);
                    delGroupBySimplenameLocal(groupSimpleName);
                    syncGroupsListInfo();
                    ret = true;
                    return ret;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return ret;
        }

        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send quit group  message");
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when send quit group ."
                    + result.getError().toString());
        } else if (result.isDestroyGroupSuccess()) {

            // The confirmed reply carries the new group-list version, which is stored after the
            // local cleanup so the stored version matches the server.
            if (groups != null) {
                long newGroupListVersionCode = result.getmListVersionCode();
                // When the group is not in the cache, the method returns false even after the
                // server has confirmed.
                if (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(gname))) {
                    try {
                        NoticeManager.getInstance().clearIMMessageNotify(gname);
                        deleteGroupInRamByGroupName(gname);
                        AppContext.sendRefreshGroupInfoBrocast(null);
                        AppContext.sendRefreshMsgBroadcast();
                        AppContext.sendRefreshGroupListBrocast();
                        String groupSimpleName = getSimpleNameByGroupname(gname);
                        delGroupBySimplenameLocal(groupSimpleName);
                        updateGroupsListSyncInfo(newGroupListVersionCode);
                        ret = true;
                        return ret;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return ret;
                    }
                } else {
                    return ret;
                }
            }
        }
        return ret;
    }

    // 所有关于删群的操作，统一化
    public void deleteGroups(ArrayList<String> dirtyGroupJIDList) {
        // Removes everything kept for each group: session messages, notification entries, notices
        // and the cache entry. All rows are then deleted in one call. Entries must be full JIDs
        // because rows are matched on group_name. A null or empty list does nothing.
        if (dirtyGroupJIDList == null || dirtyGroupJIDList.size() == 0) {
            AppLogger.i(TAG, "do not need delete groups data");
            return;
        }

        for (String jidName : dirtyGroupJIDList) {
            MessageManager.getInstance().deleteSessionMessage(jidName);
            NoticeManager.getInstance().clearIMMessageNotify(jidName);
            NoticeManager.getInstance().delNoticeByWith(jidName);
            deleteGroupInRamByGroupName(jidName);
        }
        delGroupsInDB(dirtyGroupJIDList);
    }

    // 退群,删除退群群成员的陌生人信息和删除该群
    public boolean quitGroup(String groupName) {
        // Local cleanup after leaving a group; no server request is sent from here. It returns
        // true in every case, including after destroy() when the cache is null and nothing is
        // removed.
        boolean ret = false;
        if (groups != null) {
            // Runs before the cache entry is removed, because deleteStrangersInGroupFromDB reads
            // this group's member list from the cache.
            deleteStrangersInGroupFromDB(groupName);
            NoticeManager.getInstance().clearAllGroupAtMessagesNotify(groupName);// 中心通知，删除该群的@记录。
            String groupSimpleName = getSimpleNameByGroupname(groupName);
            removeGroupFromRam(groupSimpleName);
            NoticeManager.getInstance().clearRosterMessageNotify();
            NoticeManager.getInstance().clearIMMessageNotify(groupName);
            delGroupBySimplenameLocal(groupSimpleName);
        }
        ret = true;
        return ret;
    }

    /**
     * Rejects a group that has no simple name or no member JID list. Otherwise the cache is
     * updated at once and the DB insert is queued on the worker.
     */
    public void addGroupIntoRamAndDB(Group group) {
        if (group.getSimpleName() == null || group.getJidsStrList() == null) {
            AppLogger.w(TAG, "group name is home or member list is null");
            return;
        }
        if (groups == null) {
            AppLogger.w(TAG, "groups is null");
            return;
        }

        // Cache first, so lookups succeed before the queued insert has run.
        addGroupToRam(group);
        saveGroupAsync(group);
    }

    /**
     * Replaces any cached group with the same simple name, so calling it again with newer data
     * overwrites the old object.
     */
    public void addGroupToRam(Group group) {
        if (group == null || groups == null) {
            AppLogger.w(TAG, "add group :" + group + " failed");
            return;
        }
        String tem = group.getSimpleName();
        groups.put(tem, group);
    }

    /**
     * Join the meeting without history.
     *
     * @param muc user's muc.
     * @throws Exception Exception
     */
    public void joinWithoutHistory(MultiUserChat muc) throws Exception {
        // The MultiUserChat is only null-checked. The join itself is left to a
        // ReJoinAllGroupHandler queued through MessageManager, so it happens asynchronously after
        // this returns.
        if (muc == null) {
            AppLogger.w(TAG, "muc is null");
            return;
        }

        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    /**
     * Same as joinWithoutHistory: seconds is not used beyond the signature.
     */
    public void joinWithHistory(MultiUserChat muc, int seconds) throws Exception {
        if (muc == null) {
            AppLogger.w(TAG, "muc is null");
            return;
        }
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    /**
     * Same as joinWithoutHistory: since is not used beyond the signature.
     */
    public void joinWithSince(MultiUserChat muc, Date since) throws Exception {
        if (muc == null) {
            AppLogger.w(TAG, "muc is null join failed");
            return;
        }

        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    /**
     * Returns null when the text is not a valid bare JID and stringprep fails; getMUC checks for
     * that null.
     */
    public EntityBareJid getEntityBareJid(String groupName) {
        EntityBareJid jid = null;
        try {
            jid = JidCreate.entityBareFrom(groupName);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return jid;
    }

    // 群聊邀请
    public int inviteMemberIntoExistGroup(String roomJID, ArrayList<String> guys) {
        // Invites the given JIDs into a cached group. It returns -1 if the group has no member map
        // or the invite request fails, and 0 otherwise. Only JIDs not already in the group are
        // sent to the server.
        XMPPTCPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        MultiUserChat muc = null;
        JSONArray names = new JSONArray();
        String groupSimpleName = roomJID.split("@")[0];
        Group g = getGroupBySimpleName(groupSimpleName);
        User user = null;
        User u = null;
        List<String> jids = new ArrayList<String>();
        ConcurrentMap<String, GroupUser> members = g.getMemberMap();
        if (members == null) {
            return -1;
        }
        // Collects current member JIDs so that only newcomers are sent. For members ["a@h"] and
        // guys ["a@h","b@h"], names becomes ["b"], sent without the domain.
        Set<String> key = members.keySet();
        for (Iterator<String> it = key.iterator(); it.hasNext(); ) {
            String s = it.next();
            // 为了方便获取jid
            user = members.get(s).getUser();
            jids.add(user.getJID());
        }
        for (int i_a = 0; i_a < guys.size(); i_a++) {
            String jid = guys.get(i_a);
            if (!jids.contains(jid)) {
                jids.add(jid);
                names.put(jid.split("@")[0]);
            }
        }
        // inviteMember blocks for the reply. null covers send failure, timeout, a reply of another
        // class, and an error reply.
        InviteMemberIQ res = inviteMember(g.getSimpleName(), names);
        if (res == null) {
            return -1;
        }
        // The MultiUserChat for the room is stored on the group after a successful invite.
        muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(
                getEntityBareJid(roomJID));
        g.setMuc(muc);

        //保存陌生人
        ArrayList<Object> gs = null;
        // Each invitee not yet in the map is added locally. Invitees missing from contacts are
        // fetched as strangers and saved together in one batch. The matching
        // group_request_notify_2 notice of every invitee is set to allow_join_group_2.
        for (int i_a = 0; i_a < guys.size(); i_a++) {
            String jid = guys.get(i_a);
            if (g.getMemberByJID(jid) == null) {
                u = UserManager.getInstance().getUserIncontacters(jid);
                if (u == null) {
                    u = UserManager.getInstance().getOneStrangerByJid(jid);
                    if (gs == null) {
                        gs = new ArrayList<>();
                    }
                    gs.add(u);
                }
                GroupUser memberUser = new GroupUser(u);
                memberUser.refreshPY();
                g.addOneMemberIntoMap(memberUser);
            }
            NoticeManager.getInstance().updateStatusByWithAndSrc(roomJID, jid.split("@")[0], "group_request_notify_2", "allow_join_group_2");
        }
        if (gs != null && gs.size() > 0) {
            UserManager.getInstance().batchSaveStranger(gs);
        }

        //检查版本号问题
        long version = res.getmGroupVersionCode();
        long versionlistcode = res.getmListVersionCode();

        // If the server's group version is more than one ahead, another change was missed, so the
        // whole list is synced. With local 5 and remote 7 that sync runs; with local 5 and remote
        // 6 only this invite happened, so the new version and member list are written directly.
        if (version - 1 > g.getmVersionCode()) {
            syncGroupsListInfo(versionlistcode);
        } else {
            g.setmVersionCode(version);
            updateGroupMembersInfoInDB(g);
            updateGroupsListSyncInfo(versionlistcode);
        }
        EventBus.getDefault().post(new TextMessage(g.getSimpleName()));
        return 0;
    }

    // 退群,防止多次请求用作UI处理
    public String quitFromExistGroup(String gname) {
        // Asks the server to remove the user from the group. It returns "quit_success", "not_in"
        // when the server says the room or membership is gone, or "quit_failed" otherwise. Only
        // the list version is stored here; local data is removed by handleExitGroupResult.
        QuitGroupIQ iq = new QuitGroupIQ(gname.split("@")[0]);
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        QuitGroupIQ result = null;
        IQ packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when quit group .");
            stanzaCollector.cancel();
            return "quit_failed";
        }
        try {
            packet= (IQ) stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            stanzaCollector.cancel();
            result = (QuitGroupIQ) packet;
        } catch (Exception e) {
            e.printStackTrace();
            // A ClassCastException means the reply was not a QuitGroupIQ. Its error text then
            // decides between "not_in" and "quit_failed".
            if (e instanceof ClassCastException) {
                String extensionText = null;
                try {
                    extensionText = ErrorTextUtils.parseErrorText(packet
                            .getChildElementXML().toString());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Both "is not exists" and "not in the room" mean the membership is already gone,
                // so the caller can clean up locally.
                if (extensionText != null && (extensionText.contains("is not exists") || extensionText.contains("not in the room"))) {
                    AppLogger.w(TAG, extensionText);
                    return "not_in";
                }
            }
            AppLogger.w(TAG, "encounter excp(fail) when parse quit group  result");
            return "quit_failed";
        }

        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send quit group  message");
            return "quit_failed";
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when send quit group ."
                    + result.getError().toString());
            return "quit_failed";
        } else if (result.isQuitGroupSuccess()) {
            // On success only the new list version is stored; the group stays cached until the
            // caller acts on the result.
            long newGroupListVersionCode = result.getmListVersionCode();
            updateGroupsListSyncInfo(newGroupListVersionCode);
            return "quit_success";
        }
        AppLogger.w(TAG, "quit failed for result is not success");
        return "quit_failed";
    }

    /**
     * Acts on the string from quitFromExistGroup. "quit_success" changes nothing here. "not_in"
     * hides messages, replaces notices with a quit notice, removes the group from cache and DB,
     * and posts GroupEventInfo with code 3 and a GroupRemovedEvent. Any other value, including
     * null, shows a toast.
     */
    public void handleExitGroupResult(Group group, String result) {
        if ("quit_success".equals(result)) {
        } else if ("not_in".equals(result)) {
            //删除有关聊天记录
            MessageManager.getInstance().hideAllMessagesByGroup(group.getName());
            //删除有关于通知记录
            NoticeManager.getInstance().delNoticeByWith(group.getName());
            //生成一条会话
            NoticeManager.getInstance().newGroupQuitNotice(group);
            //删除群缓存
            String jid=group.getName();
            getInstance().deleteGroupInRamByGroupName(jid);
            //删除群本地本地
            String gName=jid.split("@")[0];
            getInstance().delGroupBySimplenameLocal(gName);
            EventBus.getDefault().post(new GroupEventInfo(gName,3));
            EventBusUtils.sendEvent(new GroupRemovedEvent());
        } else {
            // The failure toast is sent as a broadcast carrying the localised quit-failed text.
            Intent intent = new Intent(Constants.SHOW_TOAST_ACTION);
            intent.putExtra("toast_content_string_key",
                    StringUtils2.getStrByResId(R.string.quit_group_failed));
            AppContext.get().sendBroadcast(intent);
        }
    }

    // 踢群成员
    public String kickMemberFromExistGroup(String groupName, JSONArray names) throws XMPPException {
        // Asks the server to kick the listed members and returns "kick_success" or "kick_failed".
        // Names may be full JIDs or bare names, since only the part before "@" is sent. On the
        // normal success path nothing local is changed here.
        String groupSimpleName = getSimpleNameByGroupname(groupName);
        JSONArray newnames = new JSONArray();
        // The whole loop sits inside one try, so a malformed entry stops the copy and later names
        // are not sent.
        try {
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                newnames.put(name.split("@")[0]);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        KickMemberIQ iq = new KickMemberIQ(groupSimpleName, newnames);
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        KickMemberIQ result = null;
        Stanza packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when kick group memebr.");
            return "kick_failed";
        }
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            result = (KickMemberIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when parse kick group mem result,"+packet.getError().getErrorGenerator());
            // "not in the room" means the members are already gone. For each one a removal tip is
            // generated in the chat, the member is dropped from the cached group, and their
            // messages are hidden. The members are then saved, the list is synced, and a
            // group-info refresh is broadcast before returning "kick_success".
            if(packet.getError().getErrorGenerator().contains("not in the room")){
                Group g=getGroupBySimpleName(groupSimpleName);
                String myName=AppConfigManager.getInstance().getUsername();
                for(int i=0;i<names.length();i++){
                    try {
                        String jid=names.getString(i);
                        String passiveRemoveTips= StringUtils2.generateGroupTipsContent(R.string.x_removed_group,groupName,jid,myName);
                        MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()),
                                groupName,"group", "recv_message", TimeUtils.getRightTime(),
                                passiveRemoveTips,false);
                        g.removeOneMemberFromMap(jid.split("@")[0]);
                        MessageManager.getInstance().hideAllMessagesByGroupAndMember(groupName,jid);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                updateGroupMembersInfoInDB(g);
                syncGroupsListInfo();
                AppContext.sendRefreshGroupInfoBrocast(groupName);
                return "kick_success";
            }
            return "kick_failed";
        }

        // nextResult returns null when the timeout passes without a reply, which is handled here
        // as a failure.
        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send kick group mem message");
            return "kick_failed";
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when send kick group member."
                    + result.getError().toString());
            return "kick_failed";
        } else if (result.isKickGroupMemberSuccess()) {
            return "kick_success";
        }
        return "kick_failed";
    }

    // 群聊邀请成员
    public InviteMemberIQ inviteMember(String roomJID, JSONArray names) {
        // Low-level invite. names holds bare usernames, and roomJID is passed straight into the
        // IQ; inviteMemberIntoExistGroup passes the simple name. It returns the server's
        // InviteMemberIQ with the new group and list versions, or null on send failure, timeout, a
        // reply of another class, or an error reply.
        InviteMemberIQ result = null;
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        InviteMemberIQ iq = new InviteMemberIQ(roomJID, names);
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when invite group memebr.");
            return null;
        }
        try {
            result = (InviteMemberIQ) stanzaCollector
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when parse invite group mem result");
            return null;
        }

        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send invite group mem message");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when send invite group member."
                    + result.getError().toString());
            return null;
        }
        return result;
    }

    public String initGroupNameByMember(List<String> jids) {
        // Builds a default group name: my display name, a separator, then contacts' nicknames
        // joined by the separator. A JID not found in contacts adds no nickname but still adds a
        // separator. An empty list gives just my display name.
        String name = "";
        int i = 0;
        if (jids.size() == 0) {
            name = UserManager.getInstance().getUserMe().getDisplayName();
        } else {
            String s = "";
            int k = jids.size();
            name = UserManager.getInstance().getUserMe().getDisplayName() + StringUtils2.getStrByResId(R.string.splitflag);
        	for (Iterator<String> it = jids.iterator(); it.hasNext(); i++) {
        		s = it.next();
            	User u = UserManager.getInstance().getUserIncontacters(s);
            	if (null != u) {
            		name += u.getNickName();
            	}
        		if (i + 1 < k) {
        			name = name + AppContext.get().getString(R.string.splitflag);
        		}
        	}
        	 
        }
        // Names over 15 characters become their first 12 characters plus "...", so the result is
        // at most 15 characters; a 20-character name is cut to 15.
        if (name.length() > 15) {
        	name = name.substring(0, 12) + "...";
        }
        return name;
    }
    
    /**
     * Same as initGroupNameByMember, but takes User objects directly, so no contact lookup
     * happens. Null entries add no name but still add a separator, and the same 15-character cut
     * applies.
     */
    public String initGroupNameByMemberObj(List<User> jids) {
        String name = "";
        int i = 0;
        if (jids.size() == 0) {
            name = UserManager.getInstance().getUserMe().getDisplayName();
        } else {
            User u = null;
            int k = jids.size();
            name = UserManager.getInstance().getUserMe().getDisplayName() + StringUtils2.getStrByResId(R.string.splitflag);
        	for (Iterator<User> it = jids.iterator(); it.hasNext(); i++) {
        		u = it.next();
        		if (null != u) {
        			name += u.getNickName();
        		}
        		if (i + 1 < k) {
        			name = name + AppContext.get().getString(R.string.splitflag);
        		}
        	}
           
        }
        if (name.length() > 15) {
        	name = name.substring(0, 12) + "...";
        }
        return name;
    }

    /**
     * Returns the part before "@", or the whole text when there is none; null gives null.
     */
    public String getSimpleNameByGroupname(String groupName) {
        if (groupName != null) {
            return groupName.split("@")[0];
        }
        return null;
    }

    /**
     * Looks up the group from either a full or a simple name, then checks membership by the part
     * of uname before "@". A group that is not cached gives false.
     */
    public boolean userIsInGroup(String gname, String uname) {
        User c = new User();
        c.setJID(uname);
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(gname));
        if (g == null) {
            AppLogger.i(TAG, "groupname \uff1a" + gname + "group is not exits");
            return false;
        }
        return g.isMemberInGroup(uname.split("@")[0]);
    }

    /**
     * Synchronous insert of the full row; exceptions are only printed. insert returns -1 and logs
     * when dbHelper is missing.
     */
    public void saveGroupIntoDB(Group group) {
        AppLogger.i(TAG, "save group, groupname: " + group.getName());

        ContentValues cv = groupToContentValues(group);

        try {
            long result = insert("groups", cv);
            AppLogger.i(TAG, "save group result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues saveGroupsBatch on the worker. The job reads groupList later, so the caller should
     * not change the list after handing it over.
     */
    protected void saveGroupsAsync(ArrayList<Group> groupList) {
        addGroupManagerWork(() -> {
            saveGroupsBatch(groupList);
        });
    }

    /**
     * Converts every group to a row and inserts all rows through one list insert. Exceptions are
     * printed, not rethrown, and a null list only logs.
     */
    protected void saveGroupsBatch(ArrayList<Group> groupList) {
        if (groupList == null) {
            AppLogger.w(TAG, "group list is null");
            return;
        }

        AppLogger.i(TAG, "save group count: " + groupList.size());

        ArrayList<ContentValues> cvList = new ArrayList<>();

        ContentValues cv = null;

        for (Group group : groupList) {
            cv = groupToContentValues(group);
            cvList.add(cv);
        }
        try {
            insert("groups", cvList);
            AppLogger.i(TAG, "batch save success");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full row for one group. Most flags are stored as "true"/"false" text, while join_direct,
     * allow_r_destroy and mem_hide are put as Boolean, which parseGroupFromCursor reads as "1".
     * The attention_list and keys columns are only set when present, so an update leaves the
     * stored values there when the group's are null.
     */
    private ContentValues groupToContentValues(Group group) {
        ContentValues cv = new ContentValues();
        cv.put("group_name", group.getName());
        cv.put("group_simplename", group.getSimpleName());
        cv.put("ver_code", group.getmVersionCode());
        cv.put("group_nickname", group.getNickName());
        cv.put("group_owner", group.getOwner());
        cv.put("group_news", group.getNews());
        cv.put("group_security", group.isSecurity() + "");
        cv.put("group_avatarurl", group.getAvatarUrl());
        cv.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
        cv.put("group_only_audio", group.isOnlyAudio() + "");

        cv.put("akey_id", group.getAkeyId());
        cv.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");

        cv.put("screen_punish", group.isScreenShotPunish() + "");

        // Members and managers are serialised from the Group's info lists into JSON arrays, which
        // loadGroupMembers reads back by username and nickname.
        cv.put("members_info", new com.alibaba.fastjson.JSONArray(
                group.getMemberInfoList()).toString());
        cv.put("public_group", group.isPubilcGroup() + "");
        cv.put("black_board", group.isForbiddenBlackBoard() + "");
        cv.put("manager_info", new com.alibaba.fastjson.JSONArray(
                group.getManagerInfoList()).toString());
        // No attention list means no column value, so an existing list in the row is kept on
        // update.
        if (group.getmAttentionList() != null) {
            cv.put("attention_list", group.getmAttentionList().toString());
        }
        cv.put("push_status", group.getPushStatus() + "");
        // These Boolean puts pair with the "1" checks in parseGroupFromCursor.
        cv.put("join_direct",group.isAllowJoinDirect());
        cv.put("allow_r_destroy",group.isAllowRemoteDestroy());
        E2EKeysPrivateBundle bundle=group.getmKeyBundle();
        if(bundle!=null){
            cv.put("keys",bundle.toByteArray());
        }
        cv.put("mem_hide",group.isMemberHide());
        return cv;
    }

    /**
     * Writes only the member, manager and version columns, matched on simple name. Callers use it
     * after a local membership change that moved the group version forward by one.
     */
    public void updateGroupMembersInfoInDB(Group group) {
        ContentValues cv = new ContentValues();
        cv.put("members_info", new com.alibaba.fastjson.JSONArray(
                group.getMemberInfoList()).toString());
        cv.put("manager_info", new com.alibaba.fastjson.JSONArray(
                group.getManagerInfoList()).toString());
        cv.put("ver_code", group.getmVersionCode());
        String selection = "group_simplename=?";
        update("groups", cv, selection, new String[]{group.getSimpleName()});
    }

    /**
     * Writes only the attention_list column, matched on simple name. When dbHelper is missing it
     * logs and skips.
     */
    public void updateGroupAttentionListInDB(Group group) {
        ContentValues cv = new ContentValues();
        cv.put("attention_list", new com.alibaba.fastjson.JSONArray(
                group.getmAttentionList()).toString());
        if (dbHelper != null) {
            String selection = "group_simplename=?";
            update("groups", cv, selection, new String[]{group.getSimpleName()});
        } else {
            AppLogger.w(TAG, "dbhelper is null,update attention list failed");
        }
    }

    /**
     * Batch form of updateWholeGroupInfoInDB: one full row per group, each matched on its own
     * simple name. cvList and whereList are filled in the same order so each row pairs with its
     * own condition.
     */
    protected void updateGroupsInDb(ArrayList<Group> groups) {
        ArrayList<ContentValues> cvList = new ArrayList<>();
        ArrayList<String[]> whereList = new ArrayList<>();
        for (Group group : groups) {
            ContentValues values = groupToContentValues(group);
            cvList.add(values);
            whereList.add(new String[]{group.getSimpleName()});
        }
        String whereClause = "group_simplename=?";
        update("groups", cvList, whereClause, whereList);
    }

    /**
     * Rewrites every column of the row matched by simple name. An SQL update inserts nothing, so a
     * group with no row stays missing from the DB.
     */
    public void updateWholeGroupInfoInDB(Group group) {
        if (dbHelper == null) {
            AppLogger.w(TAG, "updateGroup mDBHelper is null-update-whole-g-info");
            return;
        }

        ContentValues cv = groupToContentValues(group);

        String selection = "group_simplename=?";
        update("groups", cv, selection, new String[]{group.getSimpleName()});
    }

    /**
     * A missing dbHelper shows up as a NullPointerException, which is caught and reported as
     * false.
     */
    public boolean isGroupExitsInDbBySimpleName(String groupname) {
        try {
            return dbHelper.isExistsByField("groups", "group_simplename", groupname);
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLogger.d(TAG, "GroupExitsInDbBySimpleName mDBHelper id null");
            return false;
        }
    }

    /**
     * Parses a JSON array such as [{"username":"u1","nickname":"N"}] into a map keyed by username.
     * My own entry uses the current user object, and others are looked up through UserManager. A
     * parse error returns whatever entries were read before it, and null or empty input gives an
     * empty map.
     */
    public ConcurrentHashMap<String, GroupUser> loadGroupMembers(String members, String groupname) {
        ConcurrentHashMap<String, GroupUser> mems = new ConcurrentHashMap<>();
        if (members == null || members.length() == 0) {
            return mems;
        }
        try {
            com.alibaba.fastjson.JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(members);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object=jsonArray.getJSONObject(i);
                String userName = object.getString("username");
                String nick = object.getString("nickname");
                // Entries without a username cannot be keyed, so they are logged and skipped.
                if(StringUtils2.isEmptyString(userName)){
                    AppLogger.w(TAG,"user name is null,"+userName+",nick:"+nick+",in group:"+groupname);
                    continue;
                }
                User u = null;
                if (!AppConfigManager.getInstance().getUsername().equals(userName)) {
                    u = UserManager.getInstance().getUserInfoByName(userName, true, false);
                } else {
                    u = UserManager.getInstance().getUserMe();
                }
                // Users UserManager cannot resolve are left out here; the log says they will come
                // from the server later.
                if (u == null) {
                    AppLogger.w(TAG, "load null member:" + groupname + ",name:" + userName + ",this member will get from server");
                    continue;
                }
                GroupUser gus = new GroupUser(u);

                // loadNickname applies the in-group nickname stored alongside the member.
                gus.loadNickname(nick);
                mems.put(userName, gus);
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            AppLogger.w(TAG, "load group :" + groupname + "'s members error");
        }
        return mems;
    }

    /**
     * Parses the stored attention list; invalid JSON is printed and gives null. Callers such as
     * addGroupMemebrIntoSpecialAttentionList check for a null list.
     */
    public com.alibaba.fastjson.JSONArray loadSpecialAttentionList(String attens) {
        try {
           return com.alibaba.fastjson.JSONArray.parseArray(attens);
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears down in order: stops and drops the worker, closes the DB, empties and drops the cache,
     * then unregisters from EventBus. The singleton object itself stays, so later calls find these
     * fields null.
     */
    public void destroy() {
        if (groupWork != null) {
            AppLogger.d(TAG, "groupWork destroy");
            groupWork.destroy();
            groupWork = null;
        }
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
        if (groups != null) {
            groups.clear();
            groups = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Converts the full JID to its simple name and removes the group from the cache and from
     * MessageCache's temp-save map.
     */
    public void deleteGroupInRamByGroupName(String groupName) {
        deleteGroupInRamByGroupSimepleName(getSimpleNameByGroupname(groupName));
    }

    /**
     * 从内存中删除群
     *
     * @param gname 群简名
     */
    public void deleteGroupInRamByGroupSimepleName(String gname) {
        // Prints a fresh stack trace so the log shows which caller passed a null name or ran after
        // destroy().
        if (groups == null || gname == null) {
            new Exception("remove group excp").printStackTrace();
            AppLogger.w(TAG, "some var is null delete group form ram failed,simple name:" + gname);
            return;
        }

        removeGroupFromRam(gname);
    }

    /**
     * Scans the group's member names one by one, so uname must be a bare username as returned by
     * getMemberListName. gname may be full or simple, and an uncached group gives false.
     */
    public boolean isMemberInGroupByName(String uname, String gname) {
        if (uname == null || gname == null) {
            AppLogger.w(TAG, "some var is null,group name:" + gname + ",name:" + uname);
            return false;
        }

        Group g = groups.get(getSimpleNameByGroupname(gname));
        if (g == null) {
            AppLogger.w(TAG, "g is null judge failed");
            return false;
        }

        ArrayList<String> memNames = g.getMemberListName();

        for (int i = 0; i < memNames.size(); i++) {
            if (memNames.get(i).equals(uname)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the full names (getName) of all cached groups; entries that disappear during
     * iteration are logged and skipped.
     */
    public List<String> getGroupsNameList() {
        List<String> groupJIDList = new ArrayList<String>();
        if (this.groups == null) {
            return groupJIDList;
        }
        Group g = null;
        String key = null;
        ConcurrentMap<String, Group> mySimpleGroups = groups;
        for (Iterator<String> itr = mySimpleGroups.keySet().iterator(); itr
                .hasNext(); ) {
            key = itr.next();
            try {
                g = mySimpleGroups.get(key);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (g != null) {
                groupJIDList.add(g.getName());
            } else {
                AppLogger.w(TAG, "get one group error,index:" + key + ",mSimpleGroups:" + g);
            }
        }
        return groupJIDList;
    }

    /**
     * Accepts a full JID or a simple name and checks the cache only. A null argument, or a null
     * cache after destroy(), gives false.
     */
    public boolean isGroupExist(String groupName) {
        boolean ret = false;
        if (groups == null || groupName == null) {
            AppLogger.w(TAG, "groups or simple name is null," + groupName);
            return false;
        }
        if (groupName.contains("@")) {
            Group swap = this.groups.get(groupName.split("@")[0]);
            if (swap != null) {
                ret = true;
            }
        } else {
            Group swap = this.groups.get(groupName);
            if (swap != null) {
                ret = true;
            }
        }
        return ret;
    }

    public String createOneGroup(ArrayList<String> jids, String groupName) {
        String username = AppConfigManager.getInstance().getUsername();
        String mrName;
        try {
            // The timestamp makes each room name unique per creator and moment. If it still
            // matches a cached group, that room name is returned and nothing is created.
            mrName = username + "_" + TimeUtils.getCurDateLong();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.i(TAG, "create failed for room excp");
            return "group_create_fail";
        }

        String roomName = mrName + "@conference." + AppConfigManager.getInstance()
                .getServer().getXmppDomain();
        AppLogger.i(TAG, "roomName :" + roomName);

        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            AppLogger.w(TAG, "user me is null");
            return "group_create_fail";
        }

        Group group = new Group(roomName);
        group.setAvatarUrl("");
        group.setNews("");
        group.setOnlyAudio(false);
        group.setOnlyOwnerVoice(false);
        String bindId = me.getBindingID();
        // The group is marked secure only when my binding id is non-empty and not the text "null".
        if (bindId == null || "".equals(bindId) || "null".equals(bindId)) {
            group.setSecurity(false);
        } else {
            group.setSecurity(true);
        }
        if (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(roomName))) {
            return roomName;
        }
        group.setSimpleName(getSimpleNameByGroupname(roomName));
        group.setName(roomName);
        group.setNickName(initGroupNameByMember(jids));
        group.setPubilcGroup(false);

        ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<>();
        // The owner is looked up from the current user, then the locally stored record, then a
        // lookup by name; if all three fail the method returns null.
        User owner = UserManager.getInstance().getUserMe();
        if (owner == null) {
            owner = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
            if (owner == null) {
                owner = UserManager.getInstance().getUserByName(AppConfigManager.getInstance().getUsername(), false);
                if (owner == null) {
                    AppLogger.w(TAG, "can't get user-me so return null.");
                    return null;
                }
            }
        }
        group.setOwner(owner.getName());


        // The owner is added here unless their JID is already in jids, in which case the loop adds
        // them.
        if (!jids.contains(owner.getJID())) {
            GroupUser gUser = new GroupUser(owner);
            gUser.refreshPY();
            members.put(owner.getName(), gUser);
        }

        if (jids.size() > 0) {
            for (String j : jids) {
                User friend = null;
                // My own JID resolves to the current user; any other JID must be a contact, or it
                // is skipped.
                if (j.equals(UserManager.getInstance().getUserMe().getJID())) {
                    friend = UserManager.getInstance().getUserMe();
                } else {
                    friend = UserManager.getInstance().getUserIncontacters(j);
                    if (friend == null) {
                        AppLogger.w(TAG, "can't get user-me so some error happened null,jid:" + j);
                        continue;
                    }
                }

                // JIDs for which AkeyChatUtils.isAKeyAssistant is true are never added as members.
                if (AkeyChatUtils.isAKeyAssistant(j)) {
                    AppLogger.w(TAG, "shouldn't select ak-assistant");
                    continue;
                }

                AppLogger.i(TAG, "add one member into group,jid:" + j);
                GroupUser groupUser = new GroupUser(friend);
                groupUser.refreshPY();
                members.put(friend.getName(), groupUser);
            }
        }

        // An empty member map means nobody could be resolved, so nothing is sent to the server.
        if (members.size() < 1) {
            AppLogger.w(TAG, "group member list is err ,so create failed.");
            return "group_create_fail";
        }

        group.setMemberList(members);

        // The group is cached before the server call; createGroupOnServer removes it again on its
        // failure returns.
        addGroupToRam(group);

        return createGroupOnServer(group, groupName);
    }

    /**
     * Same flow as createOneGroup, but members arrive as User objects. They are added whether or
     * not they are contacts, without the assistant check, and null entries are skipped.
     */
    public String createOneGroupByUserObj(List<User> jids, String groupName) {
        String username = AppConfigManager.getInstance().getUsername();
        String mrName;
        try {
            mrName = username + "_" + TimeUtils.getCurDateLong();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.i(TAG, "create failed for room exception");
            return "group_create_fail";
        }
        String roomName = mrName + "@conference." + AppConfigManager.getInstance().getServer().getXmppDomain();
        AppLogger.i(TAG, "roomName :" + roomName);

        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            AppLogger.w(TAG, "user me is null");
            return "group_create_fail";
        }

        Group group = new Group(roomName);
        group.setAvatarUrl("");
        group.setNews("");
        group.setOnlyAudio(false);
        group.setOnlyOwnerVoice(false);
        String bindId = me.getBindingID();
        if (bindId == null || "".equals(bindId) || "null".equals(bindId)) {
            group.setSecurity(false);
        } else {
            group.setSecurity(true);
        }
        if (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(roomName))) {
            return roomName;
        }
        group.setSimpleName(getSimpleNameByGroupname(roomName));
        group.setName(roomName);
        group.setNickName(initGroupNameByMemberObj(jids));
        group.setPubilcGroup(false);

        ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<>();
        User owner = UserManager.getInstance().getUserMe();
        if (owner == null) {
            owner = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
            if (owner == null) {
                owner = UserManager.getInstance().getUserByName(AppConfigManager.getInstance().getUsername(), false);
                if (owner == null) {
                    AppLogger.w(TAG, "can't get userme so return null.");
                    return null;
                }
            }
        }
        group.setOwner(owner.getName());


        if (!jids.contains(owner)) {
            GroupUser gUser = new GroupUser(owner);
            gUser.refreshPY();
            members.put(owner.getName(), gUser);
        }

        if (jids.size() > 0) {
        	// Members are keyed by getName, so a user listed twice ends up as one entry.
        	for (User s : jids) {
                if (s == null) {
                	AppLogger.w(TAG, "can't get user so some error happened null.");
                    continue;
                }
                AppLogger.i(TAG, "add one stranger into group,jid:" + s.getJID());
                GroupUser groupUser = new GroupUser(s);
                groupUser.refreshPY();
                members.put(s.getName(), groupUser);
            }
        }

        if (members.size() < 1) {
            AppLogger.w(TAG, "group memebr list is err ,so create failed.");
            return "group_create_fail";
        }

        group.setMemberList(members);

        addGroupToRam(group);

        return createGroupOnServer(group, groupName);
    }

    /**
     * Sends a CreateGroupIQ carrying the group and the reason text, then queues the join and syncs
     * the list. It returns the room JID on success. On failure it drops the cached group and
     * returns "group_create_fail" or the server's error description.
     */
    private String createGroupOnServer(Group g, String reason) {
        String mrName = null;
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        mrName = g.getName();
        if (mrName == null) {
            AppLogger.w(TAG, "groupName is null");
            removeGroupFromRam(g.getSimpleName());
            return "group_create_fail";
        }
        Stanza packet = null;
        CreateGroupIQ iq = new CreateGroupIQ(g, reason);
        StanzaFilter filter = null;
        // The collector filter is built from both the stanza id and the room name.
        filter = new StanzaIdOrSenderFilter(iq.getStanzaId(), mrName);
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when creating group.");
            removeGroupFromRam(g.getSimpleName());
            return "group_create_fail";
        }
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when parse create group result");
            removeGroupFromRam(g.getSimpleName());
            return "group_create_fail";
        }
        if (packet == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send create group message");
            removeGroupFromRam(g.getSimpleName());
            return "group_create_fail";
        } else if (packet instanceof IQ) {
            IQ iqPacket = (IQ) packet;
            if (iqPacket.getType() == IQ.Type.error) {
                removeGroupFromRam(g.getSimpleName());
                String extensionText = null;
                try {
                    extensionText = ErrorTextUtils.parseErrorText(iqPacket
                            .getChildElementXML().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (extensionText != null) {
                    JSONObject jError = JSONObject.parseObject(extensionText);
                    return jError.getString("description");
                }
                return extensionText;
            }
        }
        // After the server accepts, a rejoin is queued and the list is synced, so the server's own
        // data for the new room reaches the cache through addNewMucRooms.
        MultiUserChat muc = getMUC(mrName);
        try {
            joinWithoutHistory(muc);
        } catch (Exception e1) {
            e1.printStackTrace();
            AppLogger.w(TAG, "create group failed for joinwith history failed.");
            removeGroupFromRam(g.getSimpleName());
            return "group_create_fail";
        }

        try {
            // A sync result other than 0 drops the cached group and returns "group_create_fail".
            // An exception thrown by the sync is only logged, and the room name is still returned.
            if (0 != getInstance().startSyncGroupList()) {
                AppLogger.w(TAG, "some guy invite me into a group but some error happened");
                removeGroupFromRam(g.getSimpleName());
                return "group_create_fail";
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp in join");
        }
        return mrName;
    }

    /**
     * Returns Smack's MultiUserChat for the room, or null when the name is not a valid bare JID.
     */
    public MultiUserChat getMUC(String gName) {
        XMPPTCPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        EntityBareJid jid = getEntityBareJid(gName);
        if (jid == null) {
            AppLogger.w(TAG, "jid is null");
            return null;
        }
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(con).getMultiUserChat(jid);
        return muc;
    }

    /**
     * Removes the cache entry and also the group's entry in MessageCache's temp-save map, which is
     * keyed by the full group name.
     */
    private void removeGroupFromRam(String simpleName) {
        if (simpleName == null || groups == null) {
            AppLogger.w(TAG, " some var is null remove failed:" + simpleName);
            return;
        }
        groups.remove(simpleName);
        // The map can be null, so it is checked before removal.
        Map<String, CharSequence> tempSaveMapList = MessageCache.getInstance().getTempSaveMapList();
        if (tempSaveMapList != null) {
            String groupName = StringUtils2.getGroupNameBySimpleName(simpleName);
            tempSaveMapList.remove(groupName);
        }
    }

    /**
     * Sends a MucroomBasicIQ query with the given text and returns the reply. Unlike most requests
     * here, every failure throws a RuntimeException. When the reply was an error, its error
     * generator text becomes the exception message, and queryStrangeGroupFromServer matches on
     * that message.
     */
    public MucroomBasicIQ getGroupsInfoFromServer(XMPPConnection con, String stranger) throws XMPPException {
        MucroomBasicIQ iq = new MucroomBasicIQ(stranger);
        StanzaCollector stanzaCollector = con.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        MucroomBasicIQ result = null;
        Stanza packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when send query group message");
            throw new RuntimeException("GroupExtension message send  failed.");
        }
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            result = (MucroomBasicIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // The thrown message is the server's error text, not a fixed string.
            AppLogger.w(TAG, "encounter excp(fail) when parse query group message result:"+packet.getError().getErrorGenerator());
            throw new RuntimeException(packet.getError().getErrorGenerator());
        }

        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send query group message");
            throw new RuntimeException("No response from server");
        }
        return result;
    }

    /**
     * Collects members of this group who belong to no other cached group and passes them to
     * deleteStrangersFromDB. Each check rebuilds the name set of all other groups, so the work
     * grows with this group's size times the total membership.
     */
    public void deleteStrangersInGroupFromDB(String gname) {
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(gname));
        if (g == null) {
            return;
        }

        ArrayList<String> uList = new ArrayList<String>();

        Iterator<String> itr = g.getMemberListName().iterator();
        String member = null;
        while (itr.hasNext()) {
            member = itr.next();
            if (!isOneMemberInOtherGroup(gname, member)) {
                uList.add(member);
            }
        }

        UserManager.getInstance().deleteStrangersFromDB(uList);
    }

    /**
     * Sends parallel arrays of property keys and new values, e.g. infos ["subject","news"] with
     * modifys ["Team","Hi"]. Returns "success" when the server accepts, "failed" for a non-zero
     * return code, the server's error description, or null on send failure, timeout or an
     * unreadable error. Local fields change only when the reply version is exactly one ahead.
     */
    public String updateGroupInfoToServer(Group group, String[] infos, String[] modifys) {
        int count = infos.length;
        UpdateGroupInfoIQ iq = new UpdateGroupInfoIQ(group.getSimpleName(), infos,
                modifys);
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        StanzaCollector stanzaCollector = con
                .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        UpdateGroupInfoIQ result = null;
        IQ packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when update group info .");
            return null;
        }
        try {
            packet = (IQ) stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            result = (UpdateGroupInfoIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when parse update group info result");
            XMPPError erro = null;
            if (packet != null) {
                erro = packet.getError();
            }
            // A ClassCastException means an error IQ arrived. Its error text is parsed as JSON for
            // "description", or returned raw if it is not JSON.
            if(e instanceof ClassCastException){
                if (erro != null) {
                    String err = null;
                    try {
                        err = ErrorTextUtils.parseErrorText(packet
                                .getChildElementXML().toString());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(err)) {
                        try {
                            JSONObject jError = JSONObject.parseObject(err);
                            if (jError != null) {
                                return jError.getString("description");
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return err;
                        }
                    }
                } else{
                    AppLogger.w(TAG,"unknown error happened-update-group");
                }
            }
            return null;
        }

        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send update group info  message");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when send update group info ."
                    + result.getError().toString());
            return null;
        }
        JSONArray sa = new JSONArray();
        for (int k = 0; k < infos.length; k++) {
            sa.put(infos[k]);
        }
        Akeychat.MucRoomSetPropertiesResponse resopnse = result.getmUpdateResult();
        // Return code 0 means the server applied the change.
        if (resopnse.getResult().getReturnCode() == 0/*ok*/) {

            long nextVer = resopnse.getVersioncode();
            long nextListVer = resopnse.getListversioncode();

            AppLogger.i(TAG, "update group info,local ver-code:" + group.getmVersionCode()
                    + ",remote-ver-code:" + nextVer);
            // Local 4 and remote 6 means an update was missed, so a full sync runs. Local 4 and
            // remote 5 applies the values below. Local 5 and remote 5 changes nothing but still
            // returns "success".
            if (group.getmVersionCode() < nextVer - 1) {//miss more!
                AppLogger.i(TAG, "sync all ret:" + syncGroupsListInfo(nextListVer));
                return "success";
            } else if (nextVer > group.getmVersionCode()) {
                group.setmVersionCode(nextVer);
                String key;
                for (int kc = 0; kc < count; kc++) {
                    key = infos[kc];
                    if ("subject".equals(key)) {
                        group.setNickName(modifys[kc]);
                    } else if ("news".equals(key)) {
                        group.setNews(modifys[kc]);
                    } else if ("security".equals(key)) {
                        group.setSecurity(Boolean.parseBoolean(modifys[kc]));
                    } else if ("avatarUrl".equals(key)) {
                        group.setAvatarUrl(modifys[kc]);
                    } else if ("only_owner_voice".equals(key)) {
                        group.setOnlyOwnerVoice(Boolean.parseBoolean(modifys[kc]));
                    } else if ("only_audio".equals(key)) {
                        group.setOnlyAudio(Boolean.parseBoolean(modifys[kc]));
                    } else if ("akeyid".equals(key)) {
                        group.setAkeyId(modifys[kc]);
                    } else if ("akeyidsearchswitch".equals(key)) {
                        group.setAllowSearchByAkeyId(Boolean
                                .parseBoolean(modifys[kc]));
                    } else if ("screenshot_punish".equals(key)) {
                        group.setScreenShotPunish(Boolean
                                .parseBoolean(modifys[kc]));
                    } else if ("public_group".equals(key)) {
                        group.setPubilcGroup(Boolean
                                .parseBoolean(modifys[kc]));
                    } else if ("black_board".equals(key)) {
                        // The server value means members may post, so the stored forbidden flag is
                        // its negation: "true" sets forbiddenBlackBoard to false.
                        group.setForbiddenBlackBoard(!Boolean.parseBoolean(modifys[kc]));
                    } else if ("group_manager".equals(key)) {
                        // For group_manager the value at this index is the username and the next
                        // value is "true" or "false". For example, modifys ["bob","true"] maps bob
                        // to his member entry in the manager map, while "false" removes him.
                        if (Boolean.parseBoolean(modifys[kc + 1])) {
                            group.getmGroupManagerMap().put(modifys[kc], group
                                    .getMemberByName(modifys[kc]));
                        } else {
                            group.getmGroupManagerMap().remove(modifys[kc]);
                        }
                    } else if ("join_direct".equals(key)) {
                        group.setAllowJoinDirect(Boolean.parseBoolean(modifys[kc]));
                    } else if ("remoteDestroyAllowed".equals(key)) {
                        group.setAllowRemoteDestroy(Boolean.parseBoolean(modifys[kc]));
                    }else if ("memberHide".equals(key)) {
                        group.setMemberHide(Boolean.parseBoolean(modifys[kc]));
                    }
                }
                // Only the columns for the changed keys, plus ver_code, are written. This happens
                // before the list version is stored.
                updateGroupBasicInfoToDB(group, sa);
                //当前是新版本。那么本地同步一下、
                updateGroupsListSyncInfo(nextListVer);
            }
            return "success";
        }
        AppLogger.i(TAG, "update group-failed-check " + infos[0] + " failed");
        return "failed";
    }

    //修改群资料
    public Observable<String> updateGroupInfoToServerWithRx(Group group, final String[] infos,
                                                   final String[] modifys) {
        // The blocking call runs only when subscribed, on the subscriber's scheduler, so subscribe
        // off the main thread. Its null (no answer, or an error without text) is emitted as
        // "failed", since a stream cannot carry null.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String result = updateGroupInfoToServer(group, infos, modifys);
                e.onNext(result == null ? "failed" : result);
                e.onComplete();
            }
        });
    }


    /**
     * Writes the DB columns for the listed property keys, matched on simple name. Returns
     * "success" only when exactly one row was updated, and "failed" for zero rows or a missing
     * dbHelper inside update. Returns "not_save" when no values were built, and null when
     * dbHelper, the group or the key list is missing.
     */
    public String updateGroupBasicInfoToDB(Group group, JSONArray modifys) {
        if (dbHelper == null) {
            AppLogger.d(TAG, "updateGroup mDBHelper id null");
            return null;
        }
        if (group == null || modifys == null) {
            AppLogger.w(TAG, "group is null, " + group + "or modifys is null," + modifys);
            return null;
        }

        ContentValues cv = buildGroupUpdateValues(group, modifys);

        if (cv.size() == 0) {
            AppLogger.w(TAG, "content values is 0,do not save");
            return "not_save";
        }

        String selection = "group_simplename=?";

        int result = update("groups", cv, selection, new String[]{group.getSimpleName()});

        // update returns -1 without a helper and 0 when no row matches; both count as "failed".
        if (result == 1) {
            return "success";

        } else {
            return "failed";
        }
    }

    /**
     * Maps each changed property key to its column, reading the value from the group, which the
     * caller has already updated in memory. Unknown keys are ignored, and a key that cannot be
     * read is printed and skipped.
     */
    private ContentValues buildGroupUpdateValues(Group group, JSONArray modifys) {
        ContentValues cv = new ContentValues();

        String key;

        for (int index = 0; index < modifys.length(); index++) {
            try {
                key = modifys.getString(index);
                if ("news".equals(key)) {
                    cv.put("group_news", group.getNews());

                } else if ("avatarUrl".equals(key)) {
                    cv.put("group_avatarurl", group.getAvatarUrl());

                } else if ("subject".equals(key)) {
                    cv.put("group_nickname", group.getNickName());
                } else if ("security".equals(key)) {
                    cv.put("group_security", group.isSecurity() + "");

                } else if ("only_owner_voice".equals(key)) {
                    cv.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");

                } else if ("only_audio".equals(key)) {
                    cv.put("group_only_audio", group.isOnlyAudio() + "");

                } else if ("akeyid".equals(key)) {
                    cv.put("akey_id", group.getAkeyId());

                } else if ("akeyidsearchswitch".equals(key)) {
                    cv.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");

                } else if ("owner".equals(key)) {
                    cv.put("group_owner", group.getOwner());

                } else if ("screenshot_punish".equals(key)) {
                    cv.put("screen_punish", group.isScreenShotPunish() + "");

                } else if ("push_status".equals(key)) {
                    cv.put("push_status", group.getPushStatus() + "");

                } else if ("public_group".equals(key)) {
                    cv.put("public_group", group.isPubilcGroup() + "");

                } else if ("black_board".equals(key)) {
                    cv.put("black_board", group.isForbiddenBlackBoard() + "");
                } else if ("group_manager".equals(key)) {
                    cv.put("manager_info", new com.alibaba.fastjson.JSONArray(
                            group.getManagerInfoList()).toString());
                }else if("join_direct".equals(key)){
                    cv.put("join_direct",group.isAllowJoinDirect());
                }else if("remoteDestroyAllowed".equals(key)){
                    cv.put("allow_r_destroy",group.isAllowRemoteDestroy());
                } else if("memberHide".equals(key)){
                    cv.put("mem_hide",group.isMemberHide());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The version is written for every update, so the stored row and the in-memory version
        // stay in step.
        cv.put("ver_code", group.getmVersionCode());
        return cv;
    }

    /**
     * Builds a set of every member name in all cached groups except the one whose getName equals
     * gname; the map holds each name as its own value. Returns null when no groups are cached.
     */
    public HashMap<String, String> getMultipleGroupsMembersNameList(String gname) {
        if (groups == null || groups.size() == 0) {
            return null;
        }

        HashMap<String, String> multipleGroupMembers = new HashMap<String, String>();

        List<String> groupsJIDList = getGroupsNameList();

        for (String groupName : groupsJIDList) {
            if (groupName.equals(gname)) {
                continue;
            }
            ArrayList<String> memberNameList = groups.get(groupName.split("@")[0]).getMemberListName();
            if (memberNameList == null || memberNameList.size() == 0) {
                continue;
            }
            for (String name : memberNameList) {
                if (!multipleGroupMembers.containsKey(name)) {
                    multipleGroupMembers.put(name, name);
                }
            }
        }
        return multipleGroupMembers;
    }

    /**
     * True when uname is a member of any cached group other than gname.
     */
    public boolean isOneMemberInOtherGroup(String gname, String uname) {
        HashMap<String, String> ugs = getMultipleGroupsMembersNameList(gname);
        if (ugs == null) {
            return false;
        }
        return ugs.containsKey(uname);
    }

    /**
     * Queries the server for groups matching akeyId. Values shorter than 4 characters are rejected
     * with null. The query yields a SparseArray on success, or a status string such as "empty" or
     * "error", which becomes null here.
     */
    public SparseArray<Group> searchGroupByAkeyId(String akeyId, boolean isStranger) {
        if (akeyId == null || akeyId.length() < 4) {
            AppLogger.w(TAG, "invalid akeyid search failed");
            return null;
        }

        // isStranger现在不起作用。

        Object result = queryStrangeGroupFromServer(akeyId);

        // queryStrangeGroupFromServer only builds SparseArray<Group>, so this unchecked cast
        // matches what it returns.
        if (result instanceof SparseArray<?>) {
            return (SparseArray<Group>) result;
        } else {
            return null;
        }
    }

    /**
     * Looks up a search result by the hashCode of its simple name; it returns null until a search
     * has created the cache.
     */
    public Group getOneGroupFromTempGroup(String simpleName) {
        if (tempGroups == null || simpleName == null) {
            AppLogger.w(TAG, "mtemp groups or simple name is null," + simpleName);
            return null;
        }
        return getmTempGroups().get(simpleName.hashCode());
    }

    /**
     * Stores a search result under the hashCode of its simple name, replacing any earlier entry
     * with the same key.
     */
    public void addOneIntoTempGroup(Group g) {
        if (g == null || g.getSimpleName() == null) {
            AppLogger.w(TAG, "g or simple name is null,add failed");
            return;
        }
        getmTempGroups().put(g.getSimpleName().hashCode(), g);
    }

    /**
     * Sends a join request with a message. Returns "success", the server's error description, or
     * the error string of an error reply. Simple names under 4 characters, a missing connection,
     * send failure or timeout give null.
     */
    public String sendJoinGroupRequest(String simgpleName, String message) {
        if (simgpleName == null || simgpleName.length() < 4) {
            AppLogger.w(TAG, "invalid simgple name send failed");
            return null;
        }

        MucRoomSubIQ iq = new MucRoomSubIQ(simgpleName, message);

        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null send failed");
            return null;
        }
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        MucRoomSubIQ result = null;
        IQ packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when  join group ");
            return null;
        }
        try {
            packet = (IQ) stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            result = (MucRoomSubIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when join group  result");
            // A reply of another class is an error IQ whose JSON text carries a "description",
            // which is returned for display.
            if(e instanceof ClassCastException){
                try {
                    String extensionText = ErrorTextUtils.parseErrorText(packet
                            .getChildElementXML().toString());
                    AppLogger.w(TAG,"send join group text:"+extensionText);
                    return JSONObject.parseObject(extensionText).getString("description");
                } catch (Exception e1) {
                   e1.printStackTrace();
                }
            }
            return null;
        }

        if (result == null) {
            AppLogger.w(TAG, "response is null when  join group  result");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when  join group  :"
                    + result.getError().toString());
            return result.getError().toString();
        } else if (result.isSuccess()) {
            return "success";
        }
        return null;
    }

    /**
     * TimedNote's title holds the request result and its body the simple name. On success, a
     * request notice is created from the search result cached in tempGroups. Otherwise the result,
     * or a generic failure text when it is null, is shown as a toast.
     */
    public void handleRequestJoinGroupResult(TimedNote note) {
        String result = note.title;
        String groupName = note.body;
        if ("success".equals(result)) {
            Group g = getOneGroupFromTempGroup(groupName);
            if (g == null) {
                AppLogger.w(TAG, "g is null not generate notice");
                return;
            }
            NoticeManager.getInstance().newGroupRequestNotice1(g, AppConfigManager.getInstance()
                    .getUsername());
        } else {
            if (result != null) {
                AkeyChatUtils.showToast(result);
            } else {
                AkeyChatUtils.showToast(StringUtils2.getStrByResId(R.string.request_failed));
            }
        }
    }

    /**
     * Sends one reply per request using parallel arrays; onEventAsync passes the group's simple
     * name as the request id and "allow", "reject" or "ignore" as the reply. The outcome travels
     * back in roomId. Returns null on send failure, timeout, and unhandled errors.
     */
    public MucRoomReplyIQ replyJoinGroupRequest(String[] requestIds, String[] replyUsers,
                                                String[] replies) {
        if (requestIds == null || requestIds.length < 1) {
            AppLogger.w(TAG, "invalid simgple name send reply failed");
            return null;
        }

        MucRoomReplyIQ iq = new MucRoomReplyIQ(requestIds, replyUsers, replies);

        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null send reply failed");
            return null;
        }
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        MucRoomReplyIQ result = null;
        Stanza packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when  reply");
            return null;
        }
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            result = (MucRoomReplyIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // Internal-server errors post their text as a ToastEvent and return null. A
            // jid_malformed error naming MucRoomRequestNotFoundException returns an IQ whose
            // roomId holds the localised request-not-exist text.
            if(e instanceof ClassCastException){
                IQ packets=(IQ)packet;
                if(packets.getError().getCondition()==XMPPError.Condition
                        .internal_server_error){
                    String errorStr=packets.getError().getErrorGenerator();
                    AppLogger.w(TAG,"set akeyid error text:"+errorStr);
                    EventBus.getDefault().post(new ToastEvent(errorStr));
                    return null;
                }else if(packets.getError().getCondition()==XMPPError.Condition.jid_malformed){
                    String errorStr=packets.getError().getErrorGenerator();
                    if(errorStr!=null&&errorStr.contains("MucRoomRequestNotFoundException")){
                        MucRoomReplyIQ re=new MucRoomReplyIQ();
                        re.roomId = StringUtils2.getStrByResId(R.string.join_group_request_not_exist);
                        return re;
                    }
                }
            }
            AppLogger.w(TAG, "encounter excp(fail) when reply result");
            return null;
        }

        if (result == null) {
            AppLogger.w(TAG, "response is null when  reply result");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when  reply  :"
                    + result.getError().toString());
            result.roomId=result.getError().toString();
            return result;
        }
        result.roomId=result.getmResult();
        return result;
    }

    /**
     * Fetches pending join requests and rebuilds the matching notices. "from" entries name a
     * cached group and a requester and become group_request_notify_2 notices awaiting handling.
     * "to" entries become group_request_notify_1 notices awaiting reply. Returns 0 on success,
     * also when the server lacks the feature, and -1 on failure.
     */
    public int queryJoinGroupRequestFromServer() {
        JoinGroupRequestIQ iq = new JoinGroupRequestIQ();

        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null send request failed");
            return -1;
        }
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        JoinGroupRequestIQ result = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when  request ");
            return -1;
        }
        try {
            result = (JoinGroupRequestIQ) stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when request result");
            return -1;
        }

        if (result == null) {
            AppLogger.w(TAG, "response is null when  request result");
            return -1;
        } else if (result.getError() != null) {
            String errStr=result.getError().toString();
            // A server that answers feature-not-implemented has nothing to report, so this counts
            // as success.
            if(errStr.contains("feature-not-implemented")){
                return 0;
            }
            AppLogger.w(TAG, "encounter excp (err code) when request :"
                    + result.getError().toString());
            return -1;
        }

        // Local notices still waiting for an answer; entries matched to a server request are
        // removed from this list below.
        List<Notice> waiteds=NoticeManager.getInstance().getAllNoticesStatusIsWait();

        SparseArray<JoinGroupRequest> r = result.getmRequests();

        if (r != null && r.size() > 0) {

            for (int i = 0; i < r.size(); i++) {
                JoinGroupRequest group = r.get(r.keyAt(i));
                String id=null;
                // Requests for a group missing from the cache are skipped, since a notice needs
                // the Group object.
                if ("from".equals(group.getmDirection())) {
                    Group g = getGroupBySimpleName(group.getmSimpleName());
                    if (g == null) {
                        AppLogger.w(TAG, "g is null some err plse check:" + group.getmSimpleName());
                        continue;
                    }
                    String sender = group.getmRequester();
                    User u = UserManager.getInstance().getUserInfoByName(sender, false, false);
                    // Unknown requesters are fetched from the server and cached as strangers
                    // before the notice is created.
                    if (u == null) {
                        // 引入群管理员陌生人体系
                        User adminstrtor = UserManager.getInstance().getOneStrangerFormServer(sender);
                        UserManager.getInstance().addOneStrangerIntoRam(adminstrtor);
                    }
                    NoticeManager.getInstance().newGroupRequestNotice2(g, sender, group.getmReason());
                    id=NoticeManager.getInstance().getNoticeIdByCondition(g.getName()
                            ,"group_request_notify_2",sender,"wait_handle");
                } else if ("to".equals(group.getmDirection())) {
                    Group g = new Group(group.getmSimpleName() + "@conference."
                            + AppConfigManager.getInstance().getServer().getXmppDomain());
                    g.setHeadImg(group.getmAvatar());
                    g.setNickName(group.getmGroupNickname());
                    NoticeManager.getInstance().newGroupRequestNotice1(g, group.getmRequester());
                    id=NoticeManager.getInstance().getNoticeIdByCondition(g.getName(),
                            "group_request_notify_1",group.getmRequester(),"wait_reply");
                }

                // After matching, waiteds holds only notices the server no longer lists.
                if(waiteds!=null&&waiteds.size()>0){
                    for(int j=0;j<waiteds.size();j++){
                        Notice wait=waiteds.get(j);
                        if(id!=null&&wait!=null&&id.equals(wait.getId())){
                            waiteds.remove(j);
                            break;
                        }
                    }
                }

            }
        }

        //修复wait过期问题
        if(waiteds!=null&&waiteds.size()>0){
            // Each leftover notice is settled from local state. A group_request_notify_2 notice
            // becomes allowed if the requester is now a member, else rejected. A
            // group_request_notify_1 notice becomes allowed only if the group is cached and the
            // requester is a member, else rejected. Every status is then written back.
            for(int i=0;i<waiteds.size();i++){
               Notice notice=waiteds.get(i);
               String src=notice.getSrc();
               String with=notice.getWith();
                if("group_request_notify_2".equals(notice.getType())&&
                        "wait_handle".equals(notice.getStatus())){
                    if(isMemberInGroupByName(src,with)){
                        notice.setStatus("allow_join_group_2");
                    }else{
                        notice.setStatus("reject_join_group_2");
                    }
                }else if("group_request_notify_1".equals(notice.getType())&&
                        "wait_reply".equals(notice.getStatus())){
                    if(!groupExists(with)){
                        notice.setStatus("reject_join_group_1");
                    }else if(isMemberInGroupByName(src,with)){
                        notice.setStatus("allow_join_group_1");
                    }else{
                        notice.setStatus("reject_join_group_1");
                    }
                }
                NoticeManager.getInstance().updateStatusById(notice.getId(),notice.getStatus());
            }
        }

        return 0;
    }

    /**
     * Runs on the worker. Adds name to the group's attention list in memory, then sends the whole
     * list to the server as the user's extended properties. On "success" it writes the list to the
     * DB and posts a ResultHintInfo with display text. Another non-null result removes the name
     * again and posts a failure hint; a null result posts nothing.
     */
    public void addGroupMemebrIntoSpecialAttentionList(final Group g, final String name,final String fromWhere){
        addGroupManagerWork(new Job() {
            @Override
            public void execute() {
                if (g == null || name == null) {
                    AppLogger.w(TAG, "g or name is null,add atten failed,name:" + name);
                    return;
                }

                com.alibaba.fastjson.JSONArray attens = g.getmAttentionList();
                if (attens == null) {
                    attens = new com.alibaba.fastjson.JSONArray();
                    attens.add(name);
                    g.setmAttentionList(attens);
                } else if (!attens.contains(name)) {
                    attens.add(name);
                }

                String ransResult=null;
                JSONObject object = new JSONObject();
                object.put("name", g.getSimpleName());
                object.put("focusList", g.getmAttentionList().toString());
                String result = UserManager.getInstance()
                        .setUserExtendProperties(object);
                if ("success".equals(result)) {
                    ContentValues cv = new ContentValues();
                    cv.put("attention_list", attens.toString());
                    if (dbHelper != null) {
                        String selection = "group_simplename=?";
                        update("groups", cv, selection, new String[]{g
                                .getSimpleName()});
                    } else {
                        AppLogger.w(TAG, "dbhelper is null,update atten list failed");
                    }

                    User friend = g.getUserByName(name);
                    if (friend != null) {
                        ransResult = StringUtils2.getStrByResId(R.string.had_do_x)
                                + friend.getDisplayName() + StringUtils2.getStrByResId(R.string.add_attention_list_success);
                    } else {
                        ransResult = StringUtils2.getStrByResId(R.string
                                .add_attention_success);
                    }

                    EventBus.getDefault().post(new ResultHintInfo("success", ransResult,
                            g.getSimpleName(), name,fromWhere));
                } else if(result!=null){
                    // The server refused, so the in-memory list is put back as it was before the
                    // add.
                    attens.remove(name);
                    // internal-server-error replies show a fixed localised text instead of the raw
                    // server message.
                    if(result.contains("internal-server-error")){
                        EventBus.getDefault().post(new ResultHintInfo("failed",
                                StringUtils2.getStrByResId(R.string.internal_server_error),
                                g.getSimpleName(), name,fromWhere));
                    }else{
                        EventBus.getDefault().post(new ResultHintInfo("failed",
                                result,
                                g.getSimpleName(), name,fromWhere));
                    }
                }
            }
        });
    }

    /**
     * Mirror of the add, also on the worker: removes name, sends the list, and on "success" writes
     * the DB and posts a ResultHintCancelInfo. Another non-null result puts the name back and
     * posts a ResultHintInfo failure. A group without an attention list does nothing.
     */
    public void cancelGroupMemebrIntoSpecialAttentionList(final Group g, final String name,final String fromWhere) {
        addGroupManagerWork(new Job() {
            @Override
            public void execute() {
                if (g == null || name == null) {
                    AppLogger.w(TAG, "g or name is null,add atten failed,name:" + name);
                    return;
                }

                com.alibaba.fastjson.JSONArray attens = g.getmAttentionList();
                if (attens == null) {
                    AppLogger.w(TAG,"atten list is null,return");
                    return;
                }
                else {
                    String ransResult=null;
                    attens.remove(name);
                    JSONObject object = new JSONObject();
                    object.put("name", g.getSimpleName());
                    object.put("focusList", g.getmAttentionList().toString());
                    String result = UserManager.getInstance()
                            .setUserExtendProperties(object);
                    if ("success".equals(result)) {
                        ContentValues cv = new ContentValues();
                        cv.put("attention_list", attens.toString());
                        if (dbHelper != null) {
                            String selection = "group_simplename=?";
                            update("groups", cv, selection, new String[]{g
                                    .getSimpleName()});
                        } else {
                            AppLogger.w(TAG, "dbhelper is null,update atten list failed");
                        }

                        User friend = g.getUserByName(name);
                        if (friend != null) {
                            ransResult = StringUtils2.getStrByResId(R.string.cancel_x)
                                    + friend.getDisplayName() +
                                    StringUtils2.getStrByResId(R.string.x_special_attention);
                        } else {
                            ransResult = StringUtils2.getStrByResId(R.string.cancel_success);
                        }

                        EventBus.getDefault().post(new ResultHintCancelInfo("success", ransResult,
                                g.getSimpleName(), name,fromWhere));
                    } else if(result!=null){
                        // The restored name goes to the end of the list, so its earlier position
                        // is not kept.
                        attens.add(name);
                        if(result.contains("internal-server-error")){
                            EventBus.getDefault().post(new ResultHintInfo("failed",
                                    StringUtils2.getStrByResId(R.string.internal_server_error),
                                    g.getSimpleName(), name,fromWhere));
                        }else{
                            EventBus.getDefault().post(new ResultHintInfo("failed",
                                    result,
                                    g.getSimpleName(), name,fromWhere));
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the server to make target the owner. On success the cached owner becomes target, my
     * name leaves the manager map, and the owner column is updated. Returns "success", a
     * network-error text if sending fails, the server's error description or error string, or the
     * server's result text. Timeouts and other failures give null.
     */
    public String transferGroupOwner(String simpleName, String target) {
        if (simpleName == null || simpleName.length() < 4) {
            AppLogger.w(TAG, "invalid simgple name send akyid failed");
            return null;
        }

        MucRoomOwnerChangeIQ iq = new MucRoomOwnerChangeIQ(simpleName, target);

        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null send ak id failed");
            return null;
        }
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        MucRoomOwnerChangeIQ result = null;
        Stanza packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when  set akeyid");
            return AppContext.get().getString(R.string.net_err_op_failed);
        }
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            result = (MucRoomOwnerChangeIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // An internal-server error carries a JSON text whose "description" is returned; other
            // error kinds give null.
            if(e instanceof ClassCastException){
                IQ packets=(IQ)packet;
                if(packets.getError().getCondition()== XMPPError.Condition.internal_server_error){
                    String errorStr = packets.getError().getErrorGenerator();
                    AppLogger.w(TAG, "set akeyid error text:" + errorStr);
                    JSONObject jError=JSONObject.parseObject(errorStr);
                    return jError.getString("description");
                }
                return null;
            }
            AppLogger.w(TAG, "encounter excp(fail) when set akeyid result");
            return null;
        }

        if (result == null) {
            AppLogger.w(TAG, "response is null when  set akeyid result");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when  set ak id  :"
                    + result.getError().toString());
            return result.getError().toString();
        } else if (result.isSuccess()) {
            // The group is read from the cache by the same simple name that was sent.
            Group g = getGroupBySimpleName(simpleName);
            g.setOwner(target);
            g.getmGroupManagerMap().remove(AppConfigManager.getInstance().getUsername());
            ContentValues cv = new ContentValues();
            cv.put("group_owner", g.getOwner());
            if (dbHelper != null) {
                String selection = "group_simplename=?";
                update("groups", cv, selection, new String[]{g
                        .getSimpleName()});
            } else {
                AppLogger.w(TAG, "dbhelper is null,remote success," +
                        "but local fialed,terrible,and nothing to do for now");
            }

            return "success";
        }
        return result.getmResult();
    }

    /**
     * Linear scan that returns the first cached group whose akeyId equals the argument, or null.
     */
    public Group getGroupByAkeyId(String akeyId) {
        if (groups == null || akeyId == null) {
            AppLogger.w(TAG, "groups or akey id is null,fialed for getting group by akeyid:" + akeyId);
            return null;
        }
        for (String key : groups.keySet()) {
            Group group = groups.get(key);
            if (akeyId.equals(group.getAkeyId())) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns a SparseArray of matching groups keyed by the hashCode of their simple names,
     * "empty" when the server says the room does not exist, or "error" on any other failure. Each
     * group also gets a stranger User as owner object and is stored in tempGroups. Rooms that fail
     * to build are skipped.
     */
    public Object queryStrangeGroupFromServer(String gname) {
        MucroomBasicIQ iq = null;
        try {
            iq = getGroupsInfoFromServer(ConnectionManager.Companion.getInstance().getConnection(),
                    gname);
        } catch (Exception e1) {
            e1.printStackTrace();
            AppLogger.i(TAG,"query group encounter excp,err-info:"+e1.getMessage());
            // Relies on getGroupsInfoFromServer putting the server's error text into the exception
            // message.
            if(e1.getMessage()!=null&&e1.getMessage().contains("the room is not exist")){
                AppLogger.i(TAG,"query group encounter excp,empty br.");
                return "empty";
            }
            return "error";
        }
        if (iq == null) {
            return "error";
        }
        List<MucroomBasicSearchInfo> mucBasicInfos = iq.getStrangerMucroomsResponse()
                .getMucroomsList();
        SparseArray<Group> gs = new SparseArray<Group>();
        Group g = null;
        User ud = null;
        for (MucroomBasicSearchInfo info : mucBasicInfos) {
            try {
                g = generateAGroup(info.getMucroom());
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            ud = UserManager.getInstance().generateAStranger(info.getOwner());
            g.setmOwner(ud);
            // Keyed the same way as tempGroups, so results can be found again through
            // getOneGroupFromTempGroup.
            gs.put(g.getSimpleName().hashCode(), g);
            addOneIntoTempGroup(g);
        }
        return gs;
    }

    /**
     * Sets my nickname inside the group. The returned IQ's roomId carries the outcome: the server
     * result, an error description, the error string, or a localised text for network failure or
     * an unsupported feature. Names under 4 characters, timeouts and unrecognised errors give
     * null.
     */
    public MucRoomNicknameIQ setGroupAlias(String group, String selfAlias) {
        if (group == null || group.length() < 4) {
            AppLogger.w(TAG, "invalid simgple name send akyid failed");
            return null;
        }

        MucRoomNicknameIQ iq = new MucRoomNicknameIQ(group, selfAlias);

        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null send ak id failed");
            iq.roomId=StringUtils2.getStrByResId(R.string.net_err_op_failed);
            return iq;
        }
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        MucRoomNicknameIQ result = null;
        Stanza packet = null;
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when  set akeyid");
            iq.roomId=StringUtils2.getStrByResId(R.string.net_err_op_failed);
            return iq;
        }
        try {
            packet = stanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
            result = (MucRoomNicknameIQ) packet;
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // Error replies arrive as a different IQ class; internal-server and
            // feature-not-implemented errors are turned into texts, and any other condition gives
            // null.
            if(e instanceof ClassCastException){
                IQ packets=(IQ)packet;
                if(packets.getError().getCondition()==XMPPError.Condition.internal_server_error){
                    String errorStr=packets.getError().getErrorGenerator();
                    AppLogger.w(TAG,"set akeyid error text:"+errorStr);
                    JSONObject jError=JSONObject.parseObject(errorStr);
                    iq.roomId=jError.getString("description");
                    return iq;
                }else if(packets.getError().getCondition()==XMPPError.Condition.feature_not_implemented){
                    AppLogger.w(TAG, "feature-not-implement");
                    iq.roomId = StringUtils2.getStrByResId(R.string.feature_not_implement);
                    return iq;
                }
                return null;
            }
            AppLogger.w(TAG, "encounter excp(fail) when set akeyid result");
            return null;
        }

        if (result == null) {
            AppLogger.w(TAG, "response is null when  set akeyid result");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when  set ak id  :"
                    + result.getError().toString());
            result.roomId=(result.getError().toString());
            return result;
        }
        result.roomId=result.getmResult();
        return result;
    }

    /**
     * 将list中的数据保存到表table中
     *
     * @param table 需要插入数据的表名
     * @param list  ContentValues格式的list
     */
    public void insert(String table, List<ContentValues> list) {
        // Like all DB wrappers below, a missing dbHelper is logged and the call becomes a no-op or
        // returns a failure value (-1, 0 or null) instead of throwing.
        if (dbHelper != null) {
            dbHelper.insert(table, list);
        } else {
            AppLogger.w(TAG, "db helper is null,insert failed");
        }
    }

    /**
     * 将cv中的数据保存到表table中
     *
     * @param table 需要插入数据的表名
     * @param cv    ContentValues格式的数据
     */
    public long insert(String table, ContentValues cv) {
        // -1 without a helper is the same value SQLiteDatabase.insert uses for failure, so callers
        // can treat both alike.
        if (dbHelper != null) {
            return dbHelper.insert(table, cv);
        } else {
            AppLogger.w(TAG, "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * 更新表
     *
     * @param table       表名
     * @param values      包含待更新的数据
     * @param whereClause 条件
     * @param whereArgs   条件赋值
     * @return 更新的条数
     */
    public int update(String table, ContentValues values,
                      String whereClause, String[] whereArgs) {
        // -1 without a helper is kept apart from 0, which means no row matched.
        if (dbHelper != null) {
            return dbHelper.update(table, values, whereClause, whereArgs);
        } else {
            AppLogger.w(TAG, "db helper is null,update failed");
            return -1;
        }
    }

    /**
     * 批量更新
     *
     * @param table       表名
     * @param list        待更新的数据的集合
     * @param whereClause 批量更新的格式条件
     * @param whereArgs   条件赋值的集合
     */
    public void update(String table,
                       ArrayList<ContentValues> list,
                       String whereClause, ArrayList<String[]> whereArgs) {
        // Each ContentValues is paired with the where-arguments at the same index of whereArgs.
        if (dbHelper != null) {
            dbHelper.update(table, list, whereClause, whereArgs);
        } else {
            AppLogger.w(TAG, "db helper is null,update failed");
        }
    }

    /**
     * 执行查询
     *
     * @param rowMapper 查询语句的返回值对RowMapper对应自定义的类型
     * @param sql       待执行的查询语句
     * @param args      条件赋值
     * @param <T>       返回类型
     * @return 查询结果的List
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper,
                                    String sql, String[] args) {
        // Returns null, not an empty list, when dbHelper is missing; initGroupLocal checks for
        // this.
        List<T> list;
        if (dbHelper == null) {
            AppLogger.w(TAG, "query for list failed for null db helper,sql:" + sql + ",args:" + args);

            return null;
        }

        list = dbHelper.queryForList(rowMapper, sql, args);

        return list;
    }

    /**
     * 执行查询并获取第一个对象
     *
     * @param rowMapper 查询语句的返回值对RowMapper对应自定义的类型
     * @param sql       待执行的查询语句
     * @param args      条件赋值
     * @param <T>       返回类型
     * @return ：null 表示查询结果不存在
     */
    public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        if (dbHelper == null) {
            AppLogger.w(TAG, "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForObject(rowMapper, sql, args);
    }

    /**
     * 通过传入表名和相应字段和对应的字段值进行删除
     *
     * @param table 表名
     * @param field 字段
     * @param value 字段值
     * @return 删除条数
     */
    public int deleteByField(String table, String field, String value) {
        // Returns 0 without a helper, the same as nothing deleted.
        if (dbHelper == null) {
            AppLogger.w(TAG, "delete by filed is failed for null db helper");
            return 0;
        } else {
            return dbHelper.deleteByField(table, field, value);
        }
    }

    /**
     * 通过传入表名和相应字段和对应的多个字段值进行删除数据
     *
     * @param table       表名
     * @param field       字段名
     * @param fieldValues 字段的值
     */
    public void deleteByField(String table, String field, List<String> fieldValues) {
        // Deletes every row whose field equals any of the given values; without a helper it only
        // logs.
        if (dbHelper == null) {
            AppLogger.w(TAG, "delete by filed is failed for null db helper");
            return;
        }
        dbHelper.deleteByField(table, field, fieldValues);
    }

    /**
     * Builds a Group from a server MucRoomInfo. Optional protobuf fields are copied only when
     * present, so absent ones keep the Group's defaults, except remote destroy, which defaults to
     * allowed. Members are resolved to known users where possible, otherwise a placeholder User
     * with only name and JID is made.
     */
    public Group generateAGroup(MucRoomInfo info) {
        String groupSimpleName = info.getMucroommname();
        // The server sends the simple name; the full group name is rebuilt from it.
        Group group = new Group(StringUtils2.getGroupNameBySimpleName(groupSimpleName));

        long remoteVersionCode = info.getVersioncode();
        group.setmVersionCode(remoteVersionCode);//版本

        if (info.hasSubject()) {
            group.setNickName(info.getSubject());
        }
        group.setOwner(info.getOwner());
        if (info.hasNews()) {
            group.setNews(info.getNews());
        }
        if (info.hasSecurity()) {
            group.setSecurity(info.getSecurity());
        }
        if (info.hasAvatarUrl()) {
            group.setAvatarUrl(info.getAvatarUrl());
        }
        if (info.hasOnlyOwnerVoice()) {
            group.setOnlyOwnerVoice(info.getOnlyOwnerVoice());
        }
        if (info.hasOnlyAudio()) {
            group.setOnlyAudio(info.getOnlyAudio());
        }
        if (info.hasAkeyid()) {
            group.setAkeyId(info.getAkeyid());
        }
        if (info.hasAkeyidsearch()) {
            group.setAllowSearchByAkeyId(info.getAkeyidsearch());
        }
        if (info.hasScreenshotPunish()) {
            group.setScreenShotPunish(info.getScreenshotPunish());
        }

        if (info.getMemberinfolistCount() > 0) {
            List<Akeychat.MucMemberInfo> uList = info.getMemberinfolistList();
            if (uList != null) {
                ConcurrentHashMap<String, GroupUser> memberList = new ConcurrentHashMap<String, GroupUser>();
                for (Akeychat.MucMemberInfo uinfo : uList) {
                    String username = uinfo.getUsername();
                    User u;
                    if (!AppConfigManager.getInstance().getUsername().equals(username)) {
                        u = UserManager.getInstance().getUserInfoByName(username);
                    } else {
                        u = UserManager.getInstance().getUserMe();
                    }
                    // Unknown members still get an entry, with a placeholder User holding just the
                    // name and a JID built from it.
                    if (u == null) {
                        u = new User();
                        u.setName(username);
                        u.setJID(StringUtils2.getJidByName(username));
                    }
                    GroupUser gu = new GroupUser(u);
                    if (uinfo.hasNickname()) {
                        gu.setmNickname(uinfo.getNickname());
                    }
                    memberList.put(username, gu);
                }
                group.setMemberList(memberList);
            }
        }

        if (info.hasIsPublic()) {
            group.setPubilcGroup(info.getIsPublic());
        }

        if(info.hasMemberCount()){
            group.setMemberCount(info.getMemberCount());
        }

        if(info.hasMemberSendTopMessage()){
            // memberSendTopMessage is the opposite of forbiddenBlackBoard, so it is stored
            // negated.
            group.setForbiddenBlackBoard(!info.getMemberSendTopMessage());
        }

        // emptyMucroomManagers true means there are no managers. Otherwise each listed name maps
        // to its member entry, which is why the member map is filled first.
        if(info.hasEmptyMucroomManagers()){
            if(!info.getEmptyMucroomManagers()){
                List<String> managers=info.getMucroomManagersList();
                for(String name:managers){
                    group.getmGroupManagerMap().put(name, group.getMemberByName(name));
                }
            }
        }

        if(info.hasAutoRequestAgree()){
            group.setAllowJoinDirect(info.getAutoRequestAgree());
        }

        // An absent remote-destroy field means remote destroy is allowed.
        if(info.hasRemoteDestroyAllowed()){
            group.setAllowRemoteDestroy(info.getRemoteDestroyAllowed());
        }else{
            group.setAllowRemoteDestroy(true);// 默认
        }

        if(info.hasPrivateKeyBundle()){
            group.setmKeyBundle(info.getPrivateKeyBundle());
        }

        if(info.hasMemberHide()){
            group.setMemberHide(info.getMemberHide());
        }

        return group;
    }

    /**
     * Syncs unconditionally from the stored list version and returns -1 when no reply comes, else
     * the result of applying the delta. The local version read here is only logged.
     */
    public int syncGroupsListInfo() {
        ArrayList<String> functionArray = new ArrayList<String>();
        functionArray.add("groups_list");
        SparseArray<Long> infos = SyncManager.getSingleton().getSyncInfoVersionCode(functionArray);
        long verCode=infos.get(infos.keyAt(0));
        AppLogger.w(TAG,"local ver code:"+verCode);
        AllInfoSyncIQ iq=SyncManager.getSingleton().getSyncInfoResponse(infos);
        if(iq==null){
            return -1;
        }
        return syncGroupsListInfo(iq.getmAllSyncResponse().getMucRoomSyncResponse());
    }

    /**
     * 当前线程容易阻塞,请在子线程中运行
     */
    public int syncGroupsListInfo(long remoteVersionCode) {
        // Syncs only when the server's list version is newer than the stored one: remote 12
        // against local 12 returns 0 without a request. It blocks on the network when a sync is
        // needed.
        ArrayList<String> functionArray = new ArrayList<String>();
        functionArray.add("groups_list");
        SparseArray<Long> infos = SyncManager.getSingleton().getSyncInfoVersionCode(functionArray);
        long localCode=infos.get(infos.keyAt(0));
        AppLogger.w(TAG,"remote ver code:"+remoteVersionCode+",local ver code:"+localCode);
        // An older or equal remote version means nothing was missed, so no request is made.
        if (remoteVersionCode > localCode) {
            AllInfoSyncIQ iq=SyncManager.getSingleton().getSyncInfoResponse(infos);
            if(iq==null){
                return -1;
            }
            return syncGroupsListInfo(iq.getmAllSyncResponse().getMucRoomSyncResponse());
        }
        return 0;
    }

    /**
     * Applies a list delta in a fixed order: strangers, then added, deleted and updated rooms,
     * then the new list version, then sort letters. Strangers come first so that member lookups in
     * added and updated rooms find those users. Returns the stranger step's error, else 0.
     */
    public int syncGroupsListInfo(MucRoomSyncResponse response) {
        // 必须先同步陌生人
        int ret;
        if ((ret = handleStranger(response)) != 0) {
            return ret;
        }

        addNewMucRooms(response);

        removeDeletedMucRooms(response);

        applyUpdatedMucRooms(response);

        // The list version is stored only after all room changes have been applied.
        updateGroupsListSyncInfo(response.getVersioncode());

        // The sort-letter refresh is queued on the worker and runs after this method returns.
        refreshSortLettersAmongGroups();

        return 0;
    }

    /**
     * Applies each update to its cached group, then writes only the groups that report a change,
     * as one batch of full rows.
     */
    private void applyUpdatedMucRooms(MucRoomSyncResponse response) {
        ArrayList<Group> userList;
        Group local;
        if (response.getUpdateMucRoomsCount() > 0) {
            List<MucRoomUpdateInfo> groups = response.getUpdateMucRoomsList();
            userList = new ArrayList<>();
            for (MucRoomUpdateInfo info : groups) {
                // An update for a group missing from the cache yields null here and is skipped by
                // updateGroupByMucRoomUpdateInfo.
                local = getGroupBySimpleName(info.getMucroommname());

                if (updateGroupByMucRoomUpdateInfo(local, info)) {
                    userList.add(local);
                }
            }
            updateGroupsInDb(userList);
        }
    }

    /**
     * Deleted rooms arrive as simple names and are expanded to full JIDs, because deleteGroups
     * matches rows on group_name.
     */
    private void removeDeletedMucRooms(MucRoomSyncResponse response) {
        if (response.getDeleteMucRoomsCount() > 0) {
            List<String> deleteList = response.getDeleteMucRoomsList();
            ArrayList<String> gnames = null;
            if (deleteList != null) {
                gnames = new ArrayList<String>(deleteList.size());
                for (String item : deleteList) {
                    // Null entries and entries already containing "@conference." are skipped.
                    if (item == null || item.contains("@conference.")) {
                        continue;
                    }
                    gnames.add(StringUtils2.getGroupNameBySimpleName(item));
                }
                deleteGroups(gnames);
            }
        }
    }

    /**
     * New rooms are built, cached (replacing any entry with the same simple name) and inserted
     * synchronously in one batch.
     */
    private void addNewMucRooms(MucRoomSyncResponse response) {
        ArrayList<Group> userList;
        if (response.getAddMucRoomsCount() > 0) {
            List<Akeychat.MucRoomInfo> groups = response.getAddMucRoomsList();
            userList = new ArrayList<>();
            Group group = null;
            for (Akeychat.MucRoomInfo info : groups) {
                group = generateAGroup(info);
                userList.add(group);
                addGroupToRam(group);
            }
            saveGroupsBatch(userList);
        }
    }

    /**
     * Builds User objects for the strangers in the response and saves them synchronously, because
     * the later sync steps look them up. Returns -1 only when the stranger list itself is null,
     * and 0 otherwise.
     */
    public int handleStranger(MucRoomSyncResponse response) {
        if (response.getSyncMucStrangersCount() > 0) {
            List<StrangerInfo> strangers = response.getSyncMucStrangersList();
            ArrayList<Object> uList = null;
            User u;
            if (strangers == null) {
                AppLogger.w(TAG, "null strangers-info");
                return -1;
            }
            uList = new ArrayList<Object>();
            for (StrangerInfo info : strangers) {
                u = UserManager.getInstance().generateAStranger(info);
                uList.add(u);
                if (u == null) {
                    AppLogger.i(TAG, "the group user is null-in-handle-stg");
                    continue;
                }
                if (StringUtils2.isEmptyString(u.getNickName())) {
                    AppLogger.i(TAG, "the group user is err:" + u);
                }
            }
            // The save runs without the worker, so the strangers are stored before the room steps
            // start.
            UserManager.getInstance().batchSaveStrangerWithoutWorker(uList);
        }
        return 0;
    }

    /**
     * Merges a partial server update into a cached group and returns true when anything needs
     * saving. Null arguments give false. Member deltas of three kinds (added, deleted, nickname
     * changes) are applied to the group's live member map.
     */
    public boolean updateGroupByMucRoomUpdateInfo(Group g, MucRoomUpdateInfo u) {
        boolean ret = false;
        if (u == null || g == null) {
            AppLogger.w(TAG, "some var is null:" + g);
            return false;
        }

        // The version is copied when present, but on its own does not count as a change.
        if (u.hasVersioncode()) {
            g.setmVersionCode(u.getVersioncode());
        }

        if (u.hasSubject()) {
            g.setNickName(u.getSubject());
            ret = true;
        }
        if (u.hasOwner()) {
            String owner = g.getOwner();
            String newOwner = u.getOwner();
            // The owner counts as a change only when it differs from the cached one.
            if (!newOwner.equals(owner)) {
                g.setOwner(newOwner);// 群主有可能发生变化
                ret = true;
            }
        }
        if (u.hasNews()) {
            g.setNews(u.getNews());
            ret = true;
        }
        if (u.hasSecurity()) {
            g.setSecurity(u.getSecurity());
            ret = true;
        }
        if (u.hasAvatarUrl()) {
            g.setAvatarUrl(u.getAvatarUrl());
            ret = true;
        }
        if (u.hasOnlyOwnerVoice()) {
            g.setOnlyOwnerVoice(u.getOnlyOwnerVoice());
            ret = true;
        }
        if (u.hasOnlyAudio()) {
            g.setOnlyAudio(u.getOnlyAudio());
            ret = true;
        }
        if (u.hasAkeyid()) {
            g.setAkeyId(u.getAkeyid());
            ret = true;
        }
        if (u.hasAkeyidsearch()) {
            g.setAllowSearchByAkeyId(u.getAkeyidsearch());
            ret = true;
        }
        if (u.hasScreenshotPunish()) {
            g.setScreenShotPunish(u.getScreenshotPunish());
            ret = true;
        }
        List<MucMemberUpdateInfo> members = u.getMemberinfolistList();
        // Generated protobuf list getters return an empty list rather than null, so this branch
        // runs for every update and sets ret.
        if (members != null) {
            for (MucMemberUpdateInfo item : members) {
                ConcurrentHashMap<String, GroupUser> memberList = g.getMemberMap();

                List<MucMemberInfo> mmi = item.getAddMucMembersList();

                if (mmi != null && mmi.size() > 0) {// 添加成员
                    User user;
                    for (MucMemberInfo info : mmi) {
                        String username = info.getUsername();

                        user = UserManager.getInstance().getUserInfoByName(username);

                        // Unknown added members get a placeholder User with name and JID, which is
                        // also cached as a stranger.
                        if (user == null) {
                            AppLogger.w(TAG, "user is null,update group member excp:" + username);
                            user = new User();
                            user.setName(username);
                            user.setJID(StringUtils2.getJidByName(username));
                            UserManager.getInstance().addOneStrangerIntoRam(user);
                        }

                        GroupUser gu = new GroupUser(user);
                        if (info.hasNickname()) {
                            gu.setmNickname(info.getNickname());
                        }
                        memberList.put(username, gu);
                    }
                }

                List<String> mmds = item.getDeleteMucMembersList();
                if (mmds != null && mmds.size() > 0) {// 删除成员
                    for (String username : mmds) {
                        memberList.remove(username);
                    }
                }

                List<MucMemberInfo> mmus = item.getUpdateMucMembersList();

                // Nickname updates apply only to members already in the map; others are logged.
                if (mmus != null && mmus.size() > 0) {// 更新群内昵称
                    GroupUser gu;
                    for (MucMemberInfo info : mmus) {
                        gu = memberList.get(info.getUsername());
                        if (info.hasNickname()) {
                            if (gu != null) {
                                gu.setmNickname(info.getNickname());
                            } else {
                                AppLogger.w(TAG, "some err happen,g user is null,update nickname failed:" + gu);
                            }
                        }
                    }
                }
            }
            ret = true;
        }
        if (u.hasIsPublic()) {
            g.setPubilcGroup(u.getIsPublic());
            ret = true;
        }
        if (u.hasMemberSendTopMessage()) {
            g.setForbiddenBlackBoard(!u.getMemberSendTopMessage());
            ret = true;
        }
        // A present manager flag rebuilds the manager map: it is cleared, then filled from the
        // list unless the flag says there are none.
        if (u.hasEmptyMucroomManagers()) {
            g.getmGroupManagerMap().clear();
            if (!u.getEmptyMucroomManagers()) {
                List<String> managers = u.getMucroomManagersList();
                for (String name : managers) {
                    g.getmGroupManagerMap().put(name, g.getMemberByName(name));
                }
            }
            ret = true;
        }
        if(u.hasAutoRequestAgree()){
            g.setAllowJoinDirect(u.getAutoRequestAgree());
            ret = true;
        }

        if(u.hasRemoteDestroyAllowed()){
            g.setAllowRemoteDestroy(u.getRemoteDestroyAllowed());
            ret=true;
        }

        if(u.hasMemberHide()){
            g.setMemberHide(u.getMemberHide());
            ret=true;
        }
        return ret;
    }

    /**
     * Stores the list version under the "groups_list" key that the sync methods read back.
     */
    public void updateGroupsListSyncInfo(long versionCode) {
        SyncManager.getSingleton().updateSyncInfo("groups_list",
                versionCode);
    }

    /**
     * True if any cached group reports myjid as a member through Group.isMemberInGroup.
     */
    public boolean isSomeBodyInGroups(String myjid) {
        if (groups == null || myjid == null) {
            AppLogger.w(TAG, "some var is null,uname:" + myjid);
            return false;
        }

        for (String key : groups.keySet()) {
            Group g = groups.get(key);
            if (g != null && g.isMemberInGroup(myjid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes push_status as text, matching on the full group name. When no row exists, a new row
     * holding only push_status is inserted. The cached group is not changed here.
     */
    public void updateGroupPushStatus(boolean status, Group group) {
        ContentValues cv = new ContentValues();
        cv.put("push_status", status + "");
        if (dbHelper == null) {
            AppLogger.w(TAG, "updateGroup mDBHelper id null");
            return;
        }
        // Existence is checked by full name, the same column the update matches on.
        if (dbHelper.isExistsByField(
                "groups", "group_name", group.getName())) {
            dbHelper.update(
                    "groups", cv, "group_name=?",
                    new String[]{group.getName()});
        } else {
            dbHelper.insert(
                    "groups", cv);
        }
    }

    /**
     * Called by EventBus on a background thread when a NoticeText is posted. The notice's with is
     * the group JID, src is the requester, and the event text is the reply ("allow", "reject" or
     * "ignore"). The outcome is always posted back as a QuadStringEvent, with a null result when
     * the reply request failed outright.
     */
    public void onEventAsync(NoticeText event) {
        Notice notice = event.notice;
        String gname = notice.getWith();
        String joiner = notice.getSrc();
        String simpleName = gname.split("@")[0];
        MucRoomReplyIQ reIQ = replyJoinGroupRequest(new String[]{simpleName},
                new String[]{joiner},
                new String[]{event.text});
        if (reIQ == null) {
            EventBus.getDefault().post(new QuadStringEvent(notice.getWith(),
                    notice.getSrc(), event.text, null));
            return;
        }
        String result = reIQ.roomId;
        NoticeManager inm = NoticeManager.getInstance();
        if ("success".equals(result)) {
            if ("allow".equals(event.text)) {
                // On "allow", the notice is marked allowed, and the requester is added locally
                // when the group version is exactly one ahead. Otherwise a full sync brings the
                // member in. Local 9 with remote 10 adds and stores; local 9 with remote 12 syncs.
                long remoteVersionCode = reIQ.getmGroupVersionCode(simpleName);
                long remoteVersionCodeList = reIQ.getmListVersionCode();
                inm.updateStatusById(notice.getId(),
                        "allow_join_group_2");
                Group g = getGroupBySimpleName(simpleName);
                if (g == null) {
                    AppLogger.i(TAG, "group is null");
                    return;
                }
                AppLogger.i(TAG, "handle join group event,r-g-v-c:" + remoteVersionCode +
                        ",l-g-v-c:" + g.getmVersionCode() + ",list-g-v-c:" + remoteVersionCodeList);
                if (g.getMemberMap() != null) {
                    User user = UserManager.getInstance().getUserInfoByName(notice.getSrc(), true, false);
                    GroupUser gus = null;
                    gus = g.getMemberByJID(StringUtils2
                            .getJidByName(notice.getSrc()));
                    if (gus == null) {
                        // No member change is made when the requester is already in the map.
                        if (remoteVersionCode - 1 > g.getmVersionCode()) {
                            syncGroupsListInfo(remoteVersionCodeList);
                        } else {
                            g.setmVersionCode(remoteVersionCode);
                            gus = new GroupUser(user);
                            gus.refreshPY();
                            g.addOneMemberIntoMap(gus);
                            updateGroupMembersInfoInDB(g);
                            updateGroupsListSyncInfo(remoteVersionCodeList);
                        }
                    }

                } else {
                    AppLogger.w(TAG, "group is null,simple name:" + simpleName);
                }
            } else if ("reject".equals(event.text)) {
                inm.updateStatusById(notice.getId(),
                        "reject_join_group_2");
            } else if ("ignore".equals(event.text)) {
                inm.delNoticeById(notice.getId());
            }
            EventBus.getDefault().post(new QuadStringEvent(
                    notice.getWith(),
                    notice.getSrc(), event.text, result));
        } else {
            if (StringUtils2.getStrByResId(R.string.join_group_request_not_exist) == result) {
                inm.delNoticeById(notice.getId());
            }
            EventBus.getDefault().post(new QuadStringEvent(
                    notice.getWith(),
                    notice.getSrc(), event.text, result));
        }
    }

    //处理群成员别名更新
    public void handleGroupMemberAliasUpdate(MemberInfoUpdateExtension muce,String gname){
        // Applies a member nickname change pushed by the server. The nickname is set in memory
        // when the member is cached. Saving depends on the version: local 3 and remote 4 saves
        // members and versions, remote 6 runs a full sync, and remote 3 or lower is logged and
        // ignored. A GroupMemberNickChangedEvent is sent in every case.
        if(muce!=null){
            AppLogger.i(TAG,"get muc member info:"+muce.getMemberInfo().toString());
            GroupManager gm = GroupManager.getInstance();
            Group g = gm.getGroupBySimpleName(gname);
            MucRoomUpdatePresenceMessage updateMessage=muce.getMemberInfo().getUpdateMessage();
            long remoteVersionCode = updateMessage.getVersioncode();
            long remoteListCode = updateMessage.getListversioncode();
            String member = updateMessage.getUsername();
            String newAlias = updateMessage.getNickname();
            AppLogger.i(TAG,"r-g-v-code:"+remoteVersionCode+",l-g-v:"+g.getmVersionCode()
                    +",list-v-c:"+remoteListCode);
            GroupUser user = g.getMemberByName(member);
            if (user != null) {
                user.setmNickname(newAlias);
            }
            // Exactly one ahead means only this change happened, so it can be stored without a
            // sync.
            if (remoteVersionCode - 1 == g.getmVersionCode()) {
                g.setmVersionCode(remoteVersionCode);
                gm.updateGroupMembersInfoInDB(g);
                gm.updateGroupsListSyncInfo(remoteListCode);
            } else {
                if (remoteVersionCode > g.getmVersionCode()) {
                    gm.syncGroupsListInfo(remoteListCode);
                }else {
                    AppLogger.w(TAG,"illegal ver-code-alias,ignore");
                }
            }
            EventBusUtils.sendEvent(new GroupMemberNickChangedEvent(member,gname));
        }else{
            AppLogger.w(TAG,"muc member info update alisa is null");
        }
    }

    /**
     * Pages through public groups matching nameFilter, passing count, offset and reverse to the
     * server. Returns the total count and the page, or null when there is no connection, no reply,
     * a reply of another class, or an error.
     */
    public GroupsResult queryPublicGroup(String nameFilter, int count, int offset, boolean reverse) {

        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null,query public-group failed.");
            return null;
        }

        PublicMucIQ iq = new PublicMucIQ(nameFilter, count, offset, reverse);
        StanzaFilter filter = null;
        PublicMucIQ result = null;
        filter = new StanzaIdFilter(iq.getStanzaId());

        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        try {
            // A send failure is only logged; the wait below then ends without a reply, and null is
            // returned.
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when query public-group.");
        }
        try {
            result = (PublicMucIQ) stanzaCollector
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when query public-group result.");
        }

        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when query public-group info.");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when query public-group info."
                    + result.getError().toString());
            return null;
        }
        GroupsResult gr = new GroupsResult();
        gr.totalCount = result.getTotalCount();
        gr.groups = result.getmPublicGroups();
        return gr;
    }

    /**
     * Background EventBus handler for an owner transfer: label is the simple name and value is the
     * target. On success the target is also removed from the managers, and the group's pending
     * request-handling notices are deleted. The result and target are always posted back as a
     * NamedValuePair.
     */
    public void onEventAsync(LabelValuePair event) {
        String groupName = event.label;
        String target = event.value;
        String result = transferGroupOwner(groupName, target);
        if ("success".equals(result)) {
            Group g = getGroupBySimpleName(groupName);
            if (g != null) {
                g.getmGroupManagerMap().remove(target);
            }
            NoticeManager.getInstance().deleteHandlingGroupRequest(StringUtils2.getGroupNameBySimpleName(groupName));
        } else {
            AppLogger.w(TAG, "other failed br");
        }
        EventBus.getDefault().post(new NamedValuePair(result, target));
    }

    /**
     * Builds and stores the chat tip shown after ownership passed to g's current owner. member is
     * the previous owner. Their display name is used if they are still a member, otherwise a
     * generic "original owner" text. The new owner reads as "me" when it is me, and the previous
     * owner as "you" when that was me.
     */
    public void generateTransferGroupOnwerTipsMessage(String member,Group g){
        User u=g.getUserByName(g.getOwner());
        GroupUser gu=null;
        if(isMemberInGroupByName(member,g.getName())){
            gu=g.getMemberByName(member);
        }
        String result="";
        String srcName=u.getName();
        if(AppConfigManager.getInstance().getUsername().equals(srcName)){
            result=gu!=null?gu.getDisplayName()+" "+StringUtils2.getStrByResId(R.string.x_transfer_group_to_x)
                    +StringUtils2.getStrByResId(R.string.me):
                    StringUtils2.getStrByResId(R.string.original_group_owner)+" "
                    +StringUtils2.getStrByResId(R.string.x_transfer_group_to_x)
                    +StringUtils2.getStrByResId(R.string.me);
        }else{
            result=gu!=null?AppConfigManager.getInstance().getUsername().equals(gu.getName())?
                    StringUtils2.getStrByResId(R.string.you)+" "
                            +StringUtils2.getStrByResId(R.string.x_transfer_group_to_x)+
                            g.getUserByName(g.getOwner()).getDisplayName():
                    gu.getDisplayName()+" "+StringUtils2.getStrByResId(R.string.x_transfer_group_to_x)+g
                    .getUserByName(g.getOwner()).getDisplayName(): StringUtils2.getStrByResId(R.string
                    .original_group_owner)+" "+StringUtils2.getStrByResId(R.string
                    .x_transfer_group_to_x)+g
                    .getUserByName(g.getOwner()).getDisplayName();
        }
        MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()),
                g.getName(), "group", "recv_message",TimeUtils.getRightTime(),
                result,false);
    }

    public long getGroupListVersionCode(){
        return UserManager.getInstance().getSyncInfoVersionCode("groups_list");
    }

    /**
     * Asks the server to join all of the user's rooms in one request. Returns "success" for a
     * result-type reply, the error string for an error reply, and null for no connection, send
     * failure, timeout or another type.
     */
    public String joinAllMucroomToServer(){
        XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
        if (con == null) {
            AppLogger.w(TAG, "connection is null,join-all-mucroom failed");
            return null;
        }
        JoinAllMucIQ iq = new JoinAllMucIQ();
        StanzaFilter filter = null;
        IQ result = null;
        filter = new StanzaIdFilter(iq.getStanzaId());
        StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
        try {
            con.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when join-all-mucroom to server.");
            return null;
        }
        try {
            result = (IQ) stanzaCollector
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter excp(fail) when parse join-all-mucroom result.");
            return null;
        }
        if (result == null) {
            AppLogger.w(TAG, "encounter excp (no resp) when send join-all-mucroom info.");
            return null;
        } else if (result.getError() != null) {
            AppLogger.w(TAG, "encounter excp (err code) when send join-all-mucroom info."
                    + result.getError().toString());
            return result.getError().toString();
        }
        // The reply type is compared as text; only "result" counts as success.
        if ("result".equals(result.getType().toString())) {
            AppLogger.i(TAG, "join-all-mucroom successful");
            return "success";
        } else {
            AppLogger.i(TAG, "join-all-mucroom failed");
            return null;
        }
    }

    /**
     * Builds one entry per cached group, holding the group's full name and the negation of its
     * push status. One builder is cleared and reused for each entry.
     */
    public List<UserPrivateWithBoolean> getPushSwitchList() {
        List<UserPrivateWithBoolean> list = new ArrayList<UserPrivateWithBoolean>();
        if (groups == null) {
            AppLogger.w(TAG, "contacter is null get null push status list");
            return list;
        }
        String name = null;
        ConcurrentMap<String, Group> mycts = groups;
        Iterator<String> itr = mycts.keySet().iterator();
        Group u = null;
        UserPrivateWithBoolean.Builder builder = UserPrivateWithBoolean
                .newBuilder();
        while (itr.hasNext()) {
            name = itr.next();
            u = mycts.get(name);
            if (u == null) {
                AppLogger.w(TAG, "sorry its(" + name + ") info is null,skit it");
                continue;
            }
            builder.clear();
            builder.setWithId(u.getName());
            // 注意此处为什么是一个逻辑反
            builder.setValue(!u.getPushStatus());
            list.add(builder.build());
        }
        return list;
    }

    /**
     * One entry per group with a non-empty attention list, holding getJidByName of the simple name
     * and the list as JSON text.
     */
    public List<UserPrivateWithString> getFocusList() {
        List<UserPrivateWithString> list = new ArrayList<UserPrivateWithString>();
        if (groups == null) {
            AppLogger.w(TAG, "contacter is null get null push status list");
            return list;
        }
        String name = null;
        ConcurrentMap<String, Group> mycts = groups;
        Iterator<String> itr = mycts.keySet().iterator();
        Group u = null;
        UserPrivateWithString.Builder builder = UserPrivateWithString
                .newBuilder();
        while (itr.hasNext()) {
            name = itr.next();
            u = mycts.get(name);
            if (u == null) {
                AppLogger.w(TAG, "sorry its(" + name + ") info is null,skit it");
                continue;
            }
            com.alibaba.fastjson.JSONArray focusArray = u.getmAttentionList();
            if (focusArray == null || focusArray.size() == 0) {
                continue;
            }
            builder.clear();
            builder.setWithId(StringUtils2.getJidByName(name));
            builder.setValue(focusArray.toJSONString());
            list.add(builder.build());
        }
        return list;
    }

    /**
     * Rebuilds a MucRoomInfo for every cached group, the reverse of generateAGroup. Empty news,
     * avatar and akeyId are left unset. Returns null after destroy().
     */
    public List<MucRoomInfo> getGroupInfoList() {
        ConcurrentMap<String, Group> contacters = groups;
        if (contacters == null) {
            AppLogger.w(TAG, "contacters is null in get  friend info list");
            return null;
        }
        List<Akeychat.MucRoomInfo> list = new ArrayList<Akeychat.MucRoomInfo>();
        Iterator<String> itr = contacters.keySet().iterator();
        String uName = null;
        Akeychat.MucRoomInfo.Builder builder = Akeychat.MucRoomInfo.newBuilder();
        Group g = null;
        while (itr.hasNext()) {
            uName = itr.next();
            g = contacters.get(uName);
            if (g == null) {
                AppLogger.w(TAG, "user info is null:" + uName);
                continue;
            }
            builder.clear();
            builder.setMucroommname(g.getSimpleName());
            builder.setVersioncode(g.getmVersionCode());
            builder.setSubject(g.getNickName());
            builder.setOwner(g.getOwner());
            if (!TextUtils.isEmpty(g.getNews())) {
                builder.setNews(g.getNews());
            }
            builder.setSecurity(g.isSecurity());
            if (!TextUtils.isEmpty(g.getAvatarUrl())) {
                builder.setAvatarUrl(g.getAvatarUrl());
            }
            builder.setOnlyOwnerVoice(g.isOnlyOwnerVoice());
            builder.setOnlyAudio(g.isOnlyAudio());
            if (!TextUtils.isEmpty(g.getAkeyId())) {
                builder.setAkeyid(g.getAkeyId());
            }
            builder.setAkeyidsearch(g.getAllowSearchByAkeyId());
            builder.setScreenshotPunish(g.isScreenShotPunish());
            List<Akeychat.MucMemberInfo> mucmember = g.getMucMemberInfoList();
            if (mucmember != null) {
                if (mucmember.size() > 0) {
                    // Members are sorted by username, so the built message does not depend on map
                    // iteration order.
                    Collections.sort(mucmember,
                            new Comparator<Akeychat.MucMemberInfo>() {
                                @Override
                                public int compare(Akeychat.MucMemberInfo o1,
                                                   Akeychat.MucMemberInfo o2) {
                                    return o1.getUsername().compareTo(
                                            o2.getUsername());
                                }

                            });
                }
                for (Akeychat.MucMemberInfo m : mucmember) {
                    builder.addMemberinfolist(m);
                }
            }
            builder.setIsPublic(g.isPubilcGroup());
            builder.setMemberSendTopMessage(!g.isForbiddenBlackBoard());
            List<String> managers=g.getMucManagerInfoList();
            // The empty flag is written either way, so a reader can tell no managers apart from a
            // missing field.
            if(managers==null||managers.size()==0){
                builder.setEmptyMucroomManagers(true);
            }else{
                builder.setEmptyMucroomManagers(false);
                Collections.sort(managers, (o1, o2) -> o1.compareTo(o2));
                builder.addAllMucroomManagers(managers);
            }
            builder.setAutoRequestAgree(g.isAllowJoinDirect());
            builder.setRemoteDestroyAllowed(g.isAllowRemoteDestroy());
            list.add(builder.build());
        }
        return list;
    }

    /**
     * Holders for read and unread member lists; they are set and read by callers, and this class
     * never fills them.
     */
    private ArrayList<Object> unreadMembers;

    private ArrayList<Object> readMembers;

    public void setUnreadMembers(ArrayList<Object> tmpList) {
        this.unreadMembers = tmpList;
    }

    public void setReadMembers(ArrayList<Object> tmpList) {
        this.readMembers = tmpList;
    }

    public ArrayList<Object> getUnreadMembers() {
        return unreadMembers;
    }

    /**
     * Cache of votes by vote id, created by the first generateVoteData call; lookups return null
     * before then.
     */
    private ConcurrentHashMap<Long, MucVoteInfo> mucVoteInfos;


    /**
     * Cache of reviews by review id, created by the first generateReview call.
     */
    private ConcurrentHashMap<Long, MucReviewInfo> mucReviewInfos;

    public MucVoteInfo getMucVoteResultByVoteId(long voteId){
        if(mucVoteInfos==null){
            return null;
        }
        return mucVoteInfos.get(voteId);
    }

    public ArrayList<Object> getReadMembers() {
        return readMembers;
    }

    public MucReviewInfo getMucReviewResultByVoteId(long reviewId){
        if(mucReviewInfos==null){
            return null;
        }
        return mucReviewInfos.get(reviewId);
    }

    /**
     * 根据投票数据缓存投票信息
     */
    public void generateVoteData(List<MucVoteInfo> vInfos) {
        // Caches each vote in turn; a null list only logs.
        if (vInfos == null) {
            AppLogger.w(TAG, "list is null");
            return;
        }
        for (MucVoteInfo v : vInfos) {
            generateVoteData(v);
        }
    }

    /**
     * A vote with an id already cached replaces the earlier entry.
     */
    public void generateVoteData(MucVoteInfo vInfo) {
        if (mucVoteInfos == null) {
            mucVoteInfos = new ConcurrentHashMap<Long, MucVoteInfo>();
        }
        mucVoteInfos.put(vInfo.getMucVoteId(), vInfo);
    }
    /**
     * Same as generateVoteData, but for reviews, keyed by review id.
     */
    public void generateReview(MucReviewInfo vInfo) {
        if (mucReviewInfos == null) {
            mucReviewInfos = new ConcurrentHashMap<Long, MucReviewInfo>();
        }
        mucReviewInfos.put(vInfo.getMucReviewId(), vInfo);
    }

    /**
     * 创建投票
     *
     * @param mucName             群聊名称
     * @param voteSubject         投票主题
     * @param voteOptions         投票选项
     * @param maxSelectionCount   最多可选选项数
     * @param voteCreateAttaches  投票创建中的附件
     * @param voteVisiblePeoplers 投票可见人员
     * @return 创建投票的结果
     */
    public Observable<MucVoteCreateResponse> createMucVote(String mucName,
                                                     String voteSubject,
                                                     List<String> voteOptions,
                                                     int maxSelectionCount,
                                                     List<AttachmentInfo> voteCreateAttaches,
                                                     VisiblePersonnel voteVisiblePeoplers
    ) {
        // Cold Observable: nothing is sent until subscription, and the request blocks the
        // subscribing thread. Errors arrive as IQException: OFFLINE without a connection,
        // SERVER_INTERNAL_ERR when the reply is another IQ class such as an error, and TIMEOUT
        // when no reply came.
        return Observable.create(new ObservableOnSubscribe<MucVoteCreateResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteCreateResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send create muc vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucVoteCreateIq iq = null;
                iq = new MucVoteCreateIq(mucName, voteSubject, voteOptions,
                        maxSelectionCount, voteCreateAttaches, voteVisiblePeoplers);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send create muc vote ready ");
                }
                MucVoteCreateIq result = null;
                try {
                    result = (MucVoteCreateIq) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    // A reply of another class means the server answered with an error.
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send create muc vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                // The emitted value is the protobuf response; its result code is not checked here,
                // so subscribers inspect it.
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 关闭投票
     *
     * @param mucName    群聊名称
     * @param mucVoteId  投票ID
     * @return 关闭投票的结果
     */
    public Observable<MucVoteCloseResponse> closeMucVote(String mucName,
                                                   long mucVoteId) {
        // Same request pattern and error mapping as createMucVote, closing one vote by id.
        return Observable.create(new ObservableOnSubscribe<MucVoteCloseResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteCloseResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send close muc vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucVoteCloseIq iq = null;
                iq = new MucVoteCloseIq(mucName, mucVoteId);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send close muc vote  ");
                }
                MucVoteCloseIq result = null;
                try {
                    result = (MucVoteCloseIq) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send close muc vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    public Observable<MucVoteDeleteResponse> deleteMucVote(String mucName,
                                                     long mucVoteId) {
        // Same request pattern and error mapping as createMucVote, deleting one vote by id. The
        // local vote cache is untouched; removeLocalVoteInfo does that.
        return Observable.create(new ObservableOnSubscribe<MucVoteDeleteResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteDeleteResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send delete muc vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucVoteDeleteIq iq = null;
                iq = new MucVoteDeleteIq(mucName, mucVoteId);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when delete muc vote  ");
                }
                MucVoteDeleteIq result = null;
                try {
                    result = (MucVoteDeleteIq) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();

                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send delete muc vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 在VoteInfo缓存中移除一条Vote
     * @param voteId voteId
     */
    public void removeLocalVoteInfo(long voteId){
        // Drops one vote from the local cache; nothing happens before the cache exists.
        if (mucVoteInfos!=null){
            mucVoteInfos.remove(voteId);
        }
    }

    /**
     * 检查Local是否包含此Vote数据
     * @param voteId voteId
     * @return bool值
     */
    public boolean checkIsVoteExsitInLocal(long voteId){
        // False both when the vote is absent and when no vote has been cached yet.
        if (mucVoteInfos!=null){
            return mucVoteInfos.containsKey(voteId);
        }else{
            return false;
        }
    }

    /**
     * 查询投票信息
     * @param mucName 群聊名称
     * @param mucVoteId 投票ID
     * @return 对应查询的投票结果
     */
    public Observable<MucVoteInfoQueryResponse> queryMucVoteInfo(String mucName,
                                                           long mucVoteId) {
        // Same request pattern and error mapping as createMucVote, fetching one vote's details.
        // The result is not put into the local cache.
        return Observable.create(new ObservableOnSubscribe<MucVoteInfoQueryResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteInfoQueryResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send muc vote info failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucVoteInfoQueryIQ iq = null;
                iq = new MucVoteInfoQueryIQ(mucName, mucVoteId);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote info");
                }
                MucVoteInfoQueryIQ result = null;
                try {
                    result = (MucVoteInfoQueryIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote info result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 查询群聊的投票列表
     *
     * @param mucName 群聊名称
     * @return 对应的投票列表结果
     */
    public Observable<MucVoteInfoListResponse> queryMucVoteList(String mucName) {
        // Same request pattern and error mapping as createMucVote, listing the group's votes.
        return Observable.create(new ObservableOnSubscribe<MucVoteInfoListResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteInfoListResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send muc vote list failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucVoteInfoListIQ iq = null;
                iq = new MucVoteInfoListIQ(mucName);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote list ");
                }
                MucVoteInfoListIQ result = null;
                try {
                    result = (MucVoteInfoListIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote list result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }


    /**
     * 查询投票详情
     *
     * @param mucName 群聊名称
     * @param mucVoteId 投票ID
     * @param mucVoteOptionIndex 投票选项ID
     * @return 对应投票选项的结果
     */
    public Observable<MucVoteOptionResultResponse> queryMucVoteOptionDetail(String mucName, long mucVoteId, int mucVoteOptionIndex) {
        // Same request pattern and error mapping as createMucVote, fetching the results of one
        // option, chosen by its index, in one vote.
        return Observable.create(new ObservableOnSubscribe<MucVoteOptionResultResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteOptionResultResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send query vote op detail failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucVoteOptionResultIQ iq = null;
                iq = new MucVoteOptionResultIQ(mucName, mucVoteId, mucVoteOptionIndex);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send query vote op detail ");
                }
                MucVoteOptionResultIQ result = null;
                try {
                    result = (MucVoteOptionResultIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send query vote op detail result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 做票
     * @param mucName 群聊名称
     * @param mucVoteId 投票ID
     * @param voteContent 投票内容
     * @param voteComment 投票评论
     * @return 投票结果
     */
    public Observable<MucVoteResponse> doVote(String mucName,
                                        long mucVoteId, List<Integer> voteContent, String voteComment) {
        // Same request pattern and error mapping as createMucVote. It sends my username with the
        // chosen option indexes and a comment. A reply without a response body fails with an
        // AKStrException carrying a generic error text.
        return Observable.create(new ObservableOnSubscribe<MucVoteResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucVoteResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send do vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                String myJid = AppConfigManager.getInstance().getUsername();
                MucVoteIQ iq = null;
                iq = new MucVoteIQ(mucName, myJid, mucVoteId, voteContent, voteComment);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send do vote  detail ");
                }
                MucVoteIQ result = null;
                try {
                    result = (MucVoteIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){

                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send do vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                // Unlike the other vote calls, a missing response body is turned into an error
                // rather than emitted.
                if(result.getmResponse()==null){
                    e.onError(new AKStrException(StringUtils2.getStrByResId(R.string.unknow_error)));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 处理Vote消息
     * @param packet 消息包
     */
    public void handleMucVoteMessage(Message packet) {
        // Turns an incoming vote or review message into a ChatMessage and stores it with status
        // "success". It then posts ChatMessageFlags and lets NoticeManager dispatch the group
        // session. Packets that do not parse are logged and ignored.
        if (packet == null) {
            AppLogger.w(TAG, "muc vote msg is null");
            return;
        }
        AppLogger.i(TAG, "handle vote msg");
        ChatMessage cmsg = MessageManager.parseGroupVoteReviewMessage(packet);
        if (cmsg != null) {
            cmsg.setStatus("success");
            MessageManager.getInstance().saveIMMessage(cmsg);
            EventBusUtils.sendEvent(new ChatMessageFlags(cmsg, true, false));
            NoticeManager.getInstance().dispatchGroupMsg(cmsg.getFrom(), cmsg.getWith(),false);
        } else {
            AppLogger.i(TAG, "get empty chat message");
        }
    }

    /**
     * 查询群聊的任务列表
     * @param mucName 群聊名称
     * @return 对应的任务列表结果
     */
    public Observable<MucReviewInfoListResponse> queryMucReviewList(String mucName) {
        // Same request pattern and error mapping as createMucVote, listing the group's reviews.
        return Observable.create(new ObservableOnSubscribe<MucReviewInfoListResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucReviewInfoListResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send muc vote list failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucReviewInfoListIQ iq = null;
                iq = new MucReviewInfoListIQ(mucName);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote list ");
                }
                MucReviewInfoListIQ result = null;
                try {
                    result = (MucReviewInfoListIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();

                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote list result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 创建任务
     * @param mucName           群聊名称
     * @param reviewSubject     任务主题
     * @param reviewAttaches    任务附件
     * @param dofoucuses        任务可见人员
     * @param reviewItemOptions 任务评分项
     * @return 创建任务的结果
     */
    public Observable<MucReviewCreateResponse> createMucReview(String mucName, String reviewSubject, List<AttachmentInfo> reviewAttaches, VisiblePersonnel dofoucuses, List<ReviewIndex> reviewItemOptions) {
        // Same request pattern and error mapping as createMucVote. Review items are converted to
        // protobuf first; with no usable items, options stays null.
        return Observable.create(new ObservableOnSubscribe<MucReviewCreateResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucReviewCreateResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send create muc vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucReviewCreateIq iq = null;
                List<MucReviewItem> options=null;
                if(reviewItemOptions!=null){
                    int i=0;
                    for(ReviewIndex r:reviewItemOptions){
                        String title=r.getIndex();
                        String minScore=r.getMin();
                        String maxScore=r.getMax();
                        // Items with an empty title, minimum or maximum are dropped, and the ids
                        // of the kept ones count up from 0 without gaps.
                        if(TextUtils.isEmpty(title)||TextUtils.isEmpty(minScore)||TextUtils.isEmpty(maxScore)){
                            continue;
                        }
                        MucReviewItem.Builder item_r=MucReviewItem.newBuilder();
                        item_r.setName(r.getIndex());
                        item_r.setItemId(i++);
                        // The score range is sent as "min-max" text: min "1" and max "5" gives
                        // "1-5".
                        item_r.setMaxScore(minScore+"-"+maxScore);
                        if(options==null){
                            options=new ArrayList<MucReviewItem>();
                        }
                        options.add(item_r.build());
                    }
                }
                iq = new MucReviewCreateIq(mucName, reviewSubject, reviewAttaches, dofoucuses, options);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send create muc vote ready ");
                }
                MucReviewCreateIq result = null;
                try {
                    result = (MucReviewCreateIq) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send create muc vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 做任务
     * @param mucName     群聊名称
     * @param reviewId    任务ID
     * @param reviewof    任务完成情况
     * @param reviewItems 任务评分结果
     * @return 做任务的结果
     */
    public Observable<MucReviewResponse> doReview(String mucName, long reviewId, String reviewof, List<MucReviewItem> reviewItems) {
        // Same request pattern and error mapping as createMucVote. It submits my username, the
        // completion text and the item scores for one review.
        return Observable.create(new ObservableOnSubscribe<MucReviewResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucReviewResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send do vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                String myJid = AppConfigManager.getInstance().getUsername();
                MucReviewIQ iq = null;
                iq = new MucReviewIQ(mucName, myJid, reviewId, reviewof, reviewItems);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send do vote  detail ");
                }
                MucReviewIQ result = null;
                try {
                    result = (MucReviewIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send do vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }
    /**
     * 删除任务
     * @param mucName 群聊名称
     * @param mucReviewId 任务ID
     * @return 任务删除的结果
     */
    public Observable<MucReviewDeleteResponse> deleteMucReview(String mucName, long mucReviewId) {
        // Same request pattern and error mapping as createMucVote, deleting one review by id.
        return Observable.create(new ObservableOnSubscribe<MucReviewDeleteResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucReviewDeleteResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send delete muc vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucReviewDeleteIq iq = null;
                iq = new MucReviewDeleteIq(mucName, mucReviewId);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when delete muc vote  ");
                }
                MucReviewDeleteIq result = null;
                try {
                    result = (MucReviewDeleteIq) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send delete muc vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 任务信息查询
     * @param mucName 群聊名称
     * @param mucReviewId 任务ID
     * @return 任务查询的结果
     */
    public Observable<MucReviewInfoQueryResponse> queryMucReviewInfo(String mucName, long mucReviewId) {
        // Same request pattern and error mapping as createMucVote, fetching one review's details.
        return Observable.create(new ObservableOnSubscribe<MucReviewInfoQueryResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucReviewInfoQueryResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send muc vote info failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucReviewInfoQueryIQ iq = null;
                iq = new MucReviewInfoQueryIQ(mucName, mucReviewId);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote info");
                }
                MucReviewInfoQueryIQ result = null;
                try {
                    result = (MucReviewInfoQueryIQ) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send muc vote info result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 关闭任务
     * @param mucName 群聊名称
     * @param mucReviewId 任务ID
     * @return 关闭任务的结果
     */
    public Observable<MucReviewCloseResponse> closeMucReview(String mucName, long mucReviewId){
        // Same request pattern and error mapping as createMucVote, closing one review by id.
        return Observable.create(new ObservableOnSubscribe<MucReviewCloseResponse>() {
            @Override
            public void subscribe(ObservableEmitter<MucReviewCloseResponse> e) throws Exception {
                XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
                if (con == null) {
                    AppLogger.w(TAG, "connection is null send close muc vote failed");
                    e.onError(new IQException(IQException.OFFLINE));
                    return;
                }
                MucReviewCloseIq iq = null;
                iq = new MucReviewCloseIq(mucName, mucReviewId);
                StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
                StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
                try {
                    con.sendStanza(iq);
                } catch (Exception e_a) {
                    e_a.printStackTrace();
                    AppLogger.w(TAG, "encounter excp(fail) when send close muc vote  ");
                }
                MucReviewCloseIq result = null;
                try {
                    result = (MucReviewCloseIq) stanzaCollector
                            .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    stanzaCollector.cancel();
                } catch (Exception e_a) {
                    stanzaCollector.cancel();
                    e_a.printStackTrace();
                    if(e_a instanceof ClassCastException){
                        e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                        return;
                    }
                    AppLogger.w(TAG, "encounter excp(fail) when send close muc vote result");
                }
                if (result == null) {
                    e.onError(new IQException(IQException.TIMEOUT));
                    return;
                }
                e.onNext(result.getmResponse());
                e.onComplete();
            }
        });
    }

    /**
     * 判断某群是否正在进行请求入群操作
     *
     * @param simpleName 群聊名称
     * @return 是否在临时组中
     */
    public boolean isGroupInTempCache(String simpleName) {
        // True when a search result for this simple name is cached, matched by hashCode. An empty
        // name or no cache gives false.
        if(TextUtils.isEmpty(simpleName)){
            return false;
        }
        if (tempGroups == null) {
            return false;
        }
        Group temp = tempGroups.get(simpleName.hashCode());
        return temp == null ? false : true;
    }

    /**
     * 检查登陆、群组等是否允许发消息
     */
    public static String checkSendGroupMessage(String withName, String typeName) {
        // Returns a localised reason why a message of typeName cannot be sent to the group, or the
        // marker "C-S-M-P" when sending is allowed. Checks run in order: security mode,
        // membership, then the mute and audio-only rules.
        if (!AKeyManager.isSecurity()) {
            return StringUtils2.getStrByResId(R.string.no_sec_mode_forbidden_send_msg);
        }

        GroupManager groupManager = GroupManager.getInstance();

        if (!groupManager.isGroupExist(withName)) {
            return StringUtils2.getStrByResId(R.string.you_not_in_group);
        }

        Group g = groupManager.getGroupBySimpleName(withName);
        if (g == null) {
            return StringUtils2.getStrByResId(R.string.not_in_this_chat);
        }

        // Owners and managers pass the mute, but an audio-only group still requires typeName
        // "audio" from them too.
        if (g.isOnlyOwnerVoice()) {
            if (!g.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                return StringUtils2.getStrByResId(R.string.group_banned_select_mode);
            } else if (g.isOnlyAudio() && !"audio".equals(typeName)) {
                return StringUtils2.getStrByResId(R.string.group_audio_select_mode);
            }
        } else {
            if (g.isOnlyAudio() && !"audio".equals(typeName)) {
                return StringUtils2.getStrByResId(R.string.group_audio_select_mode);
            }
        }
        return "C-S-M-P";
    }

    Observable<String> autoJoinRequest;

    /**
     * Runs the auto-join flow on the io scheduler and delivers to
     * AkeyChatUtils.autoJoinMucSubscriber on the main thread. It polls every 100 ms until online,
     * runs the stored join request, then polls every 100 ms until groupName is cached. It does
     * nothing unless both the request and the subscriber are set. Both polls keep waiting until
     * their condition holds.
     */
    public void checkRequestJoinMUC(String groupName) {
        if(autoJoinRequest==null){
            return;
        }
        if (AkeyChatUtils.autoJoinMucSubscriber == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                AppLogger.i(TAG,"check auto join mcu,-1,"+Thread.currentThread().getName());
                boolean cached=true;
                do {
                    cached=AppConfigManager.getInstance().isOnline();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    AppLogger.i(TAG,"check auto join group,is group exist?"+cached);
                } while (!cached);// 等待上线
                AppLogger.i(TAG,"check auto join group,-2");
                e.onNext("ok");
                e.onComplete();
            }
        }).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                // The stored request from requestAutoJoinMUC is subscribed here, so the join is
                // sent only after the online wait.
                return autoJoinRequest;
            }
        }).map(new Function<String, String>() {
            @Override
            public String apply(String s) throws Exception {
                boolean cached=false;
                do {
                    cached= isGroupExist(groupName);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    AppLogger.i(TAG,"check auto join group,is group exist?"+cached);
                } while (!cached);// 等待群缓存中出现该群
                return s;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AkeyChatUtils.autoJoinMucSubscriber);
    }

    /**
     * Disposes the running subscription if there is one and clears both the subscriber and the
     * stored request. A later checkRequestJoinMUC then does nothing until requestAutoJoinMUC is
     * called again.
     */
    public void clearAutoJoinMUCRequest(){
        if (AkeyChatUtils.autoJoinMucSubscriber != null && AkeyChatUtils.autoJoinMucSubscriber.disposable != null) {
            if (!AkeyChatUtils.autoJoinMucSubscriber.disposable.isDisposed()) {
                AkeyChatUtils.autoJoinMucSubscriber.disposable.dispose();
            }
            AkeyChatUtils.autoJoinMucSubscriber = null;
        }
        autoJoinRequest=null;
    }

    /**
     * Only builds the cold Observable and stores it; nothing is sent until checkRequestJoinMUC
     * subscribes. When run, it searches for the room, sends a join request with an empty reason,
     * creates the request notice and emits "success". Failures arrive as RuntimeException.
     */
    public void requestAutoJoinMUC(String groupName){
        AppLogger.i(TAG,"check auto join muc:"+groupName);
        autoJoinRequest=Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
               // The search also fills tempGroups, which the notice step below reads back.
               Object obj=queryStrangeGroupFromServer(groupName);
                Group g=null;
                if(obj instanceof SparseArray<?>){
                    SparseArray<Group> gs = (SparseArray<Group>)obj;
                    for(int i=0;i<gs.size();i++){
                        g=gs.get(gs.keyAt(i));
                        if(groupName.equals(g.getSimpleName())){
                            break;
                        }
                    }
                }
                if(g==null){
                    e.onError(new RuntimeException("g is null"));
                    return;
                }
                // The request reason is left empty for automatic joins.
                String reason="";
                String result=sendJoinGroupRequest(groupName,reason);
                if("success".equals(result)){
                    Group tempGroup = getOneGroupFromTempGroup(groupName);
                    if(tempGroup==null){
                        AppLogger.w(TAG,"g is null not generate notice");
                        return;
                    }
                    NoticeManager.getInstance().newGroupRequestNotice1(tempGroup, AppConfigManager.getInstance().getUsername());
                    e.onNext(result);
                    e.onComplete();
                }else{
                    e.onError(new RuntimeException(result));
                    return;
                }
            }
        });
    }

    /**
     * 是否允许远程销毁群(远程撤回)
     */
    public boolean isAllowRemoteDestroy(String groupName,String fromWhom){
        // Owners and managers may always remotely destroy messages; everyone else only when the
        // group allows it. Null arguments or an unknown group give false. Full and simple names
        // are both accepted.
        if(groupName==null||fromWhom==null){
            return false;
        }
        String realName=groupName.contains("@")?groupName.split("@")[0]:groupName;
        Group g=getGroupBySimpleName(realName);
        if(g==null){
            return false;
        }
        if(g.isOwnerOrManager(fromWhom)){
            return true;
        }
       return g.isAllowRemoteDestroy();
    }

    /**
     * 黑板报权限
     */
    public boolean isAllowSendBlackboard(String groupName,String fromWhom){
        // Owners and managers may always post to the blackboard; others only when it is not
        // forbidden. Null arguments or an unknown group give false.
        if(groupName==null||fromWhom==null){
            return false;
        }
        String realName=groupName.contains("@")?groupName.split("@")[0]:groupName;
        Group g=getGroupBySimpleName(realName);
        if(g==null){
            return false;
        }
        if(g.isOwnerOrManager(fromWhom)){
            return true;
        }
        return !g.isForbiddenBlackBoard();
    }

    // 更新群置顶时间（内存和数据库）
    private int stickGroupSession(String groupName,long time){
        // Sets the stick time in memory, sends a StickBotEvent, then updates the row matched on
        // group_name. groupName therefore needs to be the full JID, while the cache lookup uses
        // its simple part. Returns -1 for an unknown group or missing DB, else the number of rows
        // updated.
        Group g = getGroupBySimpleName(groupName.split("@")[0]);
        if (g == null) {
            AppLogger.w(TAG, "the group is not friend:" + groupName);
            return -1;
        }
        g.setStick(time);
        //更新内存需要通知
        EventBusUtils.sendEvent(new StickBotEvent("stick-group-event"));
        int ret=0;
        ret = updateGroupStickInDb(groupName, time);
        AppLogger.i(TAG, "check update group stick time ret:" + ret+",time:"+time+",name:"+groupName);
        return ret;
    }

    /**
     * Queued on the worker; the returned count is discarded.
     */
    public void stickGroupSessionAsync(final String groupName,final long time){
        addGroupManagerWork(()->stickGroupSession(groupName,time));
    }

    /**
     * Runs stickGroupSession on the subscribing thread and emits its row count or -1.
     */
    public Observable<Integer> stickGroupSessionWithRx(final String groupName, final long time) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                e.onNext(stickGroupSession(groupName, time));
                e.onComplete();
            }
        });
    }

    /**
     * Writes only the stick column, matched on the full group name.
     */
    private int updateGroupStickInDb(String groupName,long time) {
        if (dbHelper == null) {
            AppLogger.w(TAG, "db helper is null");
            return -1;
        }
        int ret = -1;
        ContentValues cv = new ContentValues();
        cv.put("stick", time);
        ret = dbHelper.update("groups", cv, "group_name=?",
                new String[]{groupName});
        return ret;
    }

    /**
     * Fetches the group's private key bundle, with mucName as the simple name. On a matching reply
     * the bundle is stored on the cached group, the whole row is rewritten, and the bundle is
     * returned. Any other reply or failure gives null.
     */
    public E2EKeysPrivateBundle queryGroupPrivateKeyBundle(String mucName){
        Stanza packet=null;
        try {
              packet=ConnectionManager.Companion.getInstance().sendIQDirectly(new MucRoomKeysBundleQueryIQ(mucName));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG,"query key bundle failed");
            return null;
        }
        // Any reply of another class, including an error, gives null.
        if(packet instanceof MucRoomKeysBundleQueryIQ){
            MucroomE2EKeyBundleQueryResponse response=((MucRoomKeysBundleQueryIQ) packet)
                    .getProtoResponse();
            Group g=getGroupBySimpleName(mucName);
            if(g!=null){
                g.setmKeyBundle(response.getKeybundle());
                try{
                    updateWholeGroupInfoInDB(g);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return response.getKeybundle();
        }else{
            AppLogger.w(TAG,"can't get group : "+mucName+"'s key bundle");
            return null;
        }
    }

    /**
     * Marks, or with isCancel unmarks, one message as an attention message on the server,
     * identified by its sequence number. Returns null without sending when msg, my user or a
     * positive sequence number is missing. Otherwise the Observable emits 0 or fails with an
     * AKStrException carrying the server's description.
     */
    public Observable<Integer> modifyAttentionMsg(ChatMessage msg,final boolean isCancel) {
        if(msg==null){
            AppLogger.w(TAG,"msg is null add attention failed");
            return null;
        }
        User me=UserManager.getInstance().getUserMe();
        if(me==null){
            AppLogger.w(TAG,"use me is null");
            return null;
        }
        String from=StringUtils2.getSessionIdByName(msg.getWith(), me.getName());
        long seqNo = msg.getmSeqNO();
        // Sequence numbers below 1 do not identify a server message, so no request is built.
        if (seqNo < 1) {
            AppLogger.w(TAG, "illegal seq do not continue");
            return null;
        }
        List<Long> seqNumbers = new ArrayList<Long>();
        seqNumbers.add(seqNo);
        AttentionMessageManagementIq setInfoIq = new AttentionMessageManagementIq(from,
                seqNumbers, isCancel);
        // Nothing is sent until a subscriber attaches to the Observable returned by sendIQWithRx.
        return ConnectionManager.Companion.getInstance().sendIQWithRx(setInfoIq).map(new Function<Stanza, Integer>() {
            @Override
            public Integer apply(Stanza stanza) throws Exception {
                if(!(stanza instanceof AttentionMessageManagementIq)){
                    throw  new AKStrException(StringUtils2.getStrByResId(R.string.unknow_error));
                }
                AttentionMessageManagementIq result=(AttentionMessageManagementIq)stanza;
                Akeychat.OpBaseResult opResult=result.getmResponse().getResult();
                int retCode=opResult.getReturnCode();
                if(retCode!=0){
                    throw new AKStrException(opResult.getDescription());
                }
                return retCode;
            }
        });
    }

    /**
     * 是否会因为群权限问题限制发言(禁言，仅语音模式)
     * @param groupName 群名
     */
    public boolean isLimitedInBanMode(String groupName){
        Group groupA=getGroupBySimpleName(groupName.contains("conference.")?getSimpleNameByGroupname(groupName)
                :groupName);
        User me=UserManager.getInstance().getUserMe();
        if(me==null||groupA==null){
            AppLogger.w(TAG,"me or g is null:"+groupA);
            return false;
        }
        // In a muted group, owners and managers get false here even if the group is also
        // audio-only.
        if(groupA.isOnlyOwnerVoice()){
            return !groupA.isOwnerOrManager(me.getJID());
        }
        if(groupA.isOnlyAudio()){
            return true;
        }
        return false;
    }

    public boolean isLimitedByMemberHideProperty(String groupName){
        // Returns true (limited) when the group or my user is unknown. Owners and managers are
        // never limited, and others follow the member-hide flag. groupName must be the simple
        // name.
        Group g=getGroupBySimpleName(groupName);
        if(g==null){
            AppLogger.w(TAG,"group is null:"+groupName);
            return true;
        }
        User me=UserManager.getInstance().getUserMe();
        if(me==null){
            AppLogger.w(TAG,"user me is null:"+groupName);
            return true;
        }
        if(g.isOwnerOrManager(me.getJID())){
            return false;
        }
        return g.isMemberHide();
    }

}
