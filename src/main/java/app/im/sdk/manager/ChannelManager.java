/*
 * Keeps the app's followed channels in an in-memory map backed by the local "channels" table, with
 * a second map for channels seen only in server search results. init loads the table into memory,
 * and then the follow and unfollow presence handlers and the sync-response handler update both the
 * map and the table, comparing channel-list version codes through SyncManager to decide between
 * recording a new version and starting a full resync. Outgoing follow, unfollow, search and
 * article requests are sent as IQs through ConnectionManager and returned as RxJava Observables
 * whose map step turns the protobuf replies into ChannelInfo or article objects. Stick times are
 * kept in memory and in the stick_time column, and two built-in inner ids get fixed stick values
 * unless they were explicitly unstuck with -1.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.StickBotEvent;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.im.module.ChannelInfo;
import app.im.module.IMMessage;
import app.smack.ChannelArticleHistoryIQ;
import app.smack.ChannelQueryIQ;
import app.smack.ChannelSubscribeExtension;
import app.smack.SubscribeChannelIQ;
import app.smack.TopArticleIQ;
import app.smack.UnfollowChannelIQ;
import app.smack.UnfollowChannelPresence;
import ak.event.LabelPair;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * The single enum constant makes this a process-wide singleton, so every caller of getSingleton
 * shares the maps, helper and cache below.
 */
public enum ChannelManager {

    SingleTon;

    public static ChannelManager getSingleton() {
        return SingleTon;
    }

    /**
     * Log tag used by every AppLogger call in this class.
     */
    private String tag = "ChannelManager";

    /**
     * Set by init. getDbHelper fetches it again when null, but insert, batchUpdate, update,
     * batchDeleteChannel and deleteAChannelFormDB read the field directly and only log when it is
     * null.
     */
    private DataBaseHelper dbHelper;

    /**
     * Followed channels keyed by ChannelInfo.name. Membership here is what isFollowChannel reports
     * as followed, and the handlers below keep it in step with the channels table.
     */
    private ConcurrentHashMap<String, ChannelInfo> channelMap;

    /**
     * Channels returned by server queries that are not in channelMap. They are held only in memory
     * and are looked up again by getChannelAnyway and generateAKChannelByProtoData, so a later
     * conversion reuses the same object.
     */
    private ConcurrentHashMap<String, ChannelInfo> tempChannelMap;

    /**
     * Fetches the helper again whenever the field is still null, so query and stick-time paths
     * work even if init has not set it.
     */
    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            AppLogger.w(tag, "dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Lazy creation lets putChannelIntoMap work before init has run.
     */
    private void ensureChannelMap() {
        if (channelMap == null) {
            channelMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Lazy creation lets putChannelIntoTempMap work at any time. init does not create or clear
     * this map.
     */
    private void ensureTempChannelMap() {
        if (tempChannelMap == null) {
            tempChannelMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Replaces channelMap with a new map of initial capacity 32, so any entries put before this
     * call are dropped. tempChannelMap is left as it is.
     */
    public void init() {
        dbHelper = DataBaseHelper.getDataBaseHelper();
        int capacity = 32;
        channelMap = new ConcurrentHashMap<>(capacity);
        // Each row goes through channelFromCursor, which also applies the fixed stick times for
        // the two built-in channels.
        List<ChannelInfo> channels = queryForList((cursor, i) -> {
            return channelFromCursor(cursor);
        }, "SELECT * FROM channels", null);
        // On a null result the new map stays empty and no channel counts as followed.
        if (channels == null) {
            AppLogger.w(tag, "load nothing channels from db");
            return;
        }

        for (ChannelInfo channelInfo : channels) {
            putChannelIntoMap(channelInfo);
        }
    }

    /**
     * A later put with the same name replaces the earlier object.
     */
    public void putChannelIntoMap(ChannelInfo channel) {
        if (channel == null) {
            AppLogger.w(tag, "info is null");
            return;
        }
        ensureChannelMap();
        channelMap.put(channel.name, channel);
    }

    /**
     * Returns true only when an entry with that name was present and removed.
     */
    public boolean removeChannelFromMap(String name) {
        boolean succ = false;
        if (name == null) {
            AppLogger.w(tag, "remove failed for null name");
            return false;
        }
        if (channelMap == null) {
            AppLogger.w(tag, "remove failed for null map");
            return false;
        }
        succ = channelMap.remove(name) == null ? false : true;
        return succ;
    }

    public void putChannelIntoTempMap(ChannelInfo channel) {
        if (channel == null) {
            AppLogger.w(tag, "info is null");
            return;
        }
        ensureTempChannelMap();
        tempChannelMap.put(channel.name, channel);
    }

    /**
     * Returns null both before init and for a name that is not followed, so callers cannot tell
     * the two cases apart.
     */
    public ChannelInfo getChannelByName(String name) {

        if (channelMap == null) {
            return null;
        }

        if (name == null) {
            AppLogger.w(tag, "you want get  a channel but give me null name");
            return null;
        }

        return channelMap.get(name);
    }

    /**
     * A followed channel wins over a temporary one with the same key.
     */
    public ChannelInfo getChannelAnyway(String innerId) {
        ChannelInfo channel = getChannelByName(innerId);

        if (channel == null) {
            channel = getTempChannelByName(innerId);
        }

        return channel;
    }

    public ChannelInfo getTempChannelByName(String name) {
        if (tempChannelMap == null) {
            AppLogger.w(tag, "current temp channel map is null:" + name);
            return null;
        }

        if (name == null) {
            AppLogger.w(tag, "you want get a tmp channel but give me null name");
            return null;
        }

        return tempChannelMap.get(name);
    }

    /**
     * Reuses the object already in channelMap, or else the one in tempChannelMap, and changes its
     * fields in place, so anyone holding that instance sees the new values at once. A fresh
     * ChannelInfo is created only when neither map has one. Fields the proto does not carry keep
     * their earlier values. The result is not put into either map here.
     */
    public ChannelInfo generateAKChannelByProtoData(Akeychat.ChannelInfo protoChannel) {

        if (protoChannel == null) {
            AppLogger.w(tag, "channel info is null");
            return null;
        }

        ChannelInfo info = null;
        String innerId = protoChannel.getInnerId();

        info = getChannelByName(innerId);

        if (info == null) {
            info = getTempChannelByName(innerId);
        }

        if (info == null) {
            info = new ChannelInfo(innerId);
        }

        if (protoChannel.hasVersioncode()) {
            // The proto's version code is stored in the id field, which toContentValues writes to
            // the version_code column.
            info.id = protoChannel.getVersioncode();
        }

        if (protoChannel.hasName()) {
            info.nick = protoChannel.getName();
        }

        if (protoChannel.hasChannelId()) {
            info.channelId = protoChannel.getChannelId();
        }

        if (protoChannel.hasTitleImgKey()) {
            info.avatarKey = protoChannel.getTitleImgKey();
        }

        if (protoChannel.hasDescription()) {
            info.description = protoChannel.getDescription();
        }

        if (protoChannel.hasOrganization()) {
            info.org = protoChannel.getOrganization();
        }

        if (protoChannel.hasOrganizationDescription()) {
            info.orgDes = protoChannel.getOrganizationDescription();
        }

        if (protoChannel.hasManager()) {
            info.manager = protoChannel.getManager();
        }

        if (protoChannel.hasCreateTime()) {
            info.createTime = protoChannel.getCreateTime();
        }


        if (protoChannel.hasUpdateTime()) {
            info.updateTime = protoChannel.getUpdateTime();
        }

        // built-in channels keep a fixed stick time unless they were unstuck (-1)
        if ("114c566ee8014cddbe76d6cf55a95644".equals(info.name)) {
            // Stick time is never read from the proto. Other channels keep the value the reused
            // object already had, and the two built-in ids are forced to their constants unless
            // stickChannel stored -1 for them.
            if (info.stickTime != -1) {
                info.stickTime = 6666666666666L;
            }
        } else if ("9931bc35e8c14db0aa498ed805fbd0a8".equals(info.name)) {
            if (info.stickTime != -1) {
                info.stickTime = 3333333333333L;
            }
        }

        return info;
    }

    /**
     * Observable.create defers the copy until subscription, so the emitted list is a snapshot of
     * the map's values at that moment. ConcurrentHashMap iteration tolerates puts and removes
     * running at the same time. With no map yet, an empty list is emitted.
     */
    public Observable<ArrayList<ChannelInfo>> getChannelList() {

        return Observable.create((emitter) -> {
            ArrayList<ChannelInfo> list = new ArrayList<>();
            if (this.channelMap == null) {
                emitter.onNext(list);
                emitter.onComplete();
                return;
            }

            for (Map.Entry<String, ChannelInfo> entry : channelMap.entrySet()) {
                list.add(entry.getValue());
            }

            emitter.onNext(list);
            emitter.onComplete();
        });

    }

    /**
     * Builds on getChannelList, so the sort also happens only when the Observable is subscribed.
     */
    public Observable<ArrayList<ChannelInfo>> getSortedChannelListByNickname() {
        return getChannelList()
                .map(list -> {
                    // A null or empty list becomes a new empty list.
                    if (list == null || list.size() == 0) {
                        return new ArrayList<ChannelInfo>(0);
                    }

                    // Sorts in place by getPY, ignoring case. The list is a fresh copy, so
                    // channelMap itself is not reordered. The comparator only clamps the
                    // compareToIgnoreCase result to -1, 0 or 1.
                    Collections.sort(list, (o1, o2) -> {
                        // 根据unicode 比较大小
                        int ret = o1.getPY().compareToIgnoreCase(o2.getPY());
                        if (ret > 0) {
                            return 1;
                        } else if (ret < 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    });

                    return list;
                });
    }

    /**
     * Returns the live map, not a copy. It is null before init or before the first put.
     */
    public ConcurrentHashMap<String, ChannelInfo> getChannelMap() {
        return channelMap;
    }

    /**
     * Accepts a bare inner id or an id with a suffix. Only the part before the first "@" is looked
     * up, so "abc@host" is checked as "abc".
     */
    public boolean isFollowChannel(String name) {

        boolean isFollow = false;

        if (channelMap == null) {
            AppLogger.w(tag, "empty map");
            return false;
        }

        if (name == null) {
            AppLogger.w(tag, "empty channel name");
            return false;
        }

        if (name.contains("@")) {
            String[] names = name.split("@");
            if (names != null && names.length > 0) {
                name = names[0];
            }
        }

        isFollow = channelMap.containsKey(name);
        return isFollow;
    }


    /**
     * Sends the unfollow IQ through ConnectionManager and maps the reply, cast to
     * UnfollowChannelIQ, to its result. The local map and table are not touched here;
     * handleUnFollowPresence does that removal.
     */
    public Observable<Akeychat.OpBaseResult> unfollowChannel(String channelInnerId) {
        UnfollowChannelIQ iq = new UnfollowChannelIQ(channelInnerId);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq).map(new Function<Stanza, Akeychat.OpBaseResult>() {
            @Override
            public Akeychat.OpBaseResult apply(@io.reactivex.annotations.NonNull Stanza stanza) throws Exception {
                return ((UnfollowChannelIQ) stanza).getmProtoResponse().getResult();
            }
        });
    }

    /**
     * Uses the same pattern to subscribe by qrcode. Adding the channel locally is done by
     * handleFollowPresence.
     */
    public Observable<Akeychat.OpBaseResult> followChannel(String qrcode) {
        SubscribeChannelIQ iq = new SubscribeChannelIQ(qrcode);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq)
                .map(new Function<Stanza, Akeychat.OpBaseResult>() {
                    @Override
                    public Akeychat.OpBaseResult apply(@io.reactivex.annotations.NonNull Stanza stanza) throws Exception {
                        return ((SubscribeChannelIQ) stanza).getmProtoResponse().getResult();
                    }
                });
    }

    /**
     * 根据inner id来查其是否已经follow
     */
    public Observable<ArrayList<ChannelInfo>> searchChannelFromServer(String query, Akeychat.ChannelQueryRequestType queryRequestType) {

        // Answers locally only for an inner-id query of a channel that is already followed. The
        // map key is derived with StringUtils2.getUserNameByJid, while isFollowChannel strips the
        // "@" part itself. Every other query goes to the server.
        if (this.isFollowChannel(query) && queryRequestType == Akeychat.ChannelQueryRequestType.ChannelInnerIdType) {
            return Observable.create((emitter) -> {
                ChannelInfo channel = ChannelManager.this.getChannelByName(StringUtils2.getUserNameByJid(query));
                ArrayList<ChannelInfo> list = new ArrayList(1);
                list.add(channel);
                emitter.onNext(list);
                emitter.onComplete();
            });
        } else {
            return this.queryChannelFromServer(query, queryRequestType);
        }
    }

    /**
     * Every proto channel goes through generateAKChannelByProtoData, so followed channels are
     * refreshed in place inside channelMap and unknown ones are kept in tempChannelMap. Null
     * conversions are skipped, and the server's order is kept.
     */
    public Observable<ArrayList<ChannelInfo>> queryChannelFromServer(String content, Akeychat.ChannelQueryRequestType queryRequestType) {
        ChannelQueryIQ iq = new ChannelQueryIQ(content, queryRequestType);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq)
                .map(new Function<Stanza, ArrayList<ChannelInfo>>() {
                    @Override
                    public ArrayList<ChannelInfo> apply(@io.reactivex.annotations.NonNull Stanza stanza) throws Exception {
                        ChannelQueryIQ channelQueryIQ = (ChannelQueryIQ) stanza;
                        List<Akeychat.ChannelInfo> channelInfos = channelQueryIQ.getmResponse().getChannelsList();
                        ArrayList<ChannelInfo> list = new ArrayList<>();
                        for (Akeychat.ChannelInfo channelInfo : channelInfos) {
                            ChannelInfo info = generateAKChannelByProtoData(channelInfo);
                            if (info == null) {
                                continue;
                            }

                            boolean exist = isFollowChannel(info.name);

                            if (!exist) {
                                putChannelIntoTempMap(info);
                            }
                            list.add(info);
                        }
                        return list;
                    }
                });
    }

    /**
     * Handles a pushed notice that a channel was followed. The channel is added to memory, saved
     * to the table and announced by event. The pushed channel-list version decides whether to
     * record it or run a full resync.
     */
    public void handleFollowPresence(ChannelSubscribeExtension presence) {

        if (presence == null) {
            AppLogger.w(tag, "xmpp presence is null");
            return;
        }

        Akeychat.ChannelSubscribePrecense precense = presence.getSubscribedMessage();

        if (precense == null) {
            AppLogger.w(tag, "proto presence is null");
            return;
        }

        Akeychat.ChannelInfo protoChannel = precense.getChannelInfo();
        ChannelInfo channel = generateAKChannelByProtoData(protoChannel);
        if (channel == null) {
            AppLogger.w(tag, "ak channel is null");
            return;
        }

        // The channel enters the map before the version lookup, so it stays visible in memory even
        // when the method returns early because no version was found.
        putChannelIntoMap(channel);

        ArrayList<String> syncInfoList = new ArrayList<>();
        syncInfoList.add("channel_info");

        long channelVersionCode = precense.getSubscriberChannelsVersioncode();
        // Reads the local version of the "channel_info" sync entry. The value of the first
        // SparseArray entry is taken as that version.
        SparseArray<Long> syncMap = SyncManager.getSingleton().getSyncInfoVersionCode(syncInfoList);
        long verCode;

        if (syncMap == null) {
            AppLogger.w(tag, "get channel version code is null");
            return;
        } else {
            verCode = syncMap.get(syncMap.keyAt(0));
            AppLogger.i(tag, "local ver code:" + verCode + "," + channelVersionCode);
        }

        // Runs only after a local version was read, so an early return leaves the channel in
        // memory but not in the table.
        saveChannelIntoDB(channel);

        // The push is applied on its own only when versions advance by exactly one. For example,
        // local 7 with pushed 8 just records 8, while local 7 with pushed 10, or an equal value,
        // starts syncChannelListInfo(10) for the whole list.
        if (verCode + 1 == channelVersionCode) {
            SyncManager.getSingleton().updateSyncInfo("channel_info", channelVersionCode);
        } else {
            SyncManager.getSingleton().syncChannelListInfo(channelVersionCode);
        }

        // Posts a LabelPair event carrying the channel name so listeners can refresh.
        EventBusUtils.sendEvent(new LabelPair(channel.name, "asdfasf"));
    }

    /**
     * Mirrors handleFollowPresence for an unfollow push. After the version check it also removes
     * the table row, the chat history, the session and the in-memory entry.
     */
    public void handleUnFollowPresence(UnfollowChannelPresence presence) {
        if (presence == null) {
            AppLogger.w(tag, "xmpp presence is null");
            return;
        }

        Akeychat.ChannelUnSubscribePrecense precense = presence.getSubscribedMessage();

        if (precense == null) {
            AppLogger.w(tag, "proto presence is null");
            return;
        }

        // Despite the variable name, this holds the channel inner id, used as the map key and the
        // inner_id column value.
        String nickName = precense.getChannelInnerId();

        removeChannelFromMap(nickName);

        ArrayList<String> syncInfoList = new ArrayList<>();
        syncInfoList.add("channel_info");

        long channelVersionCode = precense.getSubscriberChannelsVersioncode();
        SparseArray<Long> syncMap = SyncManager.getSingleton().getSyncInfoVersionCode(syncInfoList);
        long verCode;

        if (syncMap == null) {
            AppLogger.i(tag, "get channel version code is null");
            return;
        } else {
            verCode = syncMap.get(syncMap.keyAt(0));
            AppLogger.w(tag, "local channel ver code:" + verCode + "," + channelVersionCode);
        }

        // Runs only once the local version was read. On the early return above, only the in-memory
        // entry has been removed.
        deleteAChannelFormDB(nickName);

        removeChannelFromMap(nickName);

        if (verCode + 1 == channelVersionCode) {
            SyncManager.getSingleton().updateSyncInfo("channel_info", channelVersionCode);
        } else {
            SyncManager.getSingleton().syncChannelListInfo(channelVersionCode);
        }


        // Chat history and the session are keyed by the channel JID built from the inner id, not
        // by the bare id.
        String name = AkeyChatUtils.getChannelJid(nickName);

        MessageManager.getInstance().delChatHisByName(name);

        SessionManager.getInstance().deleteLocalSession(name);

        EventBusUtils.sendEvent(new LabelPair(nickName, "vadfasf"));
    }

    /**
     * Applies a channel-list diff from the server. Added channels are split into new ones and ones
     * already followed, deleted names are removed, and the new version is recorded. The
     * Disposables from subscribe are dropped, hence the lint suppression.
     */
    @SuppressLint("CheckResult")
    public int handleSyncChannelInfoResponse(Akeychat.ChannelsSyncResponse response) {
        if (response.getAddChannelsCount() > 0) {
            List<Akeychat.ChannelInfo> channelInfos = response.getAddChannelsList();
            ArrayList<ChannelInfo> addChannelList = new ArrayList<>();
            ArrayList<ChannelInfo> updateChannelList = new ArrayList<>();

            for (Akeychat.ChannelInfo protoChannelInfo : channelInfos) {
                // Conversion already updates a followed channel's in-memory object. The follow
                // check then only decides whether its row is updated or inserted.
                ChannelInfo channelInfo = generateAKChannelByProtoData(protoChannelInfo);
                if (isFollowChannel(protoChannelInfo.getInnerId())) {
                    updateChannelList.add(channelInfo);
                    AppLogger.w(tag, "exist in local:" + protoChannelInfo.getName() + "," + protoChannelInfo.getInnerId());
                } else {
                    addChannelList.add(channelInfo);
                    // New channels go into channelMap at once. Their rows are written later on the
                    // io scheduler.
                    putChannelIntoMap(channelInfo);
                }
            }

            if (addChannelList.size() > 0) {
                long delay = 0;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // A zero-delay timer on Schedulers.io() moves the table write off the calling
                // thread, so this method returns before the write ends.
                Observable.timer(delay, unit, Schedulers.io())
                        .subscribe(time -> {
                            batchSaveChannel(addChannelList);
                        });
            }

            if (updateChannelList.size() > 0) {
                long delay = 0;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                Observable.timer(delay, unit, Schedulers.io())
                        .subscribe(time -> {
                            batchUpdateChannelsInDb(updateChannelList);
                        });
            }
        }

        if (response.getDeleteChannelsCount() > 0) {
            List<String> deleteList = response.getDeleteChannelsList();
            // Memory is cleared synchronously here, and the rows are deleted asynchronously below.
            for (String name : deleteList) {
                removeChannelFromMap(name);
            }

            long delay = 0;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            Observable.timer(delay, unit, Schedulers.io())
                    .subscribe(time -> {
                        batchDeleteChannel(deleteList);
                    });
        }

        // The sync version is recorded right away, even while the table writes above may still be
        // running. The method returns 0 in every case.
        SyncManager.getSingleton().updateSyncInfo("channel_info", response.getVersioncode());
        return 0;
    }

    /**
     * Converts every channel to a row and inserts them in one call to the list form of insert.
     */
    public void batchSaveChannel(ArrayList<ChannelInfo> channelList) {
        if (channelList == null) {
            AppLogger.w(tag, "channel list is null");
            return;
        }

        AppLogger.i(tag, "save channel count: " + channelList.size());

        List<ContentValues> allChannelValues = new ArrayList<>();

        for (ChannelInfo channelInfo : channelList) {

            ContentValues channelValue = toContentValues(channelInfo);

            allChannelValues.add(channelValue);
        }

        // Any exception from the insert is printed and not rethrown, so callers never see a
        // failure.
        try {
            insert(allChannelValues);
            AppLogger.i(tag, "batch save success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one row synchronously on the calling thread. The row id returned by insert is not
     * used.
     */
    public void saveChannelIntoDB(ChannelInfo info) {
        ContentValues channelValue = toContentValues(info);
        insert(channelValue);
    }

    /**
     * Builds one ContentValues and one where-argument array per channel, paired by index, so each
     * row is matched on its own inner_id.
     */
    private void batchUpdateChannelsInDb(ArrayList<ChannelInfo> users) {

        ArrayList<String[]> whereParams = new ArrayList<>();
        List<ContentValues> allValues = new ArrayList<>();

        for (ChannelInfo channelInfo : users) {
            ContentValues values = toContentValues(channelInfo);
            allValues.add(values);

            String[] arr = new String[]{
                    channelInfo.name
            };

            whereParams.add(arr);
        }

        ChannelManager.getSingleton().batchUpdate(allValues, "inner_id=?", whereParams);
    }

    /**
     * Maps ChannelInfo fields to columns. stick_time is not included, so only updateStickTime
     * writes that column.
     */
    private ContentValues toContentValues(ChannelInfo info) {
        ContentValues channelValue = new ContentValues();
        channelValue.put("version_code", info.id);
        channelValue.put("inner_id", info.name);
        channelValue.put("nick", info.nick);
        channelValue.put("channel_id", info.channelId);
        channelValue.put("avatar_key", info.avatarKey);
        channelValue.put("description", info.description);
        channelValue.put("org", info.org);
        channelValue.put("org_des", info.orgDes);
        channelValue.put("manager", info.manager);
        channelValue.put("create_time", info.createTime);
        channelValue.put("update_time", info.updateTime);
        return channelValue;
    }

    /**
     * Hands the whole list to dbHelper.insert in one call, or only logs when no helper is set.
     */
    public void insert(List<ContentValues> allChannelValues) {
        if (dbHelper != null) {
            dbHelper.insert("channels", allChannelValues);
        } else {
            AppLogger.w(tag, "db helper is null,insert failed");
        }
    }

    /**
     * whereParams must line up with allValues by index, one argument array per row.
     */
    public void batchUpdate(List<ContentValues> allValues, String whereCondition
            , ArrayList<String[]> whereParams) {
        if (dbHelper != null) {
            dbHelper.update("channels", allValues, whereCondition, whereParams);
        } else {
            AppLogger.w(tag, "db helper is null,batch update failed");
        }
    }

    /**
     * Rewrites every mapped column of the row whose inner_id equals info.name.
     */
    public void update(ChannelInfo info) {
        if (dbHelper != null) {
            ContentValues values = toContentValues(info);
            String whereCondition = "inner_id=?";
            String[] whereParams = new String[]{
                    info.name,
            };
            dbHelper.update("channels", values, whereCondition, whereParams);
        } else {
            AppLogger.w(tag, "db helper is null,batch update failed");
        }
    }

    /**
     * Returns what dbHelper.insert returns, or -1 when no helper is set.
     */
    public long insert(ContentValues values) {
        if (dbHelper != null) {
            return dbHelper.insert("channels", values);
        } else {
            AppLogger.w(tag, "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Applies the same inner_id=? condition once per name. A null list deletes nothing.
     */
    public void batchDeleteChannel(List<String> names) {
        if (dbHelper != null) {
            if (names == null) {
                AppLogger.w(tag, "want to delete channels but names is null so delete for nothing");
                return;
            }

            AppLogger.w(tag, "will delete channels names:" + names.toString());
            String whereCondition = "inner_id=?";
            dbHelper.deleteByConditions("channels", whereCondition, names);
        } else {
            AppLogger.w(tag, "db helper is null,batch delete failed");
        }
    }

    /**
     * Deletes the single row whose inner_id equals name. A null name deletes nothing.
     */
    public void deleteAChannelFormDB(String name) {
        if (dbHelper != null) {
            if (name == null) {
                AppLogger.w(tag, "want to delete channel but name is null so delete for nothing");
            } else {
                AppLogger.w(tag, "will delete channels names:" + name);
                String whereCondition = "inner_id=?";
                dbHelper.deleteByCondition("channels", whereCondition, new String[]{name});
            }
        } else {
            AppLogger.w(tag, "db helper is null,batch delete failed");
        }
    }

    /**
     * Goes through getDbHelper, so a null helper is fetched again before the query runs.
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper, String sql, String args[]) {
        return getDbHelper().queryForList(rowMapper, sql, args);
    }

    /**
     * Maps one channels row to a new ChannelInfo, reading each column by name.
     */
    private ChannelInfo channelFromCursor(Cursor cursor) {
        ChannelInfo channel;
        String mInnerId = cursor.getString(cursor.getColumnIndex("inner_id"));
        channel = new ChannelInfo(mInnerId);
        channel.id = cursor.getLong(cursor.getColumnIndex("version_code"));
        channel.nick = cursor.getString(cursor.getColumnIndex("nick"));
        channel.channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
        channel.avatarKey = cursor.getString(cursor.getColumnIndex("avatar_key"));
        channel.description = cursor.getString(cursor.getColumnIndex("description"));
        channel.org = cursor.getString(cursor.getColumnIndex("org"));
        channel.orgDes = cursor.getString(cursor.getColumnIndex("org_des"));
        channel.manager = cursor.getString(cursor.getColumnIndex("manager"));
        channel.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        channel.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));

        // For the two built-in ids, any stored value other than -1 is replaced by a fixed
        // constant, so only an explicit unstick (-1) survives a reload. Other channels take the
        // stored value as it is.
        long dbStickTime = cursor.getLong(cursor.getColumnIndex("stick_time"));

        if ("114c566ee8014cddbe76d6cf55a95644".equals(channel.name)) {
            if (dbStickTime != -1) {
                channel.stickTime = 6666666666666L;
            } else {
                channel.stickTime = dbStickTime;
            }
        } else if ("9931bc35e8c14db0aa498ed805fbd0a8".equals(channel.name)) {
            if (dbStickTime != -1) {
                channel.stickTime = 3333333333333L;
            } else {
                channel.stickTime = dbStickTime;
            }
        } else {
            channel.stickTime = dbStickTime;
        }

        return channel;
    }

    /**
     * One page of articles, together with the total count the server reports.
     */
    public static class ArticleQueryResult {
        public long totalCount;
        public ArrayList<IMMessage.ArticleMsgInfo> articles;
    }

    /**
     * Holds only the last successful top-article result. Channel-history queries never overwrite
     * it.
     */
    private ArticleQueryResult cacheData;

    /**
     * Returns null until a top-article query has succeeded.
     */
    public ArticleQueryResult getCacheData() {
        AppLogger.w(tag, "check hash code:" + this.hashCode());
        return cacheData;
    }

    /**
     * A null or empty inner id sends a TopArticleIQ. Otherwise the history of that channel is
     * requested, count items from articleStartId.
     */
    public Observable<ArticleQueryResult> queryArticleList(String channelInnerId, long articleStartId, long count) {
        IQ iq;
        if (TextUtils.isEmpty(channelInnerId)) {
            iq = new TopArticleIQ(articleStartId, count);
        } else {
            iq = new ChannelArticleHistoryIQ(channelInnerId, articleStartId, count);
        }

        return ConnectionManager.Companion.getInstance()
                .sendIQWithRx(iq)
                .map(new Function<Stanza, ArticleQueryResult>() {
                    @Override
                    public ArticleQueryResult apply(@io.reactivex.annotations.NonNull Stanza stanza) throws Exception {
                        List<Akeychat.Article> articleList = null;
                        long total;
                        // The same emptiness test picks the reply type, so the cast always matches
                        // the IQ that was sent.
                        if (TextUtils.isEmpty(channelInnerId)) {
                            TopArticleIQ iq = (TopArticleIQ) stanza;
                            Akeychat.TopArticleQueryResponse response = iq.getmResponse();
                            // A non-zero return code becomes a RuntimeException, which reaches
                            // subscribers as onError with the server's description.
                            if (response.getResult().getReturnCode() != 0) {
                                throw new RuntimeException(response.getResult().getDescription());
                            }
                            articleList = response.getArticlesList();
                            total = response.getTotalCount();
                        } else {
                            ChannelArticleHistoryIQ iq = (ChannelArticleHistoryIQ) stanza;
                            Akeychat.ChannelArticleHistoryQueryResponse response = iq.getmResponse();
                            if (response.getResult().getReturnCode() != 0) {
                                throw new RuntimeException(response.getResult().getDescription());
                            }
                            articleList = response.getArticlesList();
                            total = response.getTotalCount();
                        }

                        // Sized to the reply so each proto article maps to one entry in the same
                        // order.
                        ArrayList<IMMessage.ArticleMsgInfo> articles = new ArrayList<>(articleList.size());

                        for (Akeychat.Article protoArticle : articleList) {
                            IMMessage.ArticleMsgInfo article = articleFromProto(protoArticle);
                            articles.add(article);
                        }

                        ArticleQueryResult result = new ArticleQueryResult();
                        result.totalCount = total;
                        result.articles = articles;

                        // Cached as a side effect of the map step, so it happens only when a
                        // subscriber runs the request.
                        if (TextUtils.isEmpty(channelInnerId)) {
                            cacheData = result;
                        }

                        return result;
                    }
                });
    }

    /**
     * Copies the proto fields one to one. allowForwarding is set only when the proto has it, so
     * otherwise ArticleMsgInfo's default stays.
     */
    private IMMessage.ArticleMsgInfo articleFromProto(Akeychat.Article protoArticle) {
        IMMessage.ArticleMsgInfo article = new IMMessage.ArticleMsgInfo();
        article.articleId = protoArticle.getArticleId();
        article.channelInnerId = protoArticle.getChannelInnerId();
        article.title = protoArticle.getTitle();
        article.digest = protoArticle.getDigest();
        article.titleImgKey = protoArticle.getTitleImgKey();
        article.updateTime = protoArticle.getUpdateTime();
        article.channelName = protoArticle.getChannelName();

        if (protoArticle.hasAllowForwarding()) {
            article.allowForwarding = protoArticle.getAllowForwarding();
        }
        article.shareNames();

        return article;
    }

    /**
     * Only followed channels can be stuck, and -1 is returned otherwise. For the two built-in ids
     * a time of 0 becomes -1, the marker that generateAKChannelByProtoData and channelFromCursor
     * keep. For example, stickChannel(id, 0) stores -1, so after a reload the channel stays
     * unstuck instead of getting its constant.
     */
    public int stickChannel(String innerId, long nowTime) {
        ChannelInfo channelMap = getChannelByName(innerId);
        if (channelMap == null) {
            AppLogger.w(tag, "the channel is not followed:" + innerId);
            return -1;
        }

        if ("114c566ee8014cddbe76d6cf55a95644".equals(innerId) || "9931bc35e8c14db0aa498ed805fbd0a8".equals(innerId)) {
            if (nowTime == 0) {
                nowTime = -1;
            }
        }

        // update in memory
        channelMap.stickTime = nowTime;

        // The event is posted after the memory update but before the table write.
        EventBusUtils.sendEvent(new StickBotEvent("stick-channel-event"));

        // update in db
        int ret = updateStickTime(innerId, nowTime);
        // Logs the value returned by the table update together with the time and name, then passes
        // it back to the caller.
        AppLogger.i(tag, "check update channel stick time ret:" + ret + ",time:" + nowTime + ",name:" + innerId);

        return ret;
    }

    /**
     * The work is deferred: stickChannel runs on the subscribing thread at subscription time, and
     * its return value is emitted once.
     */
    public Observable<Integer> stickChannelWithRx(String innerId, long nowTime) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Integer> emitter) throws Exception {
                emitter.onNext(stickChannel(innerId, nowTime));
                emitter.onComplete();
            }
        });
    }

    /**
     * Writes only the stick_time column of the matching row. It uses getDbHelper, so a null helper
     * is fetched again.
     */
    private int updateStickTime(String id, long nowTime) {
        ContentValues values = new ContentValues();
        values.put("stick_time", nowTime);
        String whereCondition = "inner_id=?";
        String[] selectParam = new String[]{
                id
        };
        int ret = getDbHelper().update("channels", values, whereCondition, selectParam);
        return ret;
    }

    /**
     * Fetches the first page, 20 articles starting at id 1, to fill cacheData. The subscription
     * only logs errors, so the result is read later through getCacheData.
     */
    public void loadArticlesFromServer() {
        AppLogger.i(tag, "we load article news");
        // A null inner id selects the top-article request, so a successful reply is stored in
        // cacheData inside the map step. subscribeOn(Schedulers.io()) runs the request off the
        // caller's thread.
        ChannelManager.getSingleton()
                .queryArticleList(null, 1, 20)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                }, throwable -> throwable.printStackTrace());

    }
}
