/*
 * Runs local and server-side searches over friends, joined groups and their members, channels,
 * bots and stored chat messages, and caches the sorted results for later reads.
 * searchDataBySearchType turns a search-type string into one RxJava Observable per chosen source
 * and zips them into a single list. sortAndStoreResults then trims each hit around the keyword,
 * splits hits by result type and stores each sorted bucket in searchedDataSet. Each bucket's key
 * is built from the search timestamp and a type string. The server searches cache their lists
 * under keys built the same way, and the read, clear and regroup methods work on those cached
 * lists through the one instance from getInstance.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import app.R;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageItem;
import app.im.module.ContentArrayItem;
import app.im.module.ContentListModelA;
import app.im.module.ContentListModelB;
import app.im.module.ContentListModelC;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.GroupsResult;
import app.im.module.PublicUserPage;
import app.im.module.SearchResultModel;
import app.im.module.SecureSparseMessage;
import app.im.module.SparseContentMessage;
import app.im.module.SparseMessage;
import app.im.module.StgUSearchResultModel;
import app.im.module.User;
import app.im.module.UserResult;
import app.chat.utils.AppLogger;
import app.chat.utils.ResultComparator;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import android.database.Cursor;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.pjsip.pjsua2.app.CallLog;

/**
 * Callers reach it only through getInstance, since the constructor is private, so they all share
 * one result cache.
 */
public class SearchManager {
    /**
     * Holds the single published instance; getInstance fills it with compareAndSet so racing first
     * calls still end up returning the same object.
     */
    private static final AtomicReference<SearchManager> instanceRef = new AtomicReference<>();

    private String logTag = "SearchManager";
    /**
     * Fetched lazily by getDbHelper when a message query first runs, not at construction.
     */
    private DataBaseHelper dbHelper = null;

    private SearchManager(){
    }

    /**
     * Cache of result lists keyed by buildSearchKey(timestamp, type string); a later put under the
     * same key replaces the earlier list.
     */
    SparseArray<ArrayList<SearchResultModel>> searchedDataSet;

    /**
     * Creates the cache with an initial capacity of 20 on first call; every read and write in this
     * class goes through here, so the field is not touched while still null.
     */
    public SparseArray<ArrayList<SearchResultModel>> getmSearchedDataSet(){
        if(searchedDataSet == null){
            searchedDataSet = new SparseArray<>(20);
        }
        return searchedDataSet;
    }

    /**
     * Lock-free lazy singleton. If two threads race, both may construct an instance, but only the
     * one whose compareAndSet from null succeeds is published. The other logs, loops, and then
     * reads and returns the published instance.
     */
    public static SearchManager getInstance(){
        for(;;){
            SearchManager singleton = SearchManager.instanceRef.get();
            if(singleton!=null){
                return singleton;
            }
            singleton = new SearchManager();
            if(SearchManager.instanceRef.compareAndSet(null,singleton)){
                return singleton;
            }
            AppLogger.w(SearchManager.class.getSimpleName(),"get instance failed get again");
        }
    }

    /**
     * Looks up DataBaseHelper once and reuses it; it is called from inside the message publisher,
     * so the lookup happens when the query actually runs.
     */
    private DataBaseHelper getDbHelper(){
        if(dbHelper == null){
            AppLogger.w(logTag,"dbhelper is null get it");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }


    /**
     * Builds the combined local search for one query. searchType picks the sources.
     * "global_search" queries all five and "u_g_search" users and groups. "user_search",
     * "group_search", "l_c_search" and "l_b_search" each query one list source. The message types
     * run the SQL query, optionally narrowed to one chat by chatJid and to one chat type. The
     * Observable emits one merged list after every chosen source has emitted; searchTimeStamp only
     * names the cache keys. Unknown types give an Observable of one empty list.
     */
    public Observable<List<SearchResultModel>> searchDataBySearchType(String query,
        final long searchTimeStamp, String searchType, String chatJid){
        // The signed-in account's JID, used in the SQL to tell the user's own messages from
        // messages sent by others.
        final String accountName = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
        // SQL LIKE pattern that matches the query anywhere in a column, e.g. query "hi" gives
        // "%hi%".
        final String searchParam = "%"+query+"%";
        // SQL text and its positional arguments are built side by side; each "?" appended needs
        // exactly one sqlArgs entry, added in the same order.
        StringBuilder builder = new StringBuilder();
        List<String> sqlArgs = new ArrayList<>();

        Observable<List<SearchResultModel>> userPublisher = null;
        Observable<List<SearchResultModel>> groupPublisher = null;
        Observable<List<SearchResultModel>> channelPublisher = null;
        Observable<List<SearchResultModel>> botPublisher = null;
        Observable<List<SearchResultModel>> emptyDataPublisher = null;

        String[] extraSearch = null;

        //search user information
        if("global_search".equals(searchType) || "user_search".equals(searchType)
            || "u_g_search".equals(searchType)){
            userPublisher = searchFriend(query);
        }

        //search joined group information
        if("global_search".equals(searchType) || "group_search".equals(searchType)
            || "u_g_search".equals(searchType)){
            groupPublisher = searchGroup(query);
        }

        //search joined channel information
        if("global_search".equals(searchType) || "l_c_search".equals(searchType)){
            channelPublisher = searchChannel(query);
        }

        //search joined bot information
        if("global_search".equals(searchType) || "l_b_search".equals(searchType)){
            botPublisher = searchBot(query);
        }

        // The SQL is only built, and the database publisher only created, when a message type is
        // chosen; for list-only types builder stays empty.
        boolean msgSearched = false;
        //search msg information
        if("global_search".equals(searchType) || "msg_search".equals(searchType)
            || "single_msg_search".equals(searchType) || "b-m-s".equals(searchType)
            || "ch-m-s".equals(searchType) || "group_msg_search".equals(searchType)){
            msgSearched = true;
            // Columns are aliased c1 to c10 so the row mapper reads them by alias: chat JID,
            // content, chat type, timestamp, sender, unique id, destroy mode, security, attachment
            // and message type, in that order.
            builder.append("select with as ");builder.append("c1");
            builder.append(",content as ");builder.append("c2");
            builder.append(",chatType as ");builder.append("c3");
            builder.append(",timestamp as ");builder.append("c4");
            builder.append(",src as ");builder.append("c5");
            builder.append(",unique_id as ");builder.append("c6");
            builder.append(",destroy as ");builder.append("c7");
            builder.append(",security as ");builder.append("c8");
            builder.append(",attachment as ");builder.append("c9");
            builder.append(",type as ");builder.append("c10");
            builder.append(" from im_msg_his where ");
            // Messages with status "hide" are never returned.
            builder.append(" status !=\"hide\" ");
            // With a chatJid the search is limited to that one conversation, and the JID becomes
            // the first argument.
            if(chatJid != null){
                builder.append(" and with = ? ");
                sqlArgs.add(chatJid);
            }
            // First branch: matching messages from other senders, limited to those whose destroy
            // mode is never_burn, so burn-after-reading messages from others are left out.
            builder.append(" and ((content like ? and destroy=\"never_burn\"")
                .append(" and src != ? ");
            sqlArgs.add(searchParam);
            sqlArgs.add(String.valueOf(accountName));
            // Outside security mode only plain messages are searched; the same condition is added
            // again to the last branch.
            if(!AKeyManager.isSecurity()){
                builder.append(" and security =\"").append("plain").append("\" ");
            }
            // Call rows of the three call types are selected whatever their content, because that
            // content is JSON. For single chats mapRow rebuilds readable text for them and drops
            // rows whose text lacks the query. The last branch takes this account's own matching
            // text or article messages, with no destroy-mode condition.
            builder.append(" and (type=\"text\" or type=\"articles\")) ")
                .append(" or type = \"sip_call\"")
                .append(" or type = \"voip_call\"")
                .append(" or type = \"call\"")
                .append(" or (content like ? ")
                .append(" and src = ? ");
            // The arguments now run: chatJid when given, then pattern, account, pattern, account,
            // matching the four or five "?" marks in order.
            sqlArgs.add(searchParam);
            sqlArgs.add(String.valueOf(accountName));
            if(!AKeyManager.isSecurity()){
                builder.append(" and security =\"").append("plain").append("\" ");
            }
            builder.append(" and (type=\"text\" or type=\"articles\") ))");
        }

        //search single msg
        if("single_msg_search".equals(searchType)){
            builder.append(" and chatType = \"single\"");
            //search channel msg
        }else if("ch-m-s".equals(searchType)){
            builder.append(" and chatType = \"channel\"");
            //search bot msg
        }else if("b-m-s".equals(searchType)){
            builder.append(" and chatType = \"bot\"");
            //search group msg
        }else if("group_msg_search".equals(searchType)){
            builder.append(" and chatType = \"group\"");
        }

        //set db search param(global)
        if("global_search".equals(searchType)){
            // Global search passes the same collected SQL arguments as the message-only types.
            extraSearch = sqlArgs.toArray(new String[0]);
            //search condition(user and group)
        }else if("u_g_search".equals(searchType)){
            extraSearch = new String[]{
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam
            };
            //search condition(user)
        }else if("user_search".equals(searchType)){
            extraSearch = new String[]{
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam,
                searchParam
            };
            //search condition(group)
        }else if("group_search".equals(searchType)){
            extraSearch = new String[]{
                searchParam,searchParam,searchParam,searchParam,searchParam
            };
            //search condition(msg)
        }else if("msg_search".equals(searchType) ||
            "single_msg_search".equals(searchType) ||
            "ch-m-s".equals(searchType) ||
                "b-m-s".equals(searchType) ||
            "group_msg_search".equals(searchType)){
            extraSearch = sqlArgs.toArray(new String[0]);
            //search condition(channel)
        }else if("l_c_search".equals(searchType)){
            AppLogger.i(logTag,"search channel");
            //search condition(bot)
        }else if("l_b_search".equals(searchType)){
            AppLogger.i(logTag,"search bot");
            //unknown search type
        }else{
            // Any type not handled above returns here at once with an Observable that emits one
            // empty list and completes, before any publisher is combined.
            AppLogger.w(logTag,"unknown search:"+searchType);
            return Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
                @Override
                public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                    List<SearchResultModel> res = new ArrayList<>();
                    e.onNext(res);
                    e.onComplete();
                }
            });
        }

        AppLogger.i(logTag," search type:"+searchType+",search sql:"+builder.toString());


        // The database publisher has no subscribeOn of its own, so the query runs on whichever
        // thread subscribes to it through the zip chain below.
        if(msgSearched) {
            final String sql = builder.toString();
            final String[] contentSearch = extraSearch;
            emptyDataPublisher = Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
                @Override
                public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                    long t1 = System.currentTimeMillis();
                    // The mapper returns null for rows it rejects; sortAndStoreResults skips null
                    // entries in the merged list.
                    List<SearchResultModel> res = getDbHelper().queryForList(
                        new DataBaseHelper.RowMapper<SearchResultModel>() {
                            @Override
                            public SearchResultModel mapRow(Cursor cursor, int rowNum) {
                                // Rows whose chat type is not single, group, channel or bot are
                                // rejected.
                                String chatType = cursor.getString(cursor.getColumnIndex("c3"));
                                if(!("single".equals(chatType) ||
                                    "group".equals(chatType)
                                    || "channel".equals(chatType)
                                    || "bot".equals(chatType))){
                                    return null;
                                }

                                String chatJid = cursor.getString(cursor.getColumnIndex("c1"));
                                String chatContent = cursor.getString(cursor.getColumnIndex("c2"));
                                String src = cursor.getString(cursor.getColumnIndex("c5"));
                                // Bare names are the part of a JID before "@", e.g. "bob@host"
                                // gives "bob"; chat lookups and the result item use this bare
                                // name.
                                String chatName = chatJid.split("@")[0];
                                String srcName = src.split("@")[0];
                                String timestamp = cursor.getString(cursor.getColumnIndex("c4"));
                                String uniqueId = cursor.getString(cursor.getColumnIndex("c6"));
                                String destroy = cursor.getString(cursor.getColumnIndex("c7"));
                                String security = cursor.getString(cursor.getColumnIndex("c8"));
                                String attachment = cursor.getString(cursor.getColumnIndex("c9"));
                                String type = cursor.getString(cursor.getColumnIndex("c10"));

                                String showName;
                                ChatMessageItem item;

                                // Each chat kind builds the same type-5 ChatMessageItem with a
                                // message count of 1 and the content under key 4609; only the
                                // display-name lookup differs. A row whose group, user, channel or
                                // bot can no longer be found is dropped.
                                if("group".equals(chatType)){
                                    Group g = GroupManager.getInstance().getGroupBySimpleName(chatName);
                                    if(g == null){
                                        return null;
                                    }
                                    showName = g.getNickName();

                                    SparseArray<String> array = new SparseArray<>();
                                    // putIfMatched stores the content under 4609 only when it
                                    // contains the query, ignoring case; otherwise the item is
                                    // still built with an empty content array.
                                    putIfMatched(array,chatContent,4609,query);
                                    item = new ChatMessageItem(5,chatName,array,1,showName);
                                    item.setmChatType(chatType);
                                    item.setmTimeStamp(timestamp);
                                    item.setmSrc(srcName);
                                    item.setmMsgCount(1);
                                    item.setmDestroy(destroy);
                                    item.setUniqueId(uniqueId);
                                    item.setmSecurity(security);
                                    return item;
                                }else if("single".equals(chatType)){
                                    User user;
                                    // A single chat named after the signed-in user is the private
                                    // cloud chat, whose user comes from getPrivateCloud rather
                                    // than the normal user lookup.
                                    if(AppConfigManager.getInstance().getUsername().equals(chatName))
                                    {
                                        user = UserManager.getInstance().getPrivateCloud();
                                    }else
                                    {
                                        user = UserManager.getInstance().getUserInfoByName(chatName,
                                            false,false);
                                    }

                                    if(user == null){
                                        return null;
                                    }

                                    // Call rows hold JSON, not text, so the content is replaced by
                                    // a localized summary before matching; a row whose CallLog
                                    // cannot be loaded is dropped.
                                    if(ChatMessage.isCallType(type)){
                                        JSONObject  callJson = JSONObject.parseObject(chatContent);
                                        String myName = AppConfigManager.getInstance().getUsername();
                                        String callerName = callJson.getString("caller");
                                        CallLog log = CallLog.loads(chatContent);
                                        if(log == null){
                                            return null;
                                        }
                                        // Outgoing call, where the caller is this account. A
                                        // connected call with a positive duration shows the
                                        // duration text, status code 9 shows the refused text, and
                                        // anything else shows the cancelled text. Video calls get
                                        // a prefix in every case.
                                        if(callerName.equals(myName)){
                                            String prefix = "";
                                            if(log.isVideo()){
                                                prefix = StringUtils2.
                                                    getStrByResId(R.string.video_msg_x);
                                            }
                                            // Worked example: a connected 75-second call becomes
                                            // the call-duration label followed by
                                            // TimeUtils.getCallDurHms(75), with the video prefix
                                            // first if it was a video call.
                                            if(log.getDuration() > 0 && log.isGoThrough()){
                                                chatContent = prefix+StringUtils2.
                                                    getStrByResId(R.string.call_duration)
                                                    +TimeUtils.getCallDurHms(log.getDuration());
                                            }else if(log.getStatusCode() == 9){
                                                chatContent = prefix+StringUtils2.
                                                    getStrByResId(R.string.call_refused);
                                            }else{
                                                chatContent = prefix+StringUtils2.
                                                    getStrByResId(R.string.void_cancle);
                                            }
                                        }else{
                                            // Incoming call: a connected call with a positive
                                            // duration shows the duration text; otherwise it shows
                                            // the not-answered text.
                                            String prefix = "";
                                            if(log.isVideo()){
                                                prefix = StringUtils2.
                                                    getStrByResId(R.string.video_msg_x);
                                            }
                                            if(log.getDuration() > 0 && log.isGoThrough()){
                                                chatContent = prefix+StringUtils2.
                                                    getStrByResId(R.string.call_duration)
                                                    +TimeUtils.getCallDurHms(log.getDuration());
                                            }else{
                                                chatContent = prefix+StringUtils2.
                                                    getStrByResId(R.string.in_call_not_get);
                                            }
                                        }
                                        // The SQL picks every call row regardless of the query, so
                                        // this case-sensitive check on the rebuilt text is what
                                        // limits call results to the query.
                                        if(!chatContent.contains(query)){
                                            return null;
                                        }
                                    }
                                    showName = user.getDisplayName();

                                    SparseArray<String> array = new SparseArray<>();
                                    putIfMatched(array,chatContent,4609,query);
                                    item = new ChatMessageItem(5,chatName,array,1,showName);
                                    item.setmChatType(chatType);
                                    item.setmTimeStamp(timestamp);
                                    item.setmSrc(srcName);
                                    item.setmMsgCount(1);
                                    item.setmDestroy(destroy);
                                    item.setUniqueId(uniqueId);
                                    item.setmSecurity(security);
                                    return  item;

                                }else if("channel".equals(chatType)){
                                    ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelByName(chatName);
                                    if(channelInfo == null){
                                        return null;
                                    }else{
                                        showName = channelInfo.nick;
                                    }
                                    SparseArray<String> array = new SparseArray<>();
                                    putIfMatched(array,chatContent,4609,query);
                                    item = new ChatMessageItem(5,chatName,array,1,showName);
                                    item.setmChatType(chatType);
                                    item.setmTimeStamp(timestamp);
                                    item.setmSrc(srcName);
                                    item.setmMsgCount(1);
                                    item.setmDestroy(destroy);
                                    item.setUniqueId(uniqueId);
                                    item.setmSecurity(security);
                                    return item;
                                }else if("bot".equals(chatType)){
                                    BotInfo botInfo = BotManager.getSingleton().getBotByName(chatName);
                                    if(botInfo == null){
                                        return null;
                                    }else{
                                        showName = botInfo.nick;
                                    }

                                    SparseArray<String> array = new SparseArray<>();
                                    putIfMatched(array,chatContent,4609,query);
                                    item = new ChatMessageItem(5,chatName,array,1,showName);
                                    item.setmChatType(chatType);
                                    item.setmTimeStamp(timestamp);
                                    item.setmSrc(srcName);
                                    item.setmMsgCount(1);
                                    item.setmDestroy(destroy);
                                    item.setUniqueId(uniqueId);
                                    item.setmSecurity(security);
                                    return item;
                                }else{
                                    return null;
                                }
                            }
                        }, sql, contentSearch);

                    long t2 = System.currentTimeMillis();
                    AppLogger.w(logTag,"search time-query database consume time:"+(t2-t1));
                    // Emits the whole list once and completes, which is what lets the zip below
                    // pair it with exactly one list from each other source.
                    e.onNext(res);
                    e.onComplete();

                }
            });

        }

        // Seed of the zip chain: its single empty list becomes the accumulator that every later
        // zip appends into.
        Observable<List<SearchResultModel>> emptySearchPublisher = Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                List<SearchResultModel> res = new ArrayList<>();
                e.onNext(res);
                e.onComplete();
            }
        });

        //each present source is zipped into the accumulated result list
        Observable<List<SearchResultModel>> resultPublisher = emptySearchPublisher;

        // Each zip pairs the one list a source emits with the running list and appends the former
        // into the latter, skipping a null source list, so the chain still emits once. As with any
        // Rx zip, an error from any source ends the combined Observable with that error.
        if(userPublisher != null){
            resultPublisher = Observable.zip(userPublisher, resultPublisher, new BiFunction<List<SearchResultModel>,
                List<SearchResultModel>, List<SearchResultModel>>() {

                @Override
                public List<SearchResultModel> apply(List<SearchResultModel> t1, List<SearchResultModel> t2)  {
                    if (t1 != null) {
                        t2.addAll(t1);
                    }
                    return t2;
                }
            });
        }


        if(groupPublisher != null){
            resultPublisher = Observable.zip(groupPublisher, resultPublisher,
                new BiFunction<List<SearchResultModel>, List<SearchResultModel>, List<SearchResultModel>>() {

                    @Override
                    public List<SearchResultModel> apply(List<SearchResultModel> t1, List<SearchResultModel> t2)  {
                        if (t1 != null) {
                            t2.addAll(t1);
                        }
                        return t2;
                    }
                });
        }

        // Message hits are appended after user and group hits and before channel and bot hits, so
        // the merged list keeps that source order.
        if(emptyDataPublisher != null){
            resultPublisher = Observable.zip(emptyDataPublisher, resultPublisher, new BiFunction<List<SearchResultModel>, List<SearchResultModel>, List<SearchResultModel>>() {
                @Override
                public List<SearchResultModel> apply(List<SearchResultModel> t1, List<SearchResultModel> t2)  {
                    if (t1 != null) {
                        t2.addAll(t1);
                    }
                    return t2;
                }
            });
        }


        if(channelPublisher != null){
            resultPublisher = Observable.zip(channelPublisher, resultPublisher, new BiFunction<List<SearchResultModel>, List<SearchResultModel>, List<SearchResultModel>>() {
                @Override
                public List<SearchResultModel> apply(List<SearchResultModel> t1, List<SearchResultModel> t2)  {
                    if (t1 != null) {
                        t2.addAll(t1);
                    }
                    return t2;
                }
            });
        }


        if(botPublisher != null){
            resultPublisher = Observable.zip(botPublisher, resultPublisher, new BiFunction<List<SearchResultModel>, List<SearchResultModel>, List<SearchResultModel>>() {
                @Override
                public List<SearchResultModel> apply(List<SearchResultModel> t1, List<SearchResultModel> t2)  {
                    if (t1 != null) {
                        t2.addAll(t1);
                    }
                    return t2;
                }
            });
        }

        // After merging, sortAndStoreResults trims and caches the hits. The caller receives the
        // same merged list, unsorted, but with the trimmed content, since trimming changes the
        // models in place.
        return resultPublisher.map(new Function<List<SearchResultModel>,List<SearchResultModel>>() {
            @Override
            public List<SearchResultModel> apply(List<SearchResultModel> dataList)  {
                sortAndStoreResults(dataList, query, searchTimeStamp);
                return dataList;
            }
        });
    }

    /**
     * Splits the merged hits into buckets by result type and sorts each bucket with
     * ResultComparator, passing that type code. Every non-empty bucket is stored under
     * buildSearchKey(searchTimeStamp, its type string); empty buckets are not stored, so
     * getSearchedData returns null for them. A null list is ignored.
     */
    private void sortAndStoreResults(List<SearchResultModel> dataList, String key, long searchTimeStamp){
        if(dataList == null){
            return;
        }

        long t1 = System.currentTimeMillis();
        ArrayList<SearchResultModel> users,groups,channels,bots,singleMsg,channelMsg,botMsg,groupMsg;
        ArrayList<SearchResultModel> calllogs;
        users = new ArrayList<>();
        groups = new ArrayList<>();
        channels = new ArrayList<>();
        bots = new ArrayList<>();
        // Group hits are keyed by the hash of the group name, so a group's own hit and its member
        // hits collapse into one item.
        SparseArray<ContentArrayItem> groupArr = new SparseArray<>();
        singleMsg = new ArrayList<>();
        channelMsg = new ArrayList<>();
        botMsg = new ArrayList<>();
        groupMsg = new ArrayList<>();
        calllogs = new ArrayList<>();

        for(SearchResultModel model : dataList){
            if(model == null ){
                continue;
            }

            // Every hit is trimmed before it is bucketed.
            trimAroundKeyword(model,key);
            int contentType = model.getType();

            if(1 == contentType)  {
                users.add(model);
            }else if(3 == contentType){
                // The first item seen for a group is kept; later items for it only add their
                // member nick-name list under 4354 to the kept item's JSON array. Their other keys
                // are not copied. E.g. a kept item without 4354 plus a later ["Ann"] gives
                // ["Ann"]; a further ["Anna"] then gives ["Ann","Anna"].
                int k = model.getName().hashCode();
                ContentArrayItem item = groupArr.get(k);
                if(item == null){
                    groupArr.put(k,(ContentArrayItem)model);
                }else{
                    //merge matched member nick names of the same group
                    SparseArray<String> sparseArray = item.getmContentArray();
                    String valueStr = sparseArray.get(4354);
                    // When the kept item has no member list yet, the later item's list is copied
                    // into a fresh array; if neither has one, nothing changes.
                    if(valueStr == null){
                        JSONArray jsonArray = new JSONArray();
                        valueStr = ((ContentArrayItem) model).
                            getmContentArray().get(4354);
                        if(valueStr != null){
                            jsonArray.addAll(JSONArray.parseArray(valueStr));
                            sparseArray.put(4354,jsonArray.toJSONString());
                        }

                    }else{
                        JSONArray jsonArray = JSONArray.parseArray(valueStr);
                        String newValueStr = ((ContentArrayItem)model).
                            getmContentArray().get(4354);
                        if(newValueStr != null){
                            jsonArray.addAll(JSONArray.parseArray(newValueStr));
                            sparseArray.put(4354,jsonArray.toString());
                        }

                    }
                }
            }else if(19 == contentType){
                channels.add(model);
            }else if(23 == contentType){
                bots.add(model);
            }else if(5 == contentType){
                ChatMessageItem item = (ChatMessageItem)model;
                if("single".equals(item.getmChatType())){
                    singleMsg.add(model);
                }else if("channel".equals(item.getmChatType())){
                    channelMsg.add(model);
                }else if("bot".equals(item.getmChatType())){
                    botMsg.add(model);
                }else if("group".equals(item.getmChatType())){
                    groupMsg.add(model);
                }
            }else if(10 == contentType){
                calllogs.add(model);
            }
        }

        long t2 = System.currentTimeMillis();
        AppLogger.w(logTag,"search time-order data consume time:"+(t2-t1));

        // Groups are taken out of the map only after the loop, once all merging is done; their
        // order follows the integer keys until they are sorted.
        if(groupArr.size() > 0){
            for(int i = 0; i<groupArr.size(); i++){
                int k = groupArr.keyAt(i);
                ContentArrayItem item = groupArr.get(k);
                groups.add(item);
            }
        }

        // The bucket type strings are the ones callers pass to getSearchedData, e.g. single-chat
        // message hits are read back with "single_msg_search" and call logs with "calllog_search".
        if(users.size()>0){
            Collections.sort(users,new ResultComparator(1));
            putSearchedData(buildSearchKey(searchTimeStamp,"user_search"),users);
        }
        if(groups.size()>0){
            Collections.sort(groups,new ResultComparator(3));
            putSearchedData(buildSearchKey(searchTimeStamp,"group_search"),groups);
        }
        if(channels.size()>0){
            Collections.sort(channels,new ResultComparator(19));
            putSearchedData(buildSearchKey(searchTimeStamp,"l_c_search"),channels);
        }
        if(bots.size()>0){
            Collections.sort(bots,new ResultComparator(23));
            putSearchedData(buildSearchKey(searchTimeStamp,"l_b_search"),bots);
        }
        if(singleMsg.size() > 0){
            Collections.sort(singleMsg,new ResultComparator(5));
            putSearchedData(buildSearchKey(searchTimeStamp,"single_msg_search"),singleMsg);
        }
        if(channelMsg.size() > 0){
            Collections.sort(channelMsg,new ResultComparator(5));
            putSearchedData(buildSearchKey(searchTimeStamp,"ch-m-s"),channelMsg);
        }
        if(groupMsg.size() > 0){
            Collections.sort(groupMsg,new ResultComparator(5));
            putSearchedData(buildSearchKey(searchTimeStamp,"group_msg_search"),groupMsg);
        }

        if(calllogs.size() > 0){
            Collections.sort(calllogs,new ResultComparator(10));
            putSearchedData(buildSearchKey(searchTimeStamp,"calllog_search"),calllogs);
        }
        long t3 = System.currentTimeMillis();
        AppLogger.w(logTag,"search time-sort searched data consume time:"+(t3-t2)+",all time diff:"+(t3-t1));
    }


    /**
     * Scans the in-memory friend map on a new thread and emits one list of type-1 UserResult hits,
     * one per friend with at least one matching field. Each matched field is stored under its own
     * content key. The list is emitted once, then the Observable completes.
     */
    public Observable<List<SearchResultModel>> searchFriend(final String query){
        return Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                long t1 = System.currentTimeMillis();
                Map<String,User> friendMap = UserManager.getInstance().getmFriendsMap();

                Iterator itor = friendMap.entrySet().iterator();
                List<SearchResultModel> modelList = new ArrayList<>();
                Map.Entry<String,User> entry;
                while(itor.hasNext()){
                    entry = (Map.Entry) itor.next();
                    User user = entry.getValue();

                    String name_to_search = user.getName();
                    String remark = user.getRemark();
                    String region = user.getRegion();
                    String remarkNick = user.getRemarkNickName();
                    boolean isShowPhone = user.isShowPhoneNumber();
                    String aKeyId = user.getAkeyId();
                    // The friend's name without its first character is the value matched as a
                    // phone number.
                    String remarkNumber = name_to_search.substring(1);
                    SparseArray<String> sparseArray = new SparseArray<>();
                    //akey search
                    putIfMatched(sparseArray,aKeyId,4098,query);
                    //phone number search
                    if(isShowPhone && query.length() >3){
                        putIfMatched(sparseArray,remarkNumber,4097,query);
                    }

                    //nick name search
                    String nickName = user.getDisplayNickName();

                    // If the remark nick name contains the query, the display name is stored under
                    // 4099 and also becomes the result title. Otherwise the display nick name is
                    // matched under 4099 and stays the title.
                    if(!StringUtils2.isEmptyString(remarkNick)){
                        if(remarkNick.toLowerCase().contains(query.toLowerCase())){
                            nickName = user.getDisplayName();
                            putIfMatched(sparseArray,nickName,4099,query);
                        }else {
                            putIfMatched(sparseArray,user.getDisplayNickName(),4099,query);
                        }
                    }else{
                        //nick name search
                        putIfMatched(sparseArray,user.getDisplayNickName(),4099,query);
                    }

                    //region search
                    putIfMatched(sparseArray,region,4101,query);

                    //remark name search
                    putIfMatched(sparseArray,remark,4100,query);

                    // Friends with no matching field are left out of the results.
                    if(sparseArray.size() < 1){
                        continue;
                    }
                    AppLogger.i(logTag,"searched result-user:"+name_to_search) ;

                    UserResult result = new UserResult(1,name_to_search,sparseArray,1,nickName);
                    modelList.add(result);
                }
                long t2 = System.currentTimeMillis();
                AppLogger.w(logTag,"check search friend time diff:"+(t2-t1)+",thread:"+Thread.currentThread().getName()
                    +",size:"+modelList.size());

                e.onNext(modelList);
                e.onComplete();
            }


        }).subscribeOn(Schedulers.newThread());
    }


    /**
     * Scans joined groups on a new thread. Each group can yield several type-3 items: one per
     * member whose nick name matches, holding that name under 4354. It yields one more for the
     * group itself when its id or about text matches, or when only its nick name does.
     * sortAndStoreResults later merges all items that share a group name.
     */
    public Observable<List<SearchResultModel>> searchGroup(final String query){
        Observable<List<SearchResultModel>> groupObservable = Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                long t1 = System.currentTimeMillis();
                Map<String,Group> groupsMap = GroupManager.getInstance().getGroups();

                Iterator itor = groupsMap.entrySet().iterator();
                List<SearchResultModel> modelList = new ArrayList<>();

                Map.Entry<String,Group> entry;
                while(itor.hasNext()){
                    entry = (Map.Entry) itor.next();
                    Group group = entry.getValue();

                    SparseArray<String> searchedObj = new SparseArray<String>();
                    String groupSimpleName = group.getSimpleName();

                    String groupNiceName = group.getNickName();
                    String about = group.getNews();

                    //akey id search
                    putIfMatched(searchedObj,group.getAkeyId(),4353,query);
                    //about search
                    putIfMatched(searchedObj,about,4355,query);


                    //group member search
                    {
                        // This continue moves on to the next group, so a group limited by its
                        // member-hide property is skipped entirely, including its own id, about
                        // and name matches.
                        if(GroupManager.getInstance().isLimitedByMemberHideProperty(groupSimpleName)){
                            AppLogger.w(logTag,"member hide limit it:"+groupSimpleName);
                            continue;
                        }
                        Map<String,GroupUser> members = group.getMemberMap();
                        Iterator<Map.Entry<String,GroupUser>> memberItor = members.entrySet().iterator();
                        while(memberItor.hasNext()){
                            Map.Entry<String,GroupUser> memberEntry = memberItor.next();
                            GroupUser member = memberEntry.getValue();
                            String nickName = member.getUser().getNickName();
                            SparseArray<String> memberObj = new SparseArray<String>();
                            // The nick name is wrapped as a one-element JSON array, e.g. ["Ann"],
                            // so sortAndStoreResults can concatenate the arrays of several
                            // members.
                            JSONArray jsonArray = new JSONArray(1);
                            jsonArray.add(nickName);
                            putIfMatched(memberObj,jsonArray.toJSONString(),4354,query);
                            if(memberObj.size() < 1){
                                continue;
                            }
                            AppLogger.i(logTag,"searched result-g-mem:"+nickName) ;

                            ContentArrayItem searched = new ContentArrayItem(3,groupSimpleName,
                                memberObj,1,groupNiceName);
                            modelList.add(searched);
                        }
                    }
                    // A group with no id or about match still counts when its nick name contains
                    // the query, ignoring case; its item then carries an empty content array.
                    if(searchedObj.size() < 1 ){
                        if(!groupNiceName.toLowerCase().contains(query.toLowerCase())){
                            continue;
                        }
                    }else{
                        AppLogger.i(logTag,"searched g-name:"+groupSimpleName) ;
                    }

                    ContentArrayItem searched = new ContentArrayItem(3,groupSimpleName,
                        searchedObj,1,groupNiceName);
                    modelList.add(searched);
                }
                long t2 = System.currentTimeMillis();
                AppLogger.w(logTag,"check search group time diff:"+(t2-t1)+",thread:"+Thread.currentThread().getName()
                    +",size:"+modelList.size());

                e.onNext(modelList);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
        return groupObservable;
    }


    /**
     * Scans BotManager's bot map on a new thread and emits type-23 items for bots whose nick name,
     * bot id or description contains the query; a null map yields one empty list.
     */
    public Observable<List<SearchResultModel>> searchBot(final String query){
        Observable<List<SearchResultModel>> botObservable = Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                long t1 = System.currentTimeMillis();
                ConcurrentHashMap<String,BotInfo> groupsMap = BotManager.getSingleton().getBotMap();

                List<SearchResultModel> modelList = new ArrayList<>();
                if(groupsMap == null){
                    AppLogger.i(logTag,"channels is null");
                    e.onNext(modelList);
                    e.onComplete();
                    return;
                }

                Iterator itor = groupsMap.entrySet().iterator();
                Map.Entry<String,BotInfo> entry;
                while(itor.hasNext()){
                    entry = (Map.Entry) itor.next();
                    BotInfo channelInfo = entry.getValue();

                    String name = channelInfo.name;

                    String niceName = channelInfo.nick;
                    String chanId = channelInfo.botId;
                    String description = channelInfo.description;

                    SparseArray<String> contentObj = new SparseArray<String>();
                    //nick name, bot id and description search
                    putIfMatched(contentObj,niceName,5383,query);
                    putIfMatched(contentObj,chanId,5381,query);
                    putIfMatched(contentObj,description,5382,query);
                    if(contentObj.size() < 1 ){
                        continue;
                    }

                    AppLogger.i(logTag,"searched result-bot:"+name) ;
                    SparseContentMessage searched = new SparseContentMessage(23,name,contentObj,1,
                        niceName);
                    modelList.add(searched);
                }
                long t2 = System.currentTimeMillis();
                AppLogger.w(logTag,"check search bot time diff:"+(t2-t1)+",thread:"+Thread.currentThread().getName()
                    +",size:"+modelList.size());

                e.onNext(modelList);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
        return botObservable;
    }

    /**
     * Scans ChannelManager's channel map on a new thread and emits type-19 items for channels
     * whose nick name, channel id, organization or organization description contains the query; a
     * null map yields one empty list.
     */
    public Observable<List<SearchResultModel>> searchChannel(final String query){
        Observable<List<SearchResultModel>> channelObservable = Observable.create(new ObservableOnSubscribe<List<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SearchResultModel>> e) throws Exception {
                long t1 = System.currentTimeMillis();
                ConcurrentHashMap<String,ChannelInfo> groupsMap = ChannelManager.getSingleton().getChannelMap();

                List<SearchResultModel> modelList = new ArrayList<>();
                if(groupsMap == null){
                    AppLogger.i(logTag,"channels is null");
                    e.onNext(modelList);
                    e.onComplete();
                    return;
                }

                Iterator itor = groupsMap.entrySet().iterator();
                Map.Entry<String,ChannelInfo> entry;
                while(itor.hasNext()){
                    entry = (Map.Entry) itor.next();
                    ChannelInfo channelInfo = entry.getValue();

                    String name = channelInfo.name;

                    String niceName = channelInfo.nick;
                    String organization  = channelInfo.org;
                    String chanId = channelInfo.channelId;
                    String aboutOrg = channelInfo.orgDes;

                    SparseArray<String> contentObj = new SparseArray<String>();
                    //nick name and channel id search
                    putIfMatched(contentObj,niceName,5380,query);
                    putIfMatched(contentObj,chanId,5377,query);
                    //organization search
                    putIfMatched(contentObj,organization,5378,query);
                    putIfMatched(contentObj,aboutOrg,5379,query);
                    if(contentObj.size() < 1 ){
                        continue;
                    }

                    AppLogger.i(logTag,"searched result-channel:"+name) ;
                    SparseMessage searched = new SparseMessage(19,name,contentObj,1,niceName);
                    modelList.add(searched);
                }
                long t2 = System.currentTimeMillis();
                AppLogger.w(logTag,"check search channel time diff:"+(t2-t1)+",thread:"+Thread.currentThread().getName()
                    +",size:"+modelList.size());

                e.onNext(modelList);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
        return channelObservable;
    }

    /**
     * Stores searchObj unchanged under contentKey when it contains query, ignoring case. Null or
     * empty values are skipped, and query must not be null. E.g. "Alice" with query "LI" is
     * stored, while with "bo" it is not. Returns the same array, which callers here ignore.
     */
    private SparseArray<String> putIfMatched(SparseArray<String> array,String searchObj,int contentKey, String query){
        if(searchObj == null){
            return array;
        }
        String lowerStr = searchObj.toLowerCase();
        if(!StringUtils2.isEmptyString(searchObj) && lowerStr.contains(query.toLowerCase())){
            array.put(contentKey,searchObj);
        }
        return array;
    }

    /**
     * Shortens each matched value so it starts five characters before the keyword, with a leading
     * "..." when text was cut. Only result types with a known content-array class are handled, and
     * others pass through unchanged.
     */
    private void trimAroundKeyword(SearchResultModel model,String keyword){
        SparseArray<String> array = null;
        int type = model.getType();
        switch (type){
            case 3:
                array = ((ContentArrayItem) model).getmContentArray();
                break;
            case 1:
                array = ((UserResult) model).getmContentArray();
                break;
            case 13:
                array = ((StgUSearchResultModel) model).getmContentArray();
                break;
            case 14:
                array = ((ContentListModelC) model).getmContentArray();
                break;
            case 19:
                array = ((SparseMessage) model).getmContentArray();
                break;
            case 20:
                array = ((ContentListModelB) model).getmContentArray();
                break;
            case 5:
                array = ((ChatMessageItem) model).getmContentArray();
                break;
            case 10:
                array = ((SecureSparseMessage) model).getmContentArray();
                break;
        }
        if(array != null){
            int len = array.size();

            // The member list under 4354 is skipped because it is a JSON array, not display text.
            // Other values are cut only when the array has more than one entry or the value is
            // longer than 20 characters.
            for(int i=0;i<len;i++){
                int key = array.keyAt(i);
                String value = array.get(key);
                if(4354 == key){
                    continue;
                }
                int maxDisplay = 20;
                int offset = 5;
                //cut the text to start a few characters before the keyword
                if(len > 1 || value.length() > maxDisplay){
                    // Worked example: "the weather today is nice and sunny" with keyword "nice"
                    // finds it at 21, so the cut starts at 16 and the value becomes "...y is nice
                    // and sunny". A missing keyword, or one within the first five characters,
                    // clamps the start to 0 and leaves the value whole.
                    int index = value.toLowerCase().indexOf(keyword) - offset;
                    if(index <= 0){
                        index = 0;
                    }
                    boolean addPoint = index > 0;
                    value = value.substring(index);
                    value = addPoint ? "..."+value : value;
                    array.put(key,value);
                }
            }
        }
    }


    private void putSearchedData(int key,ArrayList<SearchResultModel> dataSet){
        getmSearchedDataSet().put(key,dataSet);
    }

    /**
     * Cache key: the hash of the timestamp's text joined with the type string, e.g. 1000 and
     * "user_search" hash the string "1000user_search".
     */
    private int buildSearchKey(long searchTimestamp,String searchType){
        return (searchTimestamp+searchType).hashCode();
    }

    /**
     * Returns the list cached for that search and type, or null when none was stored.
     */
    public ArrayList<SearchResultModel> getSearchedData(long searchTimestamp,String searchType){
        return getmSearchedDataSet().get(buildSearchKey(searchTimestamp,searchType));
    }

    /**
     * Synchronous server search for users who are neither contacts nor the signed-in user, asking
     * for page 1 with Integer.MAX_VALUE as the page size. Each such user is registered in
     * UserManager as a stranger and as a temp user, turned into a type-13 hit and cached under
     * "stg_user_search". Returns null when the server gives no page, no users, a zero total, or
     * only known users.
     */
    public ArrayList<SearchResultModel> searchPublicUserFromServer(String keyword, long timestamp){
        ArrayList<SearchResultModel> stgRes = null;
        PublicUserPage tempPage = UserManager.getInstance().queryPublicUser(keyword,1,Integer.MAX_VALUE,false);
        if(tempPage == null){
            return stgRes;
        }else{
            long total = tempPage.totalCount;
            List<User> tempUsers;
            tempUsers = tempPage.users;

            if(tempUsers == null || total == 0){
                AppLogger.w(logTag,"temp users is null or size is zero");
                return stgRes;
            }else{
                ArrayList<User> temp = null;

                for(User user : tempUsers){
                    if(user == null){
                        continue;
                    }
                    // Known contacts and the signed-in user are excluded before anything is
                    // registered.
                    if(!UserManager.getInstance().contactersContainsKey(user.getJID())
                        && !AppConfigManager.getInstance().getUsername().equals(user.getName())){
                        if(temp == null){
                            temp = new ArrayList<>();
                        }
                        UserManager.getInstance().addOneStrangerIntoRam(user);
                        temp.add(user);
                    }
                }

                if(temp != null){
                    stgRes = new ArrayList<>(2);
                    for(User user : temp){
                        UserManager.getInstance().addOneTempUser(user);
                        String simpleName,nickName;
                        SparseArray<String> sparseArray = new SparseArray<>();
                        simpleName = user.getName();
                        String name = simpleName.substring(1);
                        nickName = user.getDisplayNickName();
                        //akey search
                        putIfMatched(sparseArray,user.getAkeyId(),4098,keyword);
                        //region search
                        putIfMatched(sparseArray,user.getRegion(),4101,keyword);
                        //remark name search
                        putIfMatched(sparseArray,user.getRemarkNickName(),4100,keyword);
                        // A hit is added even when none of the three fields matched the keyword
                        // locally; its content array is then empty.
                        StgUSearchResultModel stg = new StgUSearchResultModel(13,simpleName,sparseArray,
                            1,nickName);
                        trimAroundKeyword(stg,keyword);
                        stgRes.add(stg);
                        AppLogger.i(logTag,"search public user:"+stg.toString());
                    }
                    putSearchedData(buildSearchKey(timestamp,"stg_user_search"),stgRes);
                }
            }
        }
        return stgRes;
    }

    /**
     * Wraps the server user search. An exception is printed and, like a null result, becomes an
     * empty list, so subscribers always receive exactly one list. No scheduler is set here.
     */
    public Observable<ArrayList<SearchResultModel>> searchPublicUserFromServerWithRx(final String keyword, final long timestamp){
        return Observable.create(new ObservableOnSubscribe<ArrayList<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<SearchResultModel>> e) throws Exception {
                long t1 = System.currentTimeMillis();
                ArrayList<SearchResultModel> res = null;
                try{
                    res = searchPublicUserFromServer(keyword,timestamp);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                if(res == null){
                    e.onNext(new ArrayList<SearchResultModel>());
                }else{
                    e.onNext(res);
                }
                long t2 = System.currentTimeMillis();
                AppLogger.i(logTag,"search time-public user,consume time:"+(t2-t1));
                e.onComplete();
            }
        });
    }

    /**
     * Same wrapping as for users: exceptions and null results become one empty list, and the time
     * is logged before the list is emitted.
     */
    public Observable<ArrayList<SearchResultModel>> searchPublicGroupFromServerWithRx(final String keyword, final long timestamp){
        return Observable.create(new ObservableOnSubscribe<ArrayList<SearchResultModel>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<SearchResultModel>> e) throws Exception {
                long t1 = System.currentTimeMillis();
                ArrayList<SearchResultModel> res = null;
                try{
                    res = searchPublicGroupFromServer(keyword,timestamp);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                long t2 = System.currentTimeMillis();
                AppLogger.i(logTag,"search time-public group,consume time:"+(t2-t1));
                if(res == null){
                    e.onNext(new ArrayList<SearchResultModel>());
                }else{
                    e.onNext(res);
                }
                e.onComplete();
            }
        });
    }

    /**
     * Returns null, not an Observable, for a null keyword or one under two characters; callers
     * must check before subscribing. Otherwise it maps the server's channel list to type-20 hits,
     * skipping followed channels. The list is cached under "stg_channel_search" even when empty.
     */
    public Observable<ArrayList<SearchResultModel>> searchChannelFromServerWithRx(final String keyword, final long timestamp){
        if(keyword == null || keyword.length() < 2){
            AppLogger.w(logTag,"shorter keywords do not search server");
            return null;
        }else{

            return  ChannelManager.getSingleton().searchChannelFromServer(keyword, Akeychat.ChannelQueryRequestType.SubChannelNameOrId).
                map(new Function<List<ChannelInfo>,ArrayList<SearchResultModel>>(){

                    @Override
                    public ArrayList<SearchResultModel> apply(List<ChannelInfo> channels){
                        ArrayList<SearchResultModel> stgRes = new ArrayList<>();
                        for(ChannelInfo channelInfo : channels){
                            if(ChannelManager.getSingleton().isFollowChannel(channelInfo.name)){
                                AppLogger.w(logTag,"channel:"+channelInfo.nick+" has been followed:"+channelInfo.name);
                                continue;
                            }
                            SparseArray<String> sparseArray = new SparseArray<>();
                            String simpleName = channelInfo.name;
                            String nickName = channelInfo.nick;
                            String organization = channelInfo.org;
                            String description = channelInfo.orgDes;
                            String cid = channelInfo.channelId;
                            //name search
                            putIfMatched(sparseArray,nickName,5380,keyword);
                            //cid search
                            putIfMatched(sparseArray,cid,5377,keyword);
                            //organization search
                            putIfMatched(sparseArray,organization,5378,keyword);
                            //description search
                            putIfMatched(sparseArray,description,5379,keyword);
                            ContentListModelB stg = new ContentListModelB(20,simpleName,sparseArray,
                                1,nickName);
                            trimAroundKeyword(stg,keyword);
                            stgRes.add(stg);
                            AppLogger.i(logTag,"search public group:"+stg.toString());
                        }
                        putSearchedData(buildSearchKey(timestamp,"stg_channel_search"),stgRes);
                        return stgRes;
                    }

                });
        }
    }

    /**
     * Returns null for a null keyword or one under two characters. Otherwise it maps the server's
     * bot list to type-24 hits, skipping followed bots, and caches the list under "stg_bot_search"
     * even when empty.
     */
    public Observable<ArrayList<SearchResultModel>> searchBotFromServerWithRx(final String keyword, final long timestamp){
        if(keyword == null || keyword.length() < 2){
            AppLogger.w(logTag,"shorter keywords do not search server");
            return null;
        }else{
            return  BotManager.getSingleton().searchBotFromServer(keyword, Akeychat.BotQueryRequestType.SubBotNameOrId).
                map(new Function<List<BotInfo>,ArrayList<SearchResultModel>>() {
                    @Override
                    public ArrayList<SearchResultModel> apply(List<BotInfo> bots)  {
                        ArrayList<SearchResultModel> stgRes = new ArrayList<>();
                        for(BotInfo botInfo : bots){
                            if(BotManager.getSingleton().isFollowBot(botInfo.name)){
                                AppLogger.w(logTag,"bot:"+botInfo.nick+" has been followed:"+botInfo.name);
                                continue;
                            }
                            SparseArray<String> sparseArray = new SparseArray<>();
                            String simpleName = botInfo.name;
                            String nickName = botInfo.nick;
                            String description = botInfo.description;
                            String cid = botInfo.botId;
                            //name search
                            putIfMatched(sparseArray,nickName,5383,keyword);
                            //cid search
                            putIfMatched(sparseArray,cid,5381,keyword);
                            //description search
                            putIfMatched(sparseArray,description,5382,keyword);
                            ContentListModelA stg = new ContentListModelA(24,simpleName,sparseArray,
                                1,nickName);
                            trimAroundKeyword(stg,keyword);
                            stgRes.add(stg);
                            AppLogger.i(logTag,"search public group:"+stg.toString());
                        }
                        putSearchedData(buildSearchKey(timestamp,"stg_bot_search"),stgRes);
                        return stgRes;
                    }
                });
        }
    }

    /**
     * Synchronous server group search. Keeps only groups GroupManager does not already know, adds
     * each to its temp groups, builds type-14 hits from id and about matches, and caches them
     * under "stg_group_search". Returns null when the server gives nothing or only known groups.
     */
    public ArrayList<SearchResultModel> searchPublicGroupFromServer(String keyword, long timestamp){
        ArrayList<SearchResultModel> stgRes = null;
        GroupsResult tempPage = GroupManager.getInstance().queryPublicGroup(keyword,1,Integer.MAX_VALUE,false);
        if(tempPage == null){
            return stgRes;
        }else{
            long total = tempPage.totalCount;
            List<Group> tempUsers = tempPage.groups;

            if(tempUsers == null || total == 0){
                AppLogger.w(logTag,"temp groups is null or size is zero");
                return stgRes;
            }else{
                ArrayList<Group> temp = null;

                for(Group group:tempUsers){
                    if(group == null){
                        continue;
                    }
                    if(GroupManager.getInstance().getGroupBySimpleName(group.getSimpleName()) == null){
                        if(temp == null){
                            temp = new ArrayList<>();
                        }
                        GroupManager.getInstance().addOneIntoTempGroup(group);
                        temp.add(group);
                    }
                }

                if(temp != null){
                    stgRes = new ArrayList<>(2);
                    for(Group group : temp){
                        String simpleName,nickName,about;
                        SparseArray<String> sparseArray = new SparseArray<>();
                        simpleName = group.getSimpleName();
                        nickName = group.getNickName();
                        about = group.getNews();
                        //akey search
                        putIfMatched(sparseArray,group.getAkeyId(),4353,keyword);
                        //about search
                        putIfMatched(sparseArray,about,4355,keyword);
                        ContentListModelC stg = new ContentListModelC(14,simpleName,sparseArray,
                            1,nickName);
                        trimAroundKeyword(stg,keyword);
                        stgRes.add(stg);
                        AppLogger.i(logTag,"search public group:"+stg.toString());
                    }
                    putSearchedData(buildSearchKey(timestamp,"stg_group_search"),stgRes);
                }
            }
        }
        return stgRes;
    }

    /**
     * Collapses message hits into one item per chat name: the count is the number of hits for that
     * chat and the timestamp the largest by string comparison. Every element must be a
     * ChatMessageItem. E.g. three hits for "bob" with timestamps "100", "300" and "200" give one
     * item with count 3 and timestamp "300". Returns null for an empty list, otherwise the items
     * sorted.
     */
    public ArrayList<SearchResultModel> getMessageModelGroup(ArrayList<SearchResultModel> list){
        SparseArray<ChatMessageItem> sarr = new SparseArray<>();

        for(SearchResultModel model : list){
            ChatMessageItem item = sarr.get(model.getName().hashCode());
            if(item == null){
                sarr.put(model.getName().hashCode(), (ChatMessageItem) model);
            }else{
                // Updates go to a clone, which replaces the stored entry, so the items in the
                // input list keep their own counts and timestamps.
                ChatMessageItem nitem = item.clone();
                nitem.setmMsgCount(nitem.getmMsgCount() +1);
                String t1 = nitem.getmTimeStamp();
                String t2 = ((ChatMessageItem) model).getmTimeStamp();
                if(t1.compareTo(t2) < 0){
                    nitem.setmTimeStamp(t2);
                }
                sarr.put(nitem.getName().hashCode(),nitem);
            }
        }

        ArrayList<SearchResultModel> temp = null;
        if(sarr.size()>0){
            temp = new ArrayList<>();
            for(int i = 0; i<sarr.size(); i++){
                temp.add(sarr.get(sarr.keyAt(i)));
            }
        }
        if(temp != null){
            Collections.sort(temp,new ResultComparator(5));
        }
        return temp;
    }

    /**
     * Removes the cached list for that search and type, so later getSearchedData calls for it
     * return null.
     */
    public void clearSearchedData(long searchTimestamp,String searchType){
        getmSearchedDataSet().remove(buildSearchKey(searchTimestamp,searchType));
    }

    /**
     * Returns only the hits whose name equals simpleName, as a new sorted list; a null or empty
     * input is returned as it is.
     */
    public ArrayList<SearchResultModel> filterMessageModel(String simpleName, ArrayList<SearchResultModel> list){
        if(list == null || list.size() == 0){
            return list;
        }else{
            ArrayList<SearchResultModel> temp = new ArrayList<>();
            for(SearchResultModel model:list){
                if(simpleName.equals(model.getName())){
                    temp.add(model);
                }
            }
            Collections.sort(temp,new ResultComparator(5));
            return temp;
        }
    }
}
