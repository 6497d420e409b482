/*
 * Runs one search screen: it reads a search type, key and id from the launching Intent, preloads
 * whatever SearchManager already holds for that id, and searches again as the user types. Each
 * search gets a fresh millisecond searchId and is posted as a TimestampedText event; onEventAsync
 * runs the local search for the current searchType, handleDataAfterLocalSearchFinish builds titled
 * sections from the stored data, and onSearchIdChecked shows them only while that id is still
 * current. A type 17 row lets the user append server results through searchAllSources, and
 * clicking a "more" row opens another SearchActivity with a narrower type but the same searchId
 * and key. Join-group requests pass from onActivityResult through EventBus events matched by
 * joinRequestTime. When AKeyManager.isSecurity() is false, filterAndRefresh prunes the shared
 * searchResults list before the adapter sees it.
 */
package ak.im.ui.activity;

import ak.event.TimedNote;
import ak.event.TimestampedText;
import ak.event.TimedEntry;
import ak.event.FriendEvent;
import app.AppContext;
import app.R;
import app.Constants;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.im.module.BotInfo;
import app.im.module.ContentListModelA;
import app.im.module.ChannelInfo;
import app.im.module.ContentListModelB;
import app.im.module.ChatMessageItem;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.module.SearchResultModel;
import app.im.module.SecureSparseMessage;
import app.im.module.StgUSearchResultModel;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SearchManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.SearchResultAdapter;
import ak.rx.SafeObserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stays registered with EventBus from onCreate to onDestroy, so its onEventAsync and
 * onEventMainThread methods receive the search and join-group events posted here.
 */
public class SearchActivity extends SwipeBackActivity
{
    /**
     * Never null once initViews has run, because a missing extra becomes an empty string;
     * refreshAdapter and filterAndRefresh call toLowerCase on it.
     */
    private String searchKey; // 搜索关键词
    private ListView listView; // 结果显示控件
    private final static String TAG = "SearchActivity";
    private LinearLayout emptyResultLayout = null;
    private Context mContext;
    /**
     * Unfiltered rows in display order. Both refresh paths read from it, and searchAllSources
     * drops its last element before appending server rows. getSearchResults hands out this same
     * instance.
     */
    private final ArrayList<SearchResultModel> searchResults = new ArrayList<>();
    private SearchResultAdapter resultAdapter;
    private TextView titleBackButton = null;
    /*user_search:搜索公共联系人
             <p>
             * group_search：搜索公共群组
             * u_g_search:搜索联系人和群组
             * msg_search：搜索所有消息
             * calllog_search: 搜索通话记录
             * single_msg_search:搜索单聊消息
             * group_msg_search:搜索群聊消息
             * global_search:全局搜索
             * stg_user_search:陌生人-公共联系人
             * stg_group_search:陌生人-公共群组
    * */
    private String searchType = "";
    /**
     * -1 means no search has run yet. Otherwise it is the key under which SearchManager stores
     * this search's data, and it is the stamp that results and events must match before they reach
     * the list.
     */
    private long searchId = -1;//搜索id,根据该id就可找到搜索的结果
    private EditText searchInput = null;
    /**
     * Conversation name passed in for session_msg_search; applySearchHint and
     * handleDataAfterLocalSearchFinish sort it into group, channel or single chat by its shape.
     */
    private String searchMsgWith = null;//搜索消息关键词
    /**
     * Set only by the session_msg_search branch of applySearchHint. It is passed to
     * searchDataBySearchType to narrow the search, and when non-null
     * handleDataAfterLocalSearchFinish builds one-conversation sections instead of grouped ones.
     */
    private String channelJid = null;//由jid限制范围
    /**
     * Registered in onCreate for Constants.AUKEY_STATUS_UPDATE and unregistered in onDestroy; each
     * broadcast recolours the title bar, which may also refilter the list.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleBar();
        }
    };
    /**
     * Stamp of the latest join-group request, taken in onActivityResult. TimedEntry and TimedNote
     * events carrying any other timestamp are logged and ignored.
     */
    private long joinRequestTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before the content view is set, so this
        // call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        mContext = this;
        // initViews reads the Intent, builds the list and may already fill it from SearchManager,
        // so it needs the layout set on the line above.
        initViews();
        // Paired with the unregister in onDestroy; without it none of the onEvent methods below
        // would run.
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // The receiver is unregistered in onDestroy, so each onCreate registers it exactly once.
        registerReceiver(searchReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the security colouring on every return to the foreground. Outside security
        // mode refreshTitleBar also runs filterAndRefresh.
        refreshTitleBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Back finishes with the exit animation turned off. super.onKeyDown still receives the
        // key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            this.overridePendingTransition(0,0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks title bar and back button colours from AKeyManager.isSecurity(). In the non-security
     * branch it also rebuilds the adapter list through filterAndRefresh.
     */
    private void refreshTitleBar()
    {
        View titleBarView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity())
        {
            titleBarView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        }
        else
        {
            titleBarView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            // Only this branch refilters, so leaving security mode while the screen is open prunes
            // the rows at once. Entering security mode recolours the bar but leaves the adapter's
            // rows as they were.
            filterAndRefresh();
        }

    }

    /**
     * Reads the extras, wires up the views, preloads rows for an existing searchId and starts
     * listening to the input. applySearchHint has to run before onSearchIdChecked so that the
     * refresh sees the preloaded rows.
     */
    private void initViews()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            searchType = intent.getStringExtra("search_type");
            // -1 as the default means no prior search. This is how a screen opened fresh is told
            // apart from one opened by openSearchType or a message click.
            searchId = intent.getLongExtra("search_id", -1);
            searchKey = intent.getStringExtra("search_key");
            searchMsgWith = intent.getStringExtra("search_msg_with");
            // Guards later length and toLowerCase calls when the extra is absent.
            if(searchKey ==null)
                searchKey = "";
        }
        emptyResultLayout = (LinearLayout) findViewById(R.id.empty_search_result_layout);
        emptyResultLayout.setBackgroundColor(getResources().getColor(R.color.white6));

        titleBackButton = (TextView) findViewById(R.id.title_back_btn);
        // Hides the soft keyboard before finishing and turns off the transition animation,
        // matching the hardware back key.
        titleBackButton.setOnClickListener(v ->
        {

            getIBaseActivity().closeInput();
            this.finish();
            overridePendingTransition(0,0);
        });

        listView = (ListView) findViewById(R.id.search_result_list);
        resultAdapter = new SearchResultAdapter(mContext, getSearchResults());
        listView.setAdapter(resultAdapter);

        searchInput = (EditText) findViewById(R.id.global_search_input);
        // On key-down of Enter the search runs at once and shows the progress dialog. Returning
        // false lets the EditText still handle the key.
        searchInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                doSearch(true);
            }

            return false;
        });


        // At this point searchResults is always empty, because applySearchHint has not filled it
        // yet, so the empty layout starts visible. onSearchIdChecked flips it if rows arrive.
        if (getSearchResults() == null || getSearchResults().size()==0)
        {
            emptyResultLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Fills the input with searchKey, sets the hint and, when searchId is set, copies the
        // stored rows for searchType into searchResults.
        applySearchHint();
        // With an inherited searchId the rows are already in searchResults, so listeners are bound
        // and the adapter is refreshed without a new search.
        if (searchId!=-1){
            bindAdapterListeners();
            onSearchIdChecked(searchId);
        }
        // throttleLast emits at most one value per 70 ms window, the last one typed in it. Bursts
        // of keystrokes therefore cause one search per window instead of one per character.
        RxTextView.textChanges(searchInput)
                .throttleLast(70, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<CharSequence>()
        {
            // RxBinding's textChanges emits the current text on subscription; this flag marks that
            // first emission.
            boolean first = true;
            @Override
            public void onNext(CharSequence str)
            {
                    // Except in global_search, a screen opened with an existing searchId skips the
                    // first emission, so returning to a narrowed search shows the inherited rows
                    // instead of searching again. A global_search screen searches on the first
                    // emission too.
                    if(!"global_search".equals(searchType)){
                        if (searchId!=-1&&first){// 这里拦截是用于在返回局部搜索界面再执行文本搜索
                                first = false;
                                return;
                        }
                        first = false;
                    }
                    doSearch(false);

            }
        });
    }
    /**
     * Starts a search for the current input text. Empty input, as judged by
     * StringUtils2.isEmptyString, leaves searchKey, searchId and the list untouched. showDialog is
     * true only for the Enter key path.
     */
    private void doSearch(boolean showDialog){
        String key = searchInput.getText().toString();
        if (!StringUtils2.isEmptyString(key))
        {
            searchKey = key;
            // A fresh millisecond stamp makes every result still in flight for an older id stale.
            // onEventAsync, searchAllSources and onSearchIdChecked all compare against this value.
            searchId = System.currentTimeMillis();
            if(showDialog) {
                getIBaseActivity().showPGDialog(null, getString(R.string.searching_pls_wait));
            }
            AppLogger.i("SearchActivity", "start search,id:"+searchId);
            // Listeners are bound here, and not only in initViews, so rows from a search started
            // on a fresh screen are clickable.
            bindAdapterListeners();
            // The event goes back to this activity's onEventAsync on a background thread, which
            // runs the actual search for searchType.
            EventBusUtils.sendEvent( new TimestampedText(searchId, searchKey));
        }
    }
    /**
     * Installs the row click listener and the add-user, join-group, follow-channel and follow-bot
     * button handlers on the adapter. Each handler reads the model from the clicked view's tag, so
     * the adapter must set tags of the matching model class.
     */
    private void bindAdapterListeners() {
        resultAdapter.setmItemListener(new ResultClickListener());
        // Names containing "_" are converted as group names and others as user names.
        // ResultClickListener applies the same rule. A friend gets the chat screen; anyone else
        // goes to AkeyChatUtils.addFriend.
        resultAdapter.setmAddUserListener(v -> {
            String name = ((StgUSearchResultModel) v.getTag()).getName();
            String jid = null;
            if(null!=name){
                if(name.contains("_")){
                    jid = StringUtils2.getGroupNameBySimpleName(name);
                } else { //昵称
                    jid = StringUtils2.getJidByName(name);
                }
            }
            User user = UserManager.getInstance().getUserInfoByJid(jid);
            if (UserManager.getInstance().isMyFriend(user.getJID())) {
                AkeyChatUtils.startChatActivity(this, user.getJID(),
                        null, "single", null);
            } else {
                AkeyChatUtils.addFriend(user, this);
            }
        });
        // Only groups known to GroupManager's temporary groups can be joined. The reason text is
        // collected by TipsInputActivity, and its result arrives in onActivityResult under request
        // code 53.
        resultAdapter.setmJoinGroupListener(v -> {
            String tmpGroupName = ((StgUSearchResultModel) v.getTag()).getName();
            Group g = GroupManager.getInstance().getOneGroupFromTempGroup(tmpGroupName);
            if (g == null) {
                AppLogger.w(TAG, "g is null");
                return;
            }
            Intent intent = new Intent(this, TipsInputActivity.class);
            intent.putExtra("ver_type", "join_group_ver");
            intent.putExtra("aim_user", g.getSimpleName());
            // 53 must match the case in onActivityResult that sends the join request.
            startActivityForResult(intent, 53);
        });

        // The channel must be in ChannelManager's temporary channels. If it is already followed,
        // the chat opens and the row is removed. Otherwise the follow request runs on the io
        // scheduler and its result is handled on the main thread.
        resultAdapter.setmFollowChannelListener(v -> {
            ContentListModelB curr = (ContentListModelB) v.getTag();
            String name = curr.getName();
            ChannelInfo channel = ChannelManager.getSingleton().getTempChannelByName(name);
            if(null==channel){
                AppLogger.w(TAG,"channel is null,can't do follow");
                return;
            }
            if(ChannelManager.getSingleton().isFollowChannel(name)){
                AppLogger.w(TAG,"had followed so enter profile interface:"+name+","+channel.nick);
                AkeyChatUtils.startChannelChatActivity(this, name,null,null);
                if(null!=resultAdapter){
                    // The row goes away because it no longer belongs in the list of channels not
                    // yet followed.
                    resultAdapter.removeAResult(curr);
                }
            }else{
                getIBaseActivity().showPGDialog(null,getString(R.string.following));
                // The dialog shown above is dismissed in onComplete or onError; onNext alone does
                // not dismiss it.
                ChannelManager.getSingleton().followChannel(name)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SafeObserver<Akeychat.OpBaseResult>() {
                            @Override
                            public void onComplete() {
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                if(e instanceof IQException){
                                    AkeyChatUtils.handleIQException((IQException)e);
                                }
                                e.printStackTrace();
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onNext(Akeychat.OpBaseResult result) {
                                int code = result.getReturnCode();
                                // Return codes 0 and 20202 are both treated as success: the
                                // channel is cached in ChannelManager's map, its row removed and
                                // its chat opened. Any other code shows the server's description
                                // as a toast.
                                if(0==code||20202==code){
                                    ChannelManager.getSingleton().putChannelIntoMap(channel);
                                    resultAdapter.removeAResult(curr);
                                    AkeyChatUtils.startChannelChatActivity(SearchActivity.this, name,null,null);
                                }else{
                                    AppLogger.w(TAG,"check unfollow code:"+code+",des:"+result.getDescription()+",name:"+name);
                                    showToast(result.getDescription());
                                }
                            }
                        });
            }
        });
        // Same flow as the channel follow handler, but against BotManager's temporary bots and bot
        // chats.
        resultAdapter.setFollowBotListener(v->{
            ContentListModelA cur = (ContentListModelA) v.getTag();
            String name = cur.getName();
            BotInfo bot = BotManager.getSingleton().getTempBotByName(name);
            if(null==bot){
                AppLogger.w(TAG, "channel is null,can't do follow");
                return;
            }
            // An already followed bot opens its chat, and its row is removed instead of sending a
            // follow request.
            if(BotManager.getSingleton().isFollowBot(name)){
                AppLogger.w(TAG,"had followed so enter profile interface:"+name+","+bot.nick);
                AkeyChatUtils.startBotChatActivity(this, name,null,null);
                if(null!=resultAdapter){
                    resultAdapter.removeAResult(cur);
                }
            }else{
                getIBaseActivity().showPGDialog(null,getString(R.string.following));
                BotManager.getSingleton().followBot(name)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SafeObserver<Akeychat.OpBaseResult>() {
                            @Override
                            public void onComplete() {
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                if(e instanceof IQException){
                                    AkeyChatUtils.handleIQException((IQException)e);
                                }
                                e.printStackTrace();
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onNext(Akeychat.OpBaseResult result) {
                                int code = result.getReturnCode();
                                // As for channels, 0 and 20202 count as success; the bot is cached
                                // in BotManager's map before its chat opens.
                                if(0==code||20202==code){
                                    BotManager.getSingleton().putBotIntoMap(bot);
                                    resultAdapter.removeAResult(cur);
                                    AkeyChatUtils.startBotChatActivity(SearchActivity.this, name,null,null);
                                }else{
                                    AppLogger.w(TAG,"check follow code:"+code+",des:"+result.getDescription()+",name:"+name);
                                    showToast(result.getDescription());
                                }
                            }
                        });
            }
        });
    }
    /**
     * Restores the input and hint for searchType. When searchId is set it copies SearchManager's
     * stored rows for that id into searchResults, each under a type 12 row carrying the section
     * title. Message types go through getMessageModelGroup first. Types without a branch, such as
     * global_search, get no hint and no preloaded rows.
     */
    private void applySearchHint()
    {

        // Puts the cursor after the restored key, so typing extends it.
        if (searchKey.length() >0) {
            searchInput.setText(searchKey);
            searchInput.setSelection(searchKey.length());
        }
        if ("user_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_user));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "user_search");
                String title = getString(R.string.search_result_title_user);
                // A type 12 row holds the section title as its display name; filterAndRefresh
                // later matches these titles to decide which sections to hide.
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        } else if ("u_g_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_user_and_group));
        } else if ("group_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_group));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "group_search");
                String title = getString(R.string.search_result_title_joined_group);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        } else if ("msg_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_msg));
        } else if ("single_msg_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_single_msg));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
                // Message searches show the grouped result of getMessageModelGroup, not the raw
                // stored rows.
                ArrayList<SearchResultModel> chatModels = SearchManager.getInstance().getMessageModelGroup(models);
                String title = AppContext.get().getString(R.string.search_result_title_single_msg);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(chatModels,-1);
            }
        } else if ("group_msg_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_group_msg));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
                ArrayList<SearchResultModel> chatModels = SearchManager.getInstance().getMessageModelGroup(models);
                String title = getString(R.string.search_result_title_group_msg);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(chatModels,-1);
            }
        } else if("session_msg_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_msg));
            // Without a stored search or a conversation name, this type only sets the hint and
            // shows no rows.
            if(-1!=searchId && null!=searchMsgWith && !"".equals(searchMsgWith)){
                String title = "";
                ArrayList<SearchResultModel> models = null;
                // Names containing "_" are treated as group chats; group_msg_search data is read
                // and the group's name becomes channelJid. For example, "team_42" takes this
                // branch.
                if(searchMsgWith.contains("_") ) {//group chat
                    models = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
                    searchType = "group_msg_search";
                    Group group = GroupManager.getInstance().getGroupBySimpleName(searchMsgWith);
                    if(null!=group){
                        title = group.getNickName();
                        channelJid = group.getName();
                        searchInput.setHint(getString(R.string.search_x)+title + getString(R.string.x_msg));
                    }
                }else if(searchMsgWith.length()>=20){ //channel chat
                    searchType = "ch-m-s";
                    models = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
                    ChannelInfo ch = ChannelManager.getSingleton().getChannelByName(searchMsgWith);
                    if(null!=ch){
                        channelJid = AkeyChatUtils.getChannelJid(ch.name);
                        title = ch.nick;
                        searchInput.setHint(getString(R.string.search_x)+title+ getString(R.string.x_msg));
                    }

                }else{
                    searchType = "single_msg_search";
                    models = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
                    User user = null;
                    // The user's own username maps to the private cloud user instead of a contact
                    // lookup.
                    if(AppConfigManager.getInstance().getUsername().equals(searchMsgWith)){
                        user = UserManager.getInstance().getPrivateCloud();
                    }else{
                        user = UserManager.getInstance().getUserInfoByName(searchMsgWith,false,false);
                    }
                    // If the user cannot be resolved, channelJid stays null and the hint keeps the
                    // generic text, but the stored rows are still shown below.
                    if(null!=user){
                        channelJid = user.getJID();
                        title = user.getDisplayName();
                        searchInput.setHint(getString(R.string.search_x)+title+ getString(R.string.x_msg));
                    }
                }

                if(models!=null){
                    // filterMessageModel keeps only this conversation's rows, and the title gets
                    // the x_msg suffix appended.
                    ArrayList<SearchResultModel> chatModels = SearchManager.getInstance().filterMessageModel(searchMsgWith,models);
                    title += getString(R.string.x_msg);
                    addResultItem(new SearchResultModel(12, null,1,title),-1);
                    addResultItems(chatModels,-1);
                }else{
                    AppLogger.w(TAG,"woops ,list is null pls check your code");
                }
            }

        } else if("calllog_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_calllog));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "calllog_search");
                String title = getString(R.string.search_result_title_calllog);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        } else if("stg_user_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_user));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "stg_user_search");
                String title = getString(R.string.search_result_title_stranger);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        } else if("stg_group_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_group));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "stg_group_search");
                String title = getString(R.string.search_result_title_unjoin_group);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        }else if("l_c_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_channel_hint));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
                String title = getString(R.string.search_result_title_followed_channel);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        }else if("l_b_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_bot_hint));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "l_b_search");
                String title = getString(R.string.search_result_title_followed_bot);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        }
        else if("ch-m-s".equals(searchType)){
            searchInput.setHint(getString(R.string.search_msg));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
                ArrayList<SearchResultModel> chatModels = SearchManager.getInstance().getMessageModelGroup(models);
                String title = getString(R.string.search_result_title_channel_msg);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(chatModels,-1);
            }
        }
        else if("stg_channel_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_channel_hint));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "stg_channel_search");
                String title = getString(R.string.search_result_title_unfollowed_channel);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        }else if("stg_bot_search".equals(searchType)){
            searchInput.setHint(getString(R.string.search_bot_hint));
            if (-1!=searchId){
                ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "stg_bot_search");
                String title = getString(R.string.search_result_title_unfollowed_bot);
                addResultItem(new SearchResultModel(12, null,1,title),-1);
                addResultItems(models,-1);
            }
        }
        // Logs the final type after any rewrite above, together with the preloaded row count.
        AppLogger.i(TAG, "search type:" + searchType + ",search id :" + searchId+",size:"+searchResults.size());
    }

    /**
     * Only RESULT_OK results are acted on, so a cancelled TipsInputActivity does nothing. Case 53
     * comes from the join-group handler in bindAdapterListeners.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 50:
                String tips = data.getStringExtra("ver_tips_key");
                String with = data.getStringExtra("aim_user");
                AppLogger.d(TAG,"modify user key,jid:"+with);
                User user = UserManager.getInstance().getUserInfoByJid(with);
                // An empty tip becomes null before it is passed on to AkeyChatUtils.addUser.
                if (tips == null || tips.length() == 0) {
                    tips = null;
                }
                // The add-friend request is sent only if the notice was stored; -1 from
                // newAddFriendRequestNotice means nothing was written, and the request is skipped.
                long time = NoticeManager.getInstance().newAddFriendRequestNotice(user);
                if (time != -1) {
                    AkeyChatUtils.addUser(user, tips, true);
                    resultAdapter.notifyDataSetChanged();
                } else {
                    AppLogger.d(TAG, "The database did not write data");
                }
                break;
            case 51:
                String ver_tips = data.getStringExtra("ver_tips_key");
                String aim = data.getStringExtra("aim_user");
                AppLogger.i(TAG, "add user:" + aim + ",tips:" + ver_tips);
                user = UserManager.getInstance().getUserInfoByJid(aim);
                AkeyChatUtils.addUser(user, ver_tips, false);
                break;
            // The group's simple name arrives as aim_user; without it nothing is sent.
            case 53:
                aim = data.getStringExtra("aim_user");
                String reason = data.getStringExtra("ver_tips_key");
                if (null == aim) {
                    AppLogger.w(TAG, "simple name is null");
                    return;
                }
                AppLogger.i(TAG, "my tips is :" + reason);
                // With no usable connection the user gets a toast, and no dialog is shown and no
                // event is posted.
                if (!ConnectionManager.Companion.getInstance().isEffective()) {
                    AppLogger.w(TAG, "net error op failed");
                    showToast(getString(R.string.net_err_op_failed));
                    return;
                }
                getIBaseActivity().showPGDialog(getString(R.string.sending_join_request));
                // The stamp ties the background send and its result back to this request;
                // onEventAsync(TimedEntry) and onEventMainThread(TimedNote) ignore other stamps.
                joinRequestTime = System.currentTimeMillis();
                // Posting here moves the blocking sendJoinGroupRequest call onto EventBus's async
                // thread in onEventAsync(TimedEntry).
                EventBus.getDefault().post(new TimedEntry(joinRequestTime, aim, reason));
                break;
            default:
                break;
        }
    }

    /**
     * Undoes the EventBus and receiver registrations from onCreate and dismisses any progress
     * dialog still showing.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(searchReceiver);
        getIBaseActivity().dismissPGDialog();
        // Only these broad types clear the data stored under searchId. The narrower types are
        // opened by openSearchType or a message click with an inherited searchId and read that
        // same data.
        if("global_search".equals(searchType)||"u_g_search".equals(searchType)||"msg_search".equals(searchType)){
            SearchManager.getInstance().clearSearchedData(searchId,searchType);
        }
        super.onDestroy();
    }
        //本地搜索的结果返回
    public void onEventAsync(TimestampedText event) {
            // EventBus runs onEventAsync on a background thread. An event whose timestamp is not
            // the current searchId comes from a replaced search and only logs.
            if(searchId == event.timestamp) {
                synchronized (searchResults) {
                    // The map step discards the emitted list and rebuilds the rows from what
                    // SearchManager stored under searchId, through
                    // handleDataAfterLocalSearchFinish, before observeOn moves delivery to the
                    // main thread. The lock on searchResults covers only building and subscribing
                    // the chain.
                    SearchManager.getInstance().searchDataBySearchType(event.text, event.timestamp, searchType, channelJid)
                            .subscribeOn(Schedulers.io())
                            .map(list -> handleDataAfterLocalSearchFinish())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SafeObserver<ArrayList<SearchResultModel>>() {
                                @Override
                                public void onComplete() {
                                    getIBaseActivity().dismissPGDialog();
                                    AppLogger.i(TAG, "local search progress complete");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    getIBaseActivity().dismissPGDialog();
                                    e.printStackTrace();
                                    AppLogger.i(TAG, "all search progress encounter exception");
                                }

                                @Override
                                public void onNext(ArrayList<SearchResultModel> results) {
                                    // Local results replace everything in the list, including
                                    // server rows appended by an earlier searchAllSources.
                                    // onSearchIdChecked then checks the id again on the main
                                    // thread before the adapter is refreshed.
                                    getSearchResults().clear();
                                    getSearchResults().addAll(results);
                                    onSearchIdChecked(event.timestamp);
                                    AppLogger.i(TAG, "all search progress will finish");
                                }
                            });
                }
            } else {
                AppLogger.w(TAG, "other search-async,my id:" + searchId + ",other id:" + event.timestamp + ",type:" + searchType);
            }
    }

    /**
     * Builds a fresh row list from SearchManager's stored data for searchId, in this section
     * order: users, groups, channels, bots, single messages, channel messages, group messages,
     * call logs. Each section exists only if the current searchType includes it and it has data.
     * In global_search each section is cut down by appendSection; other types get the whole
     * section.
     */
    public ArrayList<SearchResultModel> handleDataAfterLocalSearchFinish() {
        // 先搜索本地数据库 包含：公共联系人，公共群组，单聊消息，群聊消息，通话记录
        boolean isAddFooter = false;
        ArrayList<SearchResultModel> newResults = new ArrayList<>();
        // 本地公共联系人
        if ("global_search".equals(searchType) || "user_search".equals(searchType)||"u_g_search".equals(searchType))
        {
            // The global, user and u_g types share the user_search data under the same searchId.
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId,"user_search");
            if (models != null && models.size() > 0)
            {
                String title = getString(R.string.search_result_title_user);
                newResults.add(new SearchResultModel(12, null, 1, title));
                // In global_search, appendSection keeps three rows and adds a type 2 row, which
                // ResultClickListener turns into a user_search screen. The same pattern uses 4 for
                // groups, 18 for channels, 22 for bots and 11 for call logs.
                if ("global_search".equals(searchType))
                {
                    ArrayList<SearchResultModel> sections = new ArrayList<>();
                    appendSection(sections, models, 2, searchType, -1);
                    newResults.addAll(sections);
                } else
                {
                    newResults.addAll(models);
                }
            }
            // Set whenever this section's type matches, even with no rows, so these search types
            // always end with the type 17 row that starts searchAllSources.
            isAddFooter = true;
        }
        // 本地公共群组
        if ("global_search".equals(searchType) || "group_search".equals(searchType) ||"u_g_search".equals(searchType))
        {
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "group_search");
            if (models != null && models.size() > 0)
            {
                String title = getString(R.string.search_result_title_joined_group);
                newResults.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(searchType))
                {
                    ArrayList<SearchResultModel> sections = new ArrayList<>();
                    appendSection(sections, models, 4, searchType, -1);
                    newResults.addAll(sections);
                } else
                {
                    newResults.addAll(models);
                }
            }
            isAddFooter = true;
        }
        //本地频道
        if("global_search".equals(searchType)||"l_c_search".equals(searchType)||"stg_channel_search".equals(searchType)){
            // The stg_channel_search type also shows the locally followed channel section read
            // from l_c_search data; stg_bot_search does the same with bots below.
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
            if (models != null && models.size() > 0)
            {
                String title = getString(R.string.search_result_title_followed_channel);

                newResults.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(searchType))
                {
                    ArrayList<SearchResultModel> sections = new ArrayList<>();
                    appendSection(sections, models, 18, searchType, -1);
                    newResults.addAll(sections);
                } else
                {
                    newResults.addAll(models);
                }
            }
            isAddFooter = true;
        }
        //本地bot
        if("global_search".equals(searchType)||"l_b_search".equals(searchType)||"stg_bot_search".equals(searchType)){
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "l_b_search");
            if (models != null && models.size() > 0)
            {
                String title = getString(R.string.search_result_title_followed_bot);

                newResults.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(searchType))
                {
                    ArrayList<SearchResultModel> sections = new ArrayList<>();
                    appendSection(sections, models, 22, searchType, -1);
                    newResults.addAll(sections);
                } else
                {
                    newResults.addAll(models);
                }
            }
            isAddFooter = true;
        }
        // 本地单聊天消息
        if ("global_search".equals(searchType) || "single_msg_search".equals(searchType)||"msg_search".equals(searchType))
        {
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
            if (models != null && models.size() > 0) {
                ArrayList<SearchResultModel> chatModels;
                // A non-null channelJid means a one-conversation search: rows are filtered to
                // searchMsgWith and the section title is the user's nickname plus the x_msg
                // suffix.
                if (null != channelJid) {//单聊
                    chatModels = SearchManager.getInstance().filterMessageModel(searchMsgWith, models);
                    // Reassigning searchType here changes what the later blocks of this method
                    // test, and what every later search on this screen uses.
                    searchType = "single_msg_search";
                    User user = UserManager.getInstance().getUserInfoByName(searchMsgWith, false, false);
                    String title = null;
                    if (null != user) {
                        title = user.getNickName();
                    }
                    title += getString(R.string.x_msg);
                    newResults.add(new SearchResultModel(12, null, 1, title));
                } else {
                    chatModels = SearchManager.getInstance().getMessageModelGroup(models);
                    String title = getString(R.string.search_result_title_single_msg);
                    newResults.add(new SearchResultModel(12, null, 1, title));
                }
                // Message sections use type 6 rows with a chat type: msgType 1, 3 and 2 make
                // appendSection add single, channel and group "more" rows, which
                // ResultClickListener maps to their message searches.
                if ("global_search".equals(searchType)) {
                    ArrayList<SearchResultModel> msgModels = new ArrayList<>();
                    appendSection(msgModels, chatModels, 6, searchType, 1);
                    newResults.addAll(msgModels);
                } else {
                    newResults.addAll(chatModels);
                }
            }
        }
        // 本地频道聊天消息
        if("global_search".equals(searchType)||"ch-m-s".equals(searchType)||"msg_search".equals(searchType)){
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
            if (models != null && models.size() > 0) {
                ArrayList<SearchResultModel> chatModels;
                if(channelJid !=null){
                    chatModels = SearchManager.getInstance().filterMessageModel(searchMsgWith, models);
                    searchType = "ch-m-s";
                    ChannelInfo channel = ChannelManager.getSingleton().getChannelByName(searchMsgWith);
                    String title = null;
                    if (null != channel) {
                        title = channel.nick;
                    }
                    title += getString(R.string.x_msg);
                    newResults.add(new SearchResultModel(12, null, 1, title));
                }else{
                    chatModels = SearchManager.getInstance().getMessageModelGroup(models);
                    String title = getString(R.string.search_result_title_channel_msg);
                    newResults.add(new SearchResultModel(12, null, 1, title));
                }
                if ("global_search".equals(searchType)) {
                    ArrayList<SearchResultModel> msgModels = new ArrayList<>();
                    appendSection(msgModels, chatModels, 6, searchType, 3);
                    newResults.addAll(msgModels);
                } else {
                    newResults.addAll(chatModels);
                }
            }
        }
        // 本地群聊天消息
        if ("global_search".equals(searchType)||"group_msg_search".equals(searchType)||"msg_search".equals(searchType)) {
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
            if (models != null && models.size() > 0) {
                ArrayList<SearchResultModel> chatModels = null;
                // When scoped, the title is the group's nickname if searchMsgWith contains "_" and
                // the group resolves; otherwise it is just the x_msg suffix.
                if(null != channelJid){
                    String title = "";
                    if(searchMsgWith.contains("_") ) {//group chat
                        Group group = GroupManager.getInstance().getGroupBySimpleName(searchMsgWith);
                        if(null!=group){
                            title = group.getNickName();
                        }
                    }
                    title += getString(R.string.x_msg);
                    newResults.add(new SearchResultModel(12, null, 1, title));
                    chatModels = SearchManager.getInstance().filterMessageModel(searchMsgWith, models);
                }else{
                    chatModels = SearchManager.getInstance().getMessageModelGroup(models);
                    String title = getString(R.string.search_result_title_group_msg);
                    newResults.add(new SearchResultModel(12, null, 1, title));
                }
                if ("global_search".equals(searchType)) {
                    ArrayList<SearchResultModel> msgModels = new ArrayList<>();
                    appendSection(msgModels, chatModels, 6, searchType, 2);
                    newResults.addAll(msgModels);
                } else {
                    newResults.addAll(chatModels);
                }
            }
        }
        // 本地通话记录
        if ("global_search".equals(searchType)||"calllog_search".equals(searchType))
        {
            ArrayList<SearchResultModel> models = SearchManager.getInstance().getSearchedData(searchId, "calllog_search");
            if (models != null && models.size() > 0)
            {
                String title = getString(R.string.search_result_title_calllog);
                newResults.add(new SearchResultModel(12, null,1,title));
                // Call log rows are added whole only for calllog_search. In global_search they are
                // capped by appendSection.
                if ("global_search".equals(searchType))
                {
                    ArrayList<SearchResultModel> sectionsUL = new ArrayList<>();
                    appendSection(sectionsUL, models, 11, searchType, -1);
                    newResults.addAll(sectionsUL);
                } else if ("calllog_search".equals(searchType))
                {
                    newResults.addAll(models);
                }
            }
        }
        // The type 17 row carries only its type and is always the last row, which is the row
        // searchAllSources removes.
        if(isAddFooter){
            SearchResultModel srm = new SearchResultModel();
            srm.setType(17);
            newResults.add(srm);
        }
        return newResults;
    }

        /**
         * Adds server results below the local rows for the current searchType. It removes the last
         * row (the type 17 row), queries each server source the type includes, and appends the
         * combined sections if the search is still current when they arrive.
         */
        private void searchAllSources() {
        getIBaseActivity().showPGDialog(null,getString(R.string.querying_pls_wait));
        // Captured so that a search started while the server calls run makes their results stale.
        final long requestId = searchId;
        // For example, with 7 rows size is 6 and index 6 is removed. With an empty list size is -1
        // and nothing is removed.
        int size = searchResults.size() - 1;
        if (-1!=size) {
            getSearchResults().remove(size);
        }
        resultAdapter.notifyDataSetChanged();
        // The seed emits a single empty list with initial capacity 16 and then completes. Each zip
        // below adds one section to that list, so the chain emits at most once.
        Observable<ArrayList<SearchResultModel>> searchAll = Observable.create(e -> {
           // 这样能做到一个数据源，代码可以合并了
            e.onNext(new ArrayList<>(16));
            e.onComplete();
        });

        // Each source stays null unless searchType includes it. The stranger user and group types,
        // the l_c and l_b types and their stg counterparts each pull in only their own kind, while
        // global_search pulls all four.
        Observable<ArrayList<SearchResultModel>> userSrc = null,
                groupSrc = null,
                channelSrc = null,
                botSrc = null;
       // 提供联系人搜索，提供群搜索，提供频道搜索，提供bot搜索，包、搜索（联系人、群）；还有一些独立的的界面包含个别数据。
        if("global_search".equals(searchType)||"stg_user_search".equals(searchType) ||"user_search".equals(searchType)||"u_g_search".equals(searchType)){
            // todo 这里只搜了公共联系人
            userSrc = SearchManager.getInstance().searchPublicUserFromServerWithRx(searchKey,searchId);
        }
        if("global_search".equals(searchType)||"stg_group_search".equals(searchType)||"group_search".equals(searchType)||"u_g_search".equals(searchType)){
            groupSrc = SearchManager.getInstance().searchPublicGroupFromServerWithRx(searchKey,searchId);
        }
        if("global_search".equals(searchType)||"l_c_search".equals(searchType) ||"stg_channel_search".equals(searchType)){
            channelSrc = SearchManager.getInstance().searchChannelFromServerWithRx(searchKey,searchId);
        }
        if("global_search".equals(searchType)||"l_b_search".equals(searchType) ||"stg_bot_search".equals(searchType)){
            botSrc = SearchManager.getInstance().searchBotFromServerWithRx(searchKey,searchId);
        }

       // zip = 将输入参数按索引顺序兼容并组合成输出Observable发出的一个项目。
        // 也就是来着四个源的结果都各自兼容组合到到达的序列中去

        if(null!=userSrc){
            // zip pairs the seed's one list with the source's first emission; if the source
            // completes without emitting, the combined stream emits nothing. Sections are appended
            // in the order the zips are chained: users, groups, channels, bots. In global_search
            // the "more" types 15, 16, 21 and 25 open the matching stg_ searches.
            searchAll = Observable.zip(searchAll, userSrc,((searchResultModels, models) -> {
                if (null != models && models.size() > 0) {
                    ArrayList<SearchResultModel> sectionModels  = new ArrayList<>();
                    String title = getString(R.string.search_result_title_stranger);
                    searchResultModels.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(searchType)) {
                        appendSection(sectionModels, models, 15, searchType, -1);
                        searchResultModels.addAll(sectionModels);
                    } else {
                        searchResultModels.addAll(models);
                    }
                }
                return searchResultModels;
            }));
        }
        if(null!=groupSrc){
            searchAll = Observable.zip(searchAll, groupSrc,((ArrayList<SearchResultModel> searchResultModels, ArrayList<SearchResultModel> models) -> {
                if (null != models && models.size() > 0) {
                    ArrayList<SearchResultModel> sectionModels = new ArrayList<>();
                    String title = getString(R.string.search_result_title_unjoin_group);
                    searchResultModels.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(searchType)) {
                        appendSection(sectionModels, models, 16, searchType, -1);
                        searchResultModels.addAll(sectionModels);
                    } else {
                        searchResultModels.addAll(models);
                    }
                }
                return searchResultModels;
            }));
        }
        if(null!=channelSrc){
            searchAll = Observable.zip(searchAll, channelSrc,((ArrayList<SearchResultModel> searchResultModels, ArrayList<SearchResultModel> models) -> {
                if (null != models && models.size() > 0) {
                    ArrayList<SearchResultModel> sectionModels = new ArrayList<>();
                    String title = getString(R.string.search_result_title_unfollowed_channel);
                    searchResultModels.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(searchType)) {
                        appendSection(sectionModels, models, 21, searchType, -1);
                        searchResultModels.addAll(sectionModels);
                    } else {
                        searchResultModels.addAll(models);
                    }
                }
                return searchResultModels;
            }));
        }
        if(null!=botSrc){
            searchAll = Observable.zip(searchAll, botSrc,((ArrayList<SearchResultModel> searchResultModels, ArrayList<SearchResultModel> models) -> {
                if (null != models && models.size() > 0) {
                    ArrayList<SearchResultModel> sectionModels = new ArrayList<>();
                    String title = getString(R.string.search_result_title_unfollowed_bot);
                    searchResultModels.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(searchType)) {
                        appendSection(sectionModels, models, 25, searchType, -1);
                        searchResultModels.addAll(sectionModels);
                    } else {
                        searchResultModels.addAll(models);
                    }
                }
                return searchResultModels;
            }));
        }
        // The zipped sources are subscribed on the io scheduler and the combined list is delivered
        // on the main thread, so onNext may touch the adapter.
        searchAll.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ArrayList<SearchResultModel>>() {
            @Override
            public void onComplete() {
                AppLogger.i(TAG, "all search progress-U-G-C complete");
                getIBaseActivity().dismissPGDialog();
            }

            @Override
            public void onError(Throwable e)
            {
                getIBaseActivity().dismissPGDialog();
                e.printStackTrace();
            }

            @Override
            public void onNext(ArrayList<SearchResultModel> results) {
                AppLogger.i(TAG, "all search progress next");

                // Server rows are appended after the local rows already shown, not swapped in for
                // them. Rows from a search that has since been replaced are dropped.
                if (requestId == searchId) {
                    // Server rows are added after the existing rows and do not replace them.
                    getSearchResults().addAll(results);
                }
                // Called with requestId, so a stale result only logs while the empty or list view
                // is still toggled from the adapter's count.
                onSearchIdChecked(requestId);
            }
        });
    }

    /**
     * Refreshes the adapter only if id is still the current searchId. The empty layout or the list
     * is shown from the adapter's count either way, so a stale call still corrects the visibility.
     */
    private void onSearchIdChecked(long id) {

            // Both values are read on the main thread here, so a search started since id was
            // issued is always seen.
            if (searchId == id) {// ui线程检查，确保同步，否则其他搜索操作还未来得及刷新到ui，这边就已经开始检查并更新了
                refreshAdapter();
                AppLogger.i(TAG, "my search,list size:" + resultAdapter.getCount());
            } else {
                AppLogger.w(TAG, "other search,my id:" + searchId + ",other id:" + id + ",type:" + searchType);
            }
            // The count is the adapter's filtered size, not searchResults' size. A list holding
            // only rows that filterAndRefresh hides still shows the empty layout.
            if (resultAdapter.getCount()==0)
            {
                emptyResultLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyResultLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
    }

    //局部搜索要足够详细的才不显示“查看更多”
    private void appendSection(ArrayList<SearchResultModel> sections, ArrayList<SearchResultModel> models,
                               int type, String searchType,int msgType) {
        // Acts only in global_search; the parameter shadows the field, so the caller's value
        // decides. It copies the first three models into sections. If there are more, it adds one
        // "more" row of the given type carrying the full count: for example 5 models give three
        // rows plus a row with count 5, while 2 models give two rows and no "more" row.
        if ("global_search".equals(searchType))
        {//全类型搜索时
            if(sections == null || models == null)
                return;
            int showSize = 3;
            int allSize = models.size();
            for (int i = 0; i < Math.min(showSize, allSize); i++)
            {
                sections.add(models.get(i));
            }
            if (allSize > showSize) {
                // msgType -1 makes a plain model. 1, 2 and 3 make a ChatMessageItem tagged single,
                // group or channel, which the type 6 case of ResultClickListener uses to choose
                // the message search. Other values add no "more" row.
                if(- 1 == msgType){
                    sections.add(new SearchResultModel(type, null, allSize,null));
                } else if(1==msgType){
                    ChatMessageItem item = new ChatMessageItem(type, null,null,allSize,null);
                    item.setmChatType("single");
                    sections.add(item);
                }else if(2==msgType){
                    ChatMessageItem item = new ChatMessageItem(type, null,null,allSize,null);
                    item.setmChatType("group");
                    sections.add(item);
                }else if(3==msgType){
                    ChatMessageItem item = new ChatMessageItem(type, null,null,allSize,null);
                    item.setmChatType("channel");
                    sections.add(item);
                }
            }
        }
    }

    /**
     * Opens another SearchActivity with a narrower type but the same searchId and key. That screen
     * reads the rows already stored under this id instead of searching again, because initViews
     * skips its first text emission.
     */
    private void openSearchType(String type) {
        Intent intent = new Intent();
        intent.putExtra("search_type", type);
        intent.putExtra("search_id", searchId);
        intent.putExtra("search_key", searchKey);
        intent.setClass(context, SearchActivity.class);
        startActivity(intent);
        this.overridePendingTransition(0,0);
    }

    /**
     * Runs on EventBus's async thread, so the blocking sendJoinGroupRequest call stays off the
     * main thread. The result string travels back in a TimedNote with the same stamp.
     */
    public void onEventAsync(TimedEntry t) {
        if (joinRequestTime == t.timestamp) {
            String aimGroup = t.title;
            String reason = t.body;
            String result = GroupManager.getInstance().sendJoinGroupRequest(aimGroup, reason);
            EventBus.getDefault().post(new TimedNote(joinRequestTime, result, aimGroup));
        } else {
            AppLogger.w(TAG, "other event-async");
        }
    }

    /**
     * Runs on the main thread. It dismisses the dialog shown in onActivityResult and hands the
     * result to GroupManager; a toast appears only when the title is "success".
     */
    public void onEventMainThread(TimedNote note) {
        if (joinRequestTime == note.timestamp) {
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(note);
            if ("success".equals(note.title)) {
                showToast(getString(R.string.join_group_req_suc));
            }
        } else {
            AppLogger.w(TAG, "other event-main");
        }
    }

    /**
     * Routes a row click by the row's type: some types open a detail or chat screen, others open a
     * narrower search, and 17 runs searchAllSources. Types without a case, such as 12, do nothing.
     */
    public class ResultClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SearchResultModel tag = (SearchResultModel) v.getTag();
            int type = tag.getType();
            String name = tag.getName();
            String jid = null;
            // Same rule as the add-user handler: names with "_" convert as group names, others as
            // user names.
            if(null!=name){
                if(name.contains("_")){
                    jid = StringUtils2.getGroupNameBySimpleName(name);
                } else { //昵称
                    jid = StringUtils2.getJidByName(name);
                }
            }
            Intent intent = new Intent();
            switch (type) {
                case 1:
                    // 点击公共联系人
                    if (UserManager.getInstance().contactersContainsKey(name)) {
                        // Type 1 opens user details only when the name is among the contacts; for
                        // any other name the click does nothing.
                        intent.putExtra("aim_user", jid);
                        intent.setClass(context, UserInfoActivity.class);
                        startActivity(intent);
                    }
                    break;
                case 2:
                    // 搜索公共联系人
                    openSearchType("user_search");
                    break;
                case 3:
                    // 点击公共群组
                    Group group = GroupManager.getInstance().getGroupBySimpleName(name);
                    if (null != group) {
                        AkeyChatUtils.startChatActivity(SearchActivity.this, jid, null, "group", null);
                    }
                    break;
                case 4:
                    // 搜索公共群组
                    openSearchType("group_search");
                    break;
                case 5:
                    // 点击消息
                    ChatMessageItem item = (ChatMessageItem) tag;
                    String omega = item.getName();

                    int msgCount = item.getmMsgCount();
                    String type1 = item.getmChatType();
                    // A message row counting one hit opens its chat at that message's unique id,
                    // with 1, 2 or 3 chosen by chat type.
                    if (msgCount == 1)
                    {
                        if("single".equals(type1)){
                            AkeyChatUtils.startAChatActivity(omega, 1, new String[]{item.getUniqueId()}, SearchActivity.this);
                        }else if("group".equals(type1)){
                            AkeyChatUtils.startAChatActivity(omega, 2, new String[]{item.getUniqueId()}, SearchActivity.this);
                        }else if("channel".equals(type1)){
                            AkeyChatUtils.startAChatActivity(omega, 3, new String[]{item.getUniqueId()}, SearchActivity.this);
                        }
                    } else
                    {
                        // Several hits open another SearchActivity in session_msg_search mode,
                        // which uses applySearchHint to narrow the rows to this conversation.
                        intent.putExtra("search_type", "session_msg_search");
                        intent.putExtra("search_id", searchId);
                        intent.putExtra("search_key", searchKey);
                        intent.putExtra("search_msg_with", omega);
                        intent.setClass(context, SearchActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                    }
                    break;
                case 6:
                    // 搜索单聊天消息  ,频道聊天消息
                    ChatMessageItem item2 = (ChatMessageItem) tag;
                    String chatType = item2.getmChatType();
                    if("single".equals(chatType))
                        openSearchType("single_msg_search");
                    else if("channel".equals(chatType)){
                        openSearchType("ch-m-s");
                    }else if("group".equals(chatType)){
                        openSearchType("group_msg_search");
                    }
                    break;
                case 11:
                    // 搜索通话记录
                    openSearchType("calllog_search");
                    break;
                case 13:
                    // 陌生人，跳转到用户详情界面
                    intent.putExtra("aim_user", jid);
                    intent.setClass(context, UserInfoActivity.class);
                    startActivity(intent);
                    break;
                case 14:
                    // 陌生人-群组，跳转到群组详情界面
                    intent.setClass(context, GroupPreviewActivity.class);
                    intent.putExtra("aim_group", name);
                    startActivity(intent);
                    break;
                case 15:
                    // 搜索陌生人-用户
                    openSearchType("stg_user_search");
                    break;
                case 16:
                    // 搜索陌生人-群组
                    openSearchType("stg_group_search");
                    break;
                case 17:
                    // 搜索全部数据源
                    searchAllSources();
                    break;
                case 18:
                    openSearchType("l_c_search");
                    break;
                case 19://对应电台
                case 20://对应频道
                    AkeyChatUtils.startChannelInfoActivity(SearchActivity.this,name);
                    break;
                case 21:
                    openSearchType("stg_channel_search");
                    break;
                case 22:
                    openSearchType("l_b_search");
                    break;
                case 25:
                    openSearchType("stg_bot_search");
                    break;
                case 24:
                case 23:
                    AkeyChatUtils.startBotInfoActivity(SearchActivity.this,name);
                    break;
            }
        }
    }
    /**
     * Returns the field's own list; the activity's lock is held only while it returns, not while
     * callers change the list.
     */
    private synchronized ArrayList<SearchResultModel> getSearchResults(){
        return searchResults;
    }
    //index为-1时即最后
    private void addResultItem(SearchResultModel result,int index){
        // -1 appends at the end; any other value inserts at that index. Every call in this file
        // passes -1.
        if(index == -1) {
            getSearchResults().add(result);
        }else{
            getSearchResults().add(index,result);
        }
    }
    private void addResultItems(ArrayList<SearchResultModel> results,int index){
        if(index == -1) {
            getSearchResults().addAll(results);
        }else{
            getSearchResults().addAll(index,results);
        }
    }
    /**
     * Sets the key the adapter uses on display. In security mode the adapter gets a copy of every
     * row; otherwise filterAndRefresh picks the rows.
     */
    private void refreshAdapter(){
        resultAdapter.setmSearchKeyWords(searchKey.toLowerCase());
        if(AKeyManager.isSecurity()){
            resultAdapter.refreshList(new ArrayList<>(getSearchResults()));
        }else{
            filterAndRefresh();
        }
    }

    /**
     * Builds the list shown outside security mode in two passes. The first pass counts single-chat
     * items whose name AkeyChatUtils.isAKeyAssistant accepts, and sparse messages that are "plain"
     * or count more than one. The second pass keeps or drops rows using those counts, and
     * searchResults itself is left unchanged.
     */
    private void filterAndRefresh(){
        ArrayList<SearchResultModel> finalResult = new ArrayList<>();
        resultAdapter.setmSearchKeyWords(searchKey.toLowerCase());
        ArrayList<SearchResultModel> temp = getSearchResults();
        int count =0;
        int kickNum =0;
        for(SearchResultModel srm:temp){
            if(srm instanceof ChatMessageItem){
                ChatMessageItem chatItem = (ChatMessageItem)srm;
                if("single".equals(chatItem.getmChatType())){
                    String name = chatItem.getName();
                    boolean isCommunity = AkeyChatUtils.isAKeyAssistant(name);
                    if(isCommunity)
                        count++;
                }
            }else if(srm instanceof SecureSparseMessage){
                SecureSparseMessage sparseMessage = (SecureSparseMessage)srm;
                String se = sparseMessage.getmSecurity();
                if("plain".equals(se) || sparseMessage.getCount()>1){
                    kickNum++;
                }
            }
        }

        // ChatMessageItem rows of type 6 stay only for channels or the assistant; other
        // ChatMessageItem rows stay only if "plain". SecureSparseMessage rows of type 6 always
        // stay; others stay if "plain" or counting more than one. Any other row stays unless it is
        // a type 12 title matched below.
        for(SearchResultModel srm:temp){
            if(srm instanceof ChatMessageItem){
                ChatMessageItem chatItem = (ChatMessageItem)srm;
                if(chatItem.getType() == 6) {
                    String chatType = chatItem.getmChatType();
                    if ("channel".equals(chatType)) {
                        finalResult.add(srm);
                    }else if(AkeyChatUtils.isAKeyAssistant(chatItem.getName())){
                        finalResult.add(srm);
                    }
                }else{
                    String se = chatItem.getmSecurity();
                    if("plain".equals(se)){
                        finalResult.add(srm);
                    }
                }
            }else if(srm instanceof SecureSparseMessage){
                SecureSparseMessage sparseMessage = (SecureSparseMessage)srm;
                if(sparseMessage.getType() == 6){
                    finalResult.add(srm);
                }else{
                    String se = sparseMessage.getmSecurity();
                    if("plain".equals(se)||srm.getCount() > 1){
                        finalResult.add(srm);
                    }
                }
            }else{
                if(12 == srm.getType()){
                    // Because && binds tighter than ||, the group message title is always dropped.
                    // The single message title is dropped when count is 0 and the call log title
                    // when kickNum is 0. For example, with count 2 and kickNum 0, only the single
                    // message title of these three survives.
                    if(srm.getDisplayName().equals(getString(R.string.search_result_title_group_msg))
                            || srm.getDisplayName().equals(getString(R.string.search_result_title_single_msg)) && count == 0
                            || srm.getDisplayName().equals(getString(R.string.search_result_title_calllog)) && kickNum == 0
                            )
                        continue;
                }
                finalResult.add(srm);
            }
        }
        resultAdapter.refreshList(finalResult);
    }
    /**
     * Redraws the rows when a friend event arrives, so each row's friend state is shown again from
     * the adapter's data.
     */
    public void onEventMainThread(FriendEvent er) {
        if(null!= resultAdapter){
            resultAdapter.notifyDataSetChanged();
        }
    }
}
