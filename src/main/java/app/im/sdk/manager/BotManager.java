/*
 * Keeps an in-memory cache of bots keyed by inner id, backed by the "bots" SQLite table, and keeps
 * it in line with the server through XMPP IQs and presences. init loads every row into botMap.
 * Presence handlers and the sync response merge protobuf bot data into cached objects through
 * generateAKBotByProtoData, write the result to the database and post EventBus events. Bots found
 * by a server search but not followed go into a separate temp map that is never written to the
 * database. Database writes read the dbHelper field directly, so they only log a warning until
 * init has set it.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.BotEvent;
import ak.event.StickBotEvent;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.im.module.BotInfo;
import app.smack.AllBotsInfoSyncIQ;
import app.smack.BotQueryIQ;
import app.smack.BotSubscribeExtension;
import app.smack.JidPair;
import app.smack.SubscribeBotIQ;
import app.smack.UnfollowBotIQ;
import app.smack.UnfollowBotPresence;
import app.smack.UpdateBotPresence;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Stanza;

/**
 * A single enum constant gives one shared instance, so every caller works on the same maps and
 * helper.
 */
public enum BotManager {
    SingleTon;
    private String logTag = BotManager.class.getSimpleName();

    /**
     * Set by init, or lazily by getDbHelper. insert, update and the delete methods check the field
     * itself rather than calling getDbHelper, so before init they do nothing but log.
     */
    private DataBaseHelper dbHelper;
    /**
     * Followed bots keyed by BotInfo.name, which holds the inner id. It stays null until init or
     * the first putBotIntoMap. Presence handlers write to it from io-scheduler callbacks while
     * other threads read it, hence the concurrent map.
     */
    private ConcurrentHashMap<String, BotInfo> botMap;
    /**
     * Bots seen in server search results that are not followed, keyed the same way. It is read
     * only by the lookups and the proto merge, and never persisted.
     */
    private ConcurrentHashMap<String, BotInfo> tempBotMap;

    public static BotManager getSingleton() {
        return SingleTon;
    }

    /**
     * Only queryForList and updateStickTime go through this fallback, so those two also work when
     * init has not run.
     */
    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            AppLogger.w(logTag, "db-helper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }

        return dbHelper;
    }

    /**
     * Lookups and removal do not call this; they return null or false on a null map instead.
     */
    private void initBotMap() {
        if (botMap == null) {
            botMap = new ConcurrentHashMap<>();
        }
    }

    private void initTempBotMap() {
        if (tempBotMap == null) {
            tempBotMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Replaces botMap with a fresh map of initial capacity 32, so any bots put before init are
     * dropped, then loads every row through cursorToBot. If the query yields null, the map stays
     * empty but is no longer null.
     */
    public void init() {
        dbHelper = DataBaseHelper.getDataBaseHelper();
        botMap = new ConcurrentHashMap<>(32);
        // The row index passed to the mapper is not used.
        List<BotInfo> bots = queryForList((cursor, index) -> cursorToBot(cursor), "SELECT * FROM bots", null);
        if (bots == null) {
            AppLogger.w(logTag, "load nothing bots from db");
            return;
        }

        for (BotInfo bot : bots) {
            putBotIntoMap(bot);
        }
    }

    /**
     * A second put with the same name replaces the earlier entry, so the last writer wins.
     */
    public void putBotIntoMap(BotInfo info) {
        if (info == null) {
            AppLogger.w(logTag, "info is null");
            return;
        }
        initBotMap();
        botMap.put(info.name, info);
    }

    /**
     * Changes memory only. Callers such as handleUnFollowPresence and the sync delete branch
     * remove the database row themselves.
     */
    public boolean removeBotFromMap(String botName) {
        if (botName == null) {
            AppLogger.w(logTag, "remove failed for null name");
            return false;
        }
        if (botMap == null) {
            AppLogger.w(logTag, "remove failed for null map");
            return false;
        }
        return botMap.remove(botName) != null;
    }

    /**
     * Same null handling and keying as putBotIntoMap, but entries here are never written to the
     * database.
     */
    public void putBotIntoTempMap(BotInfo info) {
        if (info == null) {
            AppLogger.w(logTag, "info is null");
            return;
        }
        initTempBotMap();
        tempBotMap.put(info.name, info);
    }


    /**
     * Looks only at followed bots and needs the bare inner id. Unlike isFollowBot, it does not
     * strip an "@" suffix.
     */
    public BotInfo getBotByName(String name) {
        if (botMap == null) {
            return null;
        }

        if (name == null) {
            AppLogger.w(logTag, "you want get  a bot but give me null name");
            return null;
        }

        return  botMap.get(name);
    }

    /**
     * A followed bot wins over a temp bot with the same name.
     */
    public BotInfo getBotAnyway(String name) {
        BotInfo botByName = getBotByName(name);
        if (botByName == null) {
            botByName = getTempBotByName(name);
        }
        return botByName;
    }

    public BotInfo getTempBotByName(String name) {
        if (tempBotMap == null) {
            AppLogger.w(logTag, "current temp bot map is null:" + name);
            return null;
        }


        if (name == null) {
            AppLogger.w(logTag, "you want get a tmp bot but give me null name");
            return null;
        }

        return tempBotMap.get(name);
    }

    /**
     * Merges into an existing object rather than building a copy. If the inner id is cached in
     * botMap, or else in tempBotMap, that same instance is changed in place, so every holder of
     * the reference sees the new fields before any database write. Only fields the proto carries
     * (their has-check is true) overwrite; absent ones keep their old values. A new BotInfo is
     * made only for unknown ids, and it is not put into any map here.
     */
    public BotInfo generateAKBotByProtoData(Akeychat.BotInfo pData) {
        if (pData == null) {
            AppLogger.w(logTag, "bot info is null");
            return null;
        }
        String innerId = pData.getInnerId();
        BotInfo botByName = getBotByName(innerId);
        if (botByName == null) {
            botByName = getTempBotByName(innerId);
        }

        if (botByName == null) {
            botByName = new BotInfo(innerId);
        }
        if (pData.hasVersioncode()) {
            botByName.versionCode = pData.getVersioncode();
        }
        if (pData.hasName()) {
            botByName.nick = pData.getName();
        }

        if (pData.hasBotId()) {
            botByName.botId = pData.getBotId();
        }
        if (pData.hasTitleImgKey()) {
            botByName.avatarKey = pData.getTitleImgKey();
        }

        if (pData.hasDescription()) {
            botByName.description = pData.getDescription();
        }
        if (pData.hasManager()) {
            botByName.manager = pData.getManager();
        }

        // The menu is replaced only when the proto has at least one item; an empty menu list
        // leaves the old menu in place.
        if (pData.getMenuCount() > 0) {
            JSONArray menuJsonArray = toMenuJsonArray(pData.getMenuList());
            botByName.menuList = menuJsonArray;
        }

        if (pData.hasCreateTime()) {
            botByName.createTime = pData.getCreateTime();
        }
        if (pData.hasUpdateTime()) {
            botByName.updateTime = pData.getUpdateTime();
        }
        if (pData.hasIsPublic()) {
            // The proto's is-public flag is stored as enabled.
            botByName.enabled = pData.getIsPublic();
        }

        return botByName;
    }

    /**
     * Each item becomes an object with "name", "type" and "content", with type stored as the enum
     * number. toContentValues writes this array as JSON text into the menu column, and cursorToBot
     * parses it back.
     */
    private JSONArray toMenuJsonArray(List<Akeychat.BotMenuItem> pMenuItems) {
        if (pMenuItems == null) {
            return null;
        }
        JSONArray menuArray = new JSONArray(pMenuItems.size());
        for (Akeychat.BotMenuItem item: pMenuItems) {
            JSONObject obj = new JSONObject();
            obj.put("name", item.getName());
            obj.put("type", item.getType().getNumber());
            obj.put("content", item.getContent());
            menuArray.add(obj);
        }
        return menuArray;
    }

    /**
     * The list is taken when someone subscribes, on the subscriber's thread, not when this method
     * is called.
     */
    public Observable<ArrayList<BotInfo>> getBotListWithRX() {
        return Observable.create(em -> {
           em.onNext(getBotList());
           em.onComplete();
        });
    }

    /**
     * Returns a new list, so callers may sort or change it, but the BotInfo objects in it are
     * shared with the map. The field is read once into a local so the null check and the loop use
     * the same map even if init replaces it meanwhile.
     */
    public ArrayList<BotInfo> getBotList() {
        ArrayList<BotInfo> botArray = new ArrayList<>();
        ConcurrentHashMap<String, BotInfo> temp_map = botMap;
        if (temp_map == null) {
            return botArray;
        }

        Iterator<Map.Entry<String, BotInfo>> iterator = temp_map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BotInfo> next = iterator.next();
            botArray.add(next.getValue());
        }

        return botArray;
    }

    /**
     * Sorts case-insensitively by getPY(), with the comparator clamped to -1, 0 or 1. A null or
     * empty list yields a new empty list. Only the copy from getBotList is reordered, never the
     * map.
     */
    public Observable<ArrayList<BotInfo>> getSortedBotListByNickname() {
        return getBotListWithRX().map(list -> {
            if (list == null || list.size() == 0) {
                return new ArrayList<BotInfo>(0);
            }
            Collections.sort(list, (left, right) -> {
                int compareResult = left.getPY().compareToIgnoreCase(right.getPY());
                return compareResult > 0 ? 1 : (compareResult < 0 ? -1 : 0);
            });
            return list;
        });
    }

    public ConcurrentHashMap<String, BotInfo> getBotMap() {
        return botMap;
    }

    /**
     * Accepts a full JID. For example, "bot1@host" splits into ["bot1", "host"] and "bot1" is
     * looked up. A lone "@" splits into an empty array, so the name is left as it was.
     */
    public boolean isFollowBot(String botName) {
        if (botMap == null) {
            AppLogger.w(logTag, "empty map");
            return false;
        }

        if (botName == null) {
            AppLogger.w(logTag, "empty bot name");
         return false;
        }
        if (botName.contains("@")) {
            String[] splitName = botName.split("@");
            if (splitName.length > 0) {
                botName = splitName[0];
            }
        }
        return botMap.containsKey(botName);
    }

    /**
     * Sends the unfollow IQ and maps the reply stanza to its result. The local map and database
     * are left alone here; handleUnFollowPresence removes the bot when its presence arrives.
     */
    public Observable<Akeychat.OpBaseResult> unfollowBot(String pBotName) {
        JidPair fromTo = UserManager.getIQFromTo();
        UnfollowBotIQ unfollowBotIQ = new UnfollowBotIQ(pBotName, fromTo);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(unfollowBotIQ).map(
                stanza -> ((UnfollowBotIQ)stanza).getmProtoResponse().getResult());
    }


    /**
     * Only sends the subscribe IQ. handleFollowPresence adds the bot to the map and the database.
     */
    public Observable<Akeychat.OpBaseResult> followBot(String pBotName) {
        JidPair fromTo = UserManager.getIQFromTo();
        SubscribeBotIQ subscribeBotIQ = new SubscribeBotIQ(pBotName, fromTo);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(subscribeBotIQ).map(
                stanza -> ((SubscribeBotIQ)stanza).getmProtoResponse().getResult());
    }

    /**
     * Answers locally only when searching by inner id for a bot already followed: it emits the
     * cached object in a one-element list without a network call. Every other case goes to the
     * server.
     */
    public Observable<ArrayList<BotInfo>> searchBotFromServer(String botName, Akeychat.BotQueryRequestType queryType) {
        if (isFollowBot(botName) && queryType == Akeychat.BotQueryRequestType.BotInnerIdType) {
            return Observable.create(emitter -> {
                BotInfo botbyName = getBotByName(botName);
                ArrayList<BotInfo> result = new ArrayList<>(1);
                result.add(botbyName);
                emitter.onNext(result);
                emitter.onComplete();
            });
        }
        return queryBotFromServer(botName, queryType);
    }

    /**
     * Each returned proto is merged through generateAKBotByProtoData, so a followed bot in the
     * results also updates its cached object. Unfollowed ones go into tempBotMap so getBotAnyway
     * can find them later, and null results are skipped.
     */
    public Observable<ArrayList<BotInfo>> queryBotFromServer(String query, Akeychat.BotQueryRequestType queryType) {
        JidPair fromTo = UserManager.getIQFromTo();
        BotQueryIQ botQueryIQ = new BotQueryIQ(query, queryType, fromTo);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(botQueryIQ)
                .map(stanza -> {
                    List<Akeychat.BotInfo> botsList = ((BotQueryIQ) stanza).getmResponse().getBotsList();
                    ArrayList<BotInfo> result = new ArrayList<>();
                    for (Akeychat.BotInfo pInfo : botsList) {
                        BotInfo info = generateAKBotByProtoData(pInfo);
                        if (info == null) {
                            continue;
                        }
                        if (!isFollowBot(info.name)) {
                            putBotIntoTempMap(info);
                        }
                        result.add(info);
                    }
                    return result;
                });
    }

    /**
     * Does its work on the io scheduler through a zero-delay timer, so this method returns before
     * the bot is stored. Inside, the steps run in order: merge, put into the map, insert the row,
     * then post the event. Listeners therefore already find the bot in the map.
     */
    @SuppressLint("CheckResult")
    public void handleFollowPresence(BotSubscribeExtension pBotSubscribePresence) {
        if (pBotSubscribePresence == null) {
            AppLogger.w(logTag, "xmpp presence is null");
            return;
        }

        Akeychat.BotSubscribePresence subscribedMessage = pBotSubscribePresence.getSubscribedMessage();
        if (subscribedMessage == null) {
            AppLogger.w(logTag, "proto presence is null");
            return;
        }
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
            BotInfo info = BotManager.getSingleton().generateAKBotByProtoData(subscribedMessage.getBotInfo());
            if (info == null) {
                AppLogger.w(logTag, "ak bot is null");
                return;
            }
            BotManager.getSingleton().putBotIntoMap(info);
            BotManager.getSingleton().saveBotIntoDB(info);
            EventBusUtils.sendEvent(new BotEvent(info.name, "asdfasf"));
        });

    }

    /**
     * Runs on the caller's thread, unlike the follow handler. It removes the map entry and the
     * row, then deletes the chat history and local session keyed by the bot JID built from the
     * inner id, and finally posts a BotEvent.
     */
    public void handleUnFollowPresence(UnfollowBotPresence presence) {
        if (presence == null) {
            AppLogger.w(logTag, "xmpp presence is null");
            return;
        }

        Akeychat.BotUnSubscribePresence subscribedMessage = presence.getSubscribedMessage();
        if (subscribedMessage == null) {
            AppLogger.w(logTag, "proto presence is null");
            return;
        }

        String botInnerId = subscribedMessage.getBotInnerId();
        removeBotFromMap(botInnerId);
        deleteABotFormDB(botInnerId);
        String botJid = AkeyChatUtils.getBotJid(botInnerId);
        MessageManager.getInstance().delChatHisByName(botJid);
        SessionManager.getInstance().deleteLocalSession(botJid);
        EventBusUtils.sendEvent(new BotEvent(botInnerId, "vadfasf"));
    }

    /**
     * Drops an update whose version code is not newer than the cached followed bot's. For example,
     * local 5 and incoming 5 is ignored, while incoming 6 is merged and written. A bot missing
     * from botMap skips the check; update then runs an UPDATE on inner_id, which changes no row if
     * none exists.
     */
    public void handleUpdatePresence(UpdateBotPresence presence) {
        Disposable monitor = Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
            Akeychat.BotInfo pInfo = presence.getBotInfoPresence().getBotInfo();
            if (pInfo == null) {
                AppLogger.w(logTag, "b info is null");
                return;
            }
            BotInfo localBotInfo = BotManager.getSingleton().getBotByName(pInfo.getInnerId());
            if (localBotInfo != null && localBotInfo.versionCode >= pInfo.getVersioncode()) {
                AppLogger.w(logTag, "local version code bigger than update presence,l:" + localBotInfo.versionCode
                        + ",p:" + pInfo.getVersioncode());
                return;
            }
            BotInfo info = BotManager.getSingleton().generateAKBotByProtoData(pInfo);
            if (info == null) {
                AppLogger.w(logTag, "illegal bot info ignore it," + pInfo.toString());
                return;
            }
            update(info);
            EventBusUtils.sendEvent(new BotEvent(info.name, "VVBEQVRF"));
        });
        AppLogger.i(logTag, "is disposed: " + monitor.isDisposed());
    }

    /**
     * Applies the server's diff in three parts: added, deleted and updated bots. Map changes
     * happen at once on the calling thread. Each database write is deferred to the io scheduler
     * through its own zero-delay timer, and this code sets no order between those writes. The
     * return value is always 0.
     */
    @SuppressLint("CheckResult")
    public int handleSyncBotInfoResponse(Akeychat.AllBotsInfoSyncResponse pResponse) {
        if (pResponse.getAddBotsCount() > 0) {
            List<Akeychat.BotInfo> addBotsList = pResponse.getAddBotsList();
            ArrayList<BotInfo> tempBots = new ArrayList<>();
            ArrayList<BotInfo> followBots = new ArrayList<>();
            for (Akeychat.BotInfo pInfo: addBotsList) {
                BotInfo botInfo = generateAKBotByProtoData(pInfo);
                // The merge has already changed the cached instance of a followed bot, so such a
                // bot only needs its row rewritten. Others are added to botMap and inserted as new
                // rows.
                if (isFollowBot(pInfo.getInnerId())) {
                    followBots.add(botInfo);
                } else {
                    tempBots.add(botInfo);
                    putBotIntoMap(botInfo);
                }
            }

            if (tempBots.size() > 0) {
                Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                    batchSaveBot(tempBots);
                });
            }

            if (followBots.size() > 0) {
                Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                    batchUpdateBots(followBots);
                });
            }
        }

        // Bots leave the map right away; their rows are deleted later in one batch call.
        if (pResponse.getDeleteBotsCount() > 0) {
            List<String> deleteBotsList = pResponse.getDeleteBotsList();
            for (String name: deleteBotsList) {
                removeBotFromMap(name);
            }
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                batchDeleteBot(deleteBotsList);
            });
        }

        // Updated bots are put into botMap again, which also adds any the map lacked, and their
        // rows are rewritten.
        if (pResponse.getUpdateBotsCount() > 0) {
            List<Akeychat.BotInfo> updateList = pResponse.getUpdateBotsList();
            ArrayList<BotInfo> resultList = new ArrayList<>();
            for (Akeychat.BotInfo pInfo: updateList) {
                BotInfo botInfo = generateAKBotByProtoData(pInfo);
                resultList.add(botInfo);
                putBotIntoMap(botInfo);
            }
            if ((resultList.size() > 0)) {
                Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {
                    batchUpdateBots(resultList);
                });
            }
        }
        return 0;
    }

    /**
     * An exception from insert is caught and printed, so it does not reach the timer subscriber
     * that calls this method.
     */
    public void batchSaveBot(ArrayList<BotInfo> pBotInfos) {
        if (pBotInfos == null) {
            AppLogger.w(logTag, "bot list is null");
            return;
        }
        AppLogger.i(logTag, "save bot count: " + pBotInfos.size());
        ArrayList<ContentValues> valuesList = new ArrayList<>();
        for (BotInfo info: pBotInfos) {
            valuesList.add(toContentValues(info));
        }
        try {
            insert(valuesList);
            AppLogger.i(logTag, "batch save success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a single row; the row id or -1 returned by insert is discarded.
     */
    public void saveBotIntoDB(BotInfo pInfo) {
        if (pInfo == null) {
            AppLogger.w(logTag, "bot is null do not insert it");
            return;
        }
        insert(toContentValues(pInfo));
    }

    /**
     * The values and the where-arguments are built side by side, so the i-th ContentValues goes
     * with the i-th inner id.
     */
    private void batchUpdateBots(ArrayList<BotInfo> pBotInfos) {
        ArrayList<String[]> args = new ArrayList<>();
        ArrayList<ContentValues> valueList = new ArrayList<>();
        for (BotInfo info: pBotInfos) {
            valueList.add(toContentValues(info));
            args.add(new String[]{info.name});
        }

        batchUpdate(valueList, "inner_id=?", args);

    }

    /**
     * Writes every persisted field except create_time and update_time. A null menu is stored as
     * "", which cursorToBot reads back as no menu. cursorToBot treats an is_public of "1" or
     * "true" as enabled.
     */
    private ContentValues toContentValues(BotInfo pInfo) {
        ContentValues values = new ContentValues();
        values.put("version_code", pInfo.versionCode);
        values.put("inner_id", pInfo.name);
        values.put("nick", pInfo.nick);
        values.put("bot_id", pInfo.botId);
        values.put("avatar_key", pInfo.avatarKey);
        values.put("description", pInfo.description);
        values.put("manager", pInfo.manager);
        JSONArray jsonArray = pInfo.menuList;
        if (jsonArray == null) {
            values.put("menu", "");
        } else {
            values.put("menu", jsonArray.toJSONString());
        }
        values.put("stick_time", pInfo.stickTime);
        values.put("is_public", pInfo.enabled);
        return values;
    }

    /**
     * Batch insert into "bots". Like the other writers, it checks the field rather than calling
     * getDbHelper.
     */
    public void insert(List<ContentValues> pValues) {
        if (dbHelper != null) {
            dbHelper.insert("bots", pValues);
        } else {
            AppLogger.w(logTag, "db helper is null,insert failed");
        }
    }

    public void batchUpdate(List<ContentValues> pValues, String pWhereClause, ArrayList<String[]> whereArgs) {
        if (dbHelper != null) {
            dbHelper.update("bots", pValues, pWhereClause, whereArgs);
        } else {
            AppLogger.w(logTag, "db helper is null,batch update failed");
        }
    }

    /**
     * Updates one row keyed on inner_id and never inserts, so a bot without a row stays out of the
     * table.
     */
    public void update(BotInfo pInfo) {
        if (pInfo == null) {
            AppLogger.w(logTag, "bot is null do not update it");
            return;
        }
        if (dbHelper != null) {
            ContentValues values = toContentValues(pInfo);
            dbHelper.update("bots", values, "inner_id=?", new String[]{pInfo.name});
        } else {
            AppLogger.w(logTag, "db helper is null,batch update failed");
        }
    }

    /**
     * Returns the helper's insert result, or -1 when no helper is set.
     */
    public long insert(ContentValues pValues) {
        if (dbHelper != null) {
            return dbHelper.insert("bots", pValues);
        } else {
            AppLogger.w(logTag, "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Every name is passed with the single "inner_id=?" condition to the helper's batch delete.
     */
    public void batchDeleteBot(List<String> botNames) {
        if (dbHelper != null) {
            if (botNames == null) {
                AppLogger.w(logTag, "want to delete bots but names is null so delete for nothing");
                return;
            }
            AppLogger.w(logTag, "will delete bots names:" + botNames.toString());
            dbHelper.deleteByConditions("bots", "inner_id=?", botNames);
        } else {
            AppLogger.w(logTag, "db helper is null,batch delete failed");
        }
    }

    /**
     * Deletes a single row matched by inner_id.
     */
    public void deleteABotFormDB(String botName) {
        if (dbHelper != null) {
            if (botName == null) {
                AppLogger.w(logTag, "want to delete bot but name is null so delete for nothing");
                return;
            }
            AppLogger.w(logTag, "will delete bot names:" + botName);
            dbHelper.deleteByCondition("bots", "inner_id=?", new String[]{botName});
        } else {
            AppLogger.w(logTag, "db helper is null,batch delete failed");
        }
    }

    /**
     * Goes through getDbHelper, so init can call it with the field still unset.
     */
    public <T> List<T> queryForList(final DataBaseHelper.RowMapper<T> mapper, final String sql, final String[] selectionArgs) {
        return getDbHelper().queryForList(mapper, sql, selectionArgs);
    }

    /**
     * Rebuilds a BotInfo from one row by column name. For example, an is_public of "1" or "true"
     * sets enabled, while "0" or null leaves it false. An empty or null menu leaves menuList
     * unset.
     */
    private BotInfo cursorToBot(Cursor pCursor) {
        String innerId = pCursor.getString(pCursor.getColumnIndex("inner_id"));
        BotInfo info = new BotInfo(innerId);
        info.versionCode = pCursor.getLong(pCursor.getColumnIndex("version_code"));
        info.nick = pCursor.getString(pCursor.getColumnIndex("nick"));
        info.botId = pCursor.getString(pCursor.getColumnIndex("bot_id"));
        info.avatarKey = pCursor.getString(pCursor.getColumnIndex("avatar_key"));
        info.description = pCursor.getString(pCursor.getColumnIndex("description"));
        info.manager = pCursor.getString(pCursor.getColumnIndex("manager"));
        String menu = pCursor.getString(pCursor.getColumnIndex("menu"));
        if (!TextUtils.isEmpty(menu)) {
            info.menuList = JSONArray.parseArray(menu);
        }
        info.stickTime = pCursor.getLong(pCursor.getColumnIndex("stick_time"));
        info.createTime = pCursor.getLong(pCursor.getColumnIndex("create_time"));
        info.updateTime = pCursor.getLong(pCursor.getColumnIndex("update_time"));
        String isPublic = pCursor.getString(pCursor.getColumnIndex("is_public"));
        info.enabled = "1".equals(isPublic) || "true".equals(isPublic);
        return info;
    }

    /**
     * Only followed bots can be stuck; an unknown id returns -1. The cached object is changed and
     * StickBotEvent is posted before the database write. The result is the number of rows the
     * update changed.
     */
    public int stickBot(String pBotInnerId, long pStickTime) {
        BotInfo botByName = getBotByName(pBotInnerId);
        if (botByName == null) {
            AppLogger.w(logTag, "the bot is not followed:" + pBotInnerId);
            return -1;
        }
        botByName.stickTime = pStickTime;
        EventBusUtils.sendEvent(new StickBotEvent("stick-bot-event"));
        int result = updateStickTime(pBotInnerId, pStickTime);
        AppLogger.i(logTag, "check update bot stick time ret:" + result + ",time:"  + pStickTime + ",name:" + pBotInnerId);
        return result;
    }

    /**
     * stickBot, including its database write, runs on whichever thread subscribes.
     */
    public Observable<Integer> stickBotWithRx(String pBotInnerId, long pStickTime ) {
        return Observable.create(emitter -> {
           emitter.onNext(stickBot(pBotInnerId, pStickTime));
           emitter.onComplete();
        });
    }
    /**
     * Changes only the stick_time column of the matching row.
     */
    private int updateStickTime(String pBotInnerId, long pStickTime) {
        ContentValues values = new ContentValues();
        values.put("stick_time", pStickTime);
        return getDbHelper().update("bots", values, "inner_id=?", new String[]{pBotInnerId});
    }

    /**
     * Blocks until the reply arrives. It sends one inner id and version pair for each followed bot
     * in the cache, and returns the sync response that handleSyncBotInfoResponse can apply. It
     * returns null when the reply is not an AllBotsInfoSyncIQ.
     */
    public Akeychat.AllBotsInfoSyncResponse syncBot() {
        List<Akeychat.BotSyncInfo> syncList = new ArrayList<>();
        ArrayList<BotInfo> botList = BotManager.getSingleton().getBotList();
        for (BotInfo info: botList) {
            Akeychat.BotSyncInfo.Builder builder = Akeychat.BotSyncInfo.newBuilder();
            builder.setInnerId(info.name);
            builder.setVersioncode(info.versionCode);
            syncList.add(builder.build());
        }
        JidPair fromTo = UserManager.getIQFromTo();
        AllBotsInfoSyncIQ iq = new AllBotsInfoSyncIQ(syncList, fromTo);

        Stanza stanza = ConnectionManager.Companion.getInstance().sendIQDirectly(iq);
        if (stanza instanceof AllBotsInfoSyncIQ) {
            return ((AllBotsInfoSyncIQ) stanza).getSyncResponse();
        }
        return null;
    }

}
