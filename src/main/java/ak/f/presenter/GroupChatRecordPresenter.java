/*
 * Shows the message list of one group conversation: it reads pages of messages from the local
 * database, pulls missing ranges from the server by sequence number, hides messages according to
 * the blackboard ("attention"), special-attention and watch-one-sender modes, and keeps the
 * @-mention hint up to date. loadMessageFromDatabase runs one RxJava chain that switches between
 * the io and main threads: read a local page, pull read status, pull from the server, position the
 * list, then check for @-messages and jump to a pending sessionId. loadOneOlderPage and
 * loadOneNewerPage page outward from the pool's smallest or largest sequence number, and each one
 * disposes its own previous subscription. The mode fields are read when a query runs, so they
 * should be set before a load starts. handleRefreshEvent, handleSyncAllFinishEvent and
 * handleSessionRemoteDestroy change the shared items and messagePool in place when events arrive.
 */
package ak.f.presenter;

import ak.application.AKApplication;
import app.util.StringUtils;
import ak.event.ChatMessageBox;
import ak.event.ChatMessageFlags;
import ak.event.NamePair;
import app.im.module.AKStrException;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.module.SessionInfo;
import app.im.module.Topic;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ChatView;
import ak.im.ui.view.contract.AtMessageView;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊聊天记录的 Presenter
 */
public class GroupChatRecordPresenter extends ChatRecordPresenter {
    private String logTag = "IGroupChatRecordPresenterImpl";
    private Group group;
    private AtMessageView chatView;
    /**
     * Holds the value "attention" when blackboard mode is on. In that mode the first load queries
     * attention messages by sequence number, both database page readers return null, and
     * isDoNotDisplayMessage hides every message whose own attention flag is not "attention".
     */
    private String blackboardSwitch;
    /**
     * Holds the value "spec_attn_on" when special attention is on. Queries are then limited to the
     * group's attention list, the user's own messages and senders outside that list are hidden,
     * and syncReadStatus blocks every server pull.
     */
    private String specialAttentionSwitch;
    /**
     * Holds a sender address while watching one sender. When it is non-null, only messages whose
     * getFrom equals it exactly are shown. When it is non-empty, server pulls are blocked, and the
     * @-hint only shows mentions from this sender.
     */
    private String onlyWatchSomebody;

    public void setmBlackboardSwitch(String mBlackboardSwitch){
        this.blackboardSwitch = mBlackboardSwitch;
    }

    public void setmSpecialAttentionSwitch(String mSpecialAttentionSwitch){
        this.specialAttentionSwitch = mSpecialAttentionSwitch;
    }

    public void setOnlyWatchSomebody(String onlyWatchSomebody) {
        this.onlyWatchSomebody = onlyWatchSomebody;
    }

    /**
     * Passes the group name as the conversation id and "group" as the chat type. sessionInfo is
     * looked up by the same name and may be null; the loaders below check for null before pulling
     * from the server.
     */
    public GroupChatRecordPresenter(ChatView view, AtMessageView atMessageView, IBaseActivity context, Group group) {
        super(view, context,group.getName(),"group");
        this.group = group;
        sessionInfo = SessionManager.getInstance().getAKSession(group.getName());
        chatView = atMessageView;
    }

    @Override
    public void loadMessageFromDatabase(final boolean loadNew) {
        // Notices are cleared and items are reset before the security check. With security mode
        // off, the list is therefore left empty and nothing is loaded.
        AKApplication.clearAllNotices();
        initItems();
        if (!AKeyManager.isSecurity()) {
            AppLogger.warn(logTag,"not security mode");
            return;
        }

        // Clearing the pool makes the first page replace what was shown instead of merging with
        // it.
        messagePool.clear();
        // The mode fields are copied at call time, so the database query uses the values current
        // when the load was requested.
        final String pOnlyWatch = onlyWatchSomebody;
        final String pAttentionSwt = blackboardSwitch;
        final String pIsWatchFlag = specialAttentionSwitch;
        // The group's attention list is passed to the query only in special-attention mode;
        // otherwise the query gets null.
        final JSONArray pHisList = "spec_attn_on".equals(pIsWatchFlag)?group.getmAttentionList():null;
        Observable<List<ChatMessage>> messageListObservable;

        if (topic == null) {
            // In blackboard mode the read starts at the session's last server sequence number, or
            // at 0 when there is no session, with a count of -13. That is the same negative-count
            // form the older-page loader uses.
            if ("attention".equals(pAttentionSwt)) {
                long nowSeqNo = 0L;
                SessionInfo pUserAndKeyBean = SessionManager.getInstance().getAKSession(withJid);
                if (pUserAndKeyBean != null) {
                    nowSeqNo = pUserAndKeyBean.getLastMessageSeqNo();
                } else {
                    AppLogger.warn(logTag,"akb is null load attention msg ");
                }

                messageListObservable = MessageManager.getInstance().queryGroupAttentionMessageWithRX(withJid,nowSeqNo,-13);
            } else {
                messageListObservable = MessageManager.getInstance().queryGroupMessageListWithRx(withJid,0,13,pAttentionSwt,pOnlyWatch,pHisList);
            }
        } else {
            // A topic list is loaded whole. Every later stage checks topic first and skips the
            // read-status and server steps.
            messageListObservable = MessageManager.getInstance().queryTopicListWithRx(withJid, topic.name);
        }

        messageListObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(chatMessages -> {
                    // Runs on the main thread: the local page goes into the list at once. Unless a
                    // sessionId is waiting to be jumped to later, the view scrolls to the newest
                    // message in the pool.
                    AppLogger.info(logTag, "check thread-msg-from-db-map:"+Thread.currentThread().getName());
                    addNewerPage(chatMessages);
                    view.notifyDataChanged();
                    if (sessionId == null) {
                        jumpToMessage(messagePool.getNewestMessage(),true);
                    }
                    return chatMessages;
                })
                .observeOn(Schedulers.io())
                .map(chatMessages -> {
                    if(topic!=null)return chatMessages;
                    AppLogger.info(logTag, "check thread-pull-msg-status-map:"+Thread.currentThread().getName());
                    // A single pass finds the lowest and highest sequence numbers in the page; -1
                    // marks that nothing is stored yet. Example: sequence numbers 40, 38, 41 give
                    // seqMin 38 and smax 41, so read status is pulled for 38 to 41.
                    if(chatMessages!=null&&chatMessages.size()>0){
                        long seqMin = -1;
                        long smax = -1;
                        for(ChatMessage cm:chatMessages){
                            if(seqMin == -1){
                                seqMin = cm.getmSeqNO();
                                smax = cm.getmSeqNO();
                            }else{
                                long seq = cm.getmSeqNO();
                                if(seq < seqMin){
                                    seqMin = seq;
                                }
                                if(seq > smax){
                                    smax = seq;
                                }
                            }
                        }
                        pullReadStatus(seqMin,smax);
                    }
                    return chatMessages;
                })
                .flatMap(
                        chatMessages -> Observable.create((ObservableEmitter<List<ChatMessage>> emitter)-> {
                            AppLogger.info(logTag, "check thread-msg-pull-msg-from-server:"+Thread.currentThread().getName());
                            if(topic!=null){
                                emitter.onNext(new ArrayList<>());
                                emitter.onComplete();
                            }
                            else if (isAttentionMode()) {
                                // 是黑板上的数据，本地已经加载完毕，不需要网络加载
                                emitter.onNext(chatMessages);
                                emitter.onComplete();
                            } else {
                                // Walks back from the newest local message until one has a normal
                                // sequence number or the list runs out, and keeps the largest
                                // positive sequence number seen. With an empty list the loop runs
                                // once with no message, so smax stays 0.
                                int size = chatMessages==null?0:chatMessages.size();
                                ChatMessage chatMessage = null;
                                long seqNO = -1L;
                                int count = 0;
                                long smax = 0L;
                                do {
                                    if(size>0) {
                                        chatMessage = chatMessages.get(size - count - 1);
                                    }
                                    if (chatMessage != null) {
                                        seqNO = chatMessage.getmSeqNO();
                                    }
                                    if(seqNO>0&&seqNO>smax)smax = seqNO;
                                    count = count + 1;
                                } while (chatMessage != null&&!chatMessage.hasNormalSeqNO() && count < size);
                                // 先取一次 session，后续判断都基于同一对象
                                SessionInfo userInfo = sessionInfo;
                                // Without a session, nothing is pulled outside blackboard mode.
                                // Blackboard mode has already returned above, so userInfo is
                                // non-null past this check.
                                if (userInfo == null&&!"attention".equals(blackboardSwitch)) {
                                    AppLogger.warn(logTag, "session is null can not load more message");
                                    emitter.onNext(new ArrayList<>());
                                    emitter.onComplete();
                                    return;
                                }
                                // This value is used only in the log line below.
                                long mLastLocalSeqNo = userInfo!=null?userInfo.getLocalLastMessageSeq():seqNO;
                                AppLogger.info(logTag, "session info-last-local-seqNO:"+mLastLocalSeqNo+",original seqNO:"+smax);
                                // Special-attention and watch-one-sender modes stop here, so the
                                // list keeps only the local page.
                                if(!syncReadStatus()){
                                    AppLogger.warn(logTag,"do not pull more message from server for some reason");
                                    emitter.onNext(new ArrayList<>());
                                    emitter.onComplete();
                                    return;
                                }
                                // When there is no session, the session id is derived from the
                                // group jid and the current username.
                                String mSessionId = userInfo!=null?userInfo.getSessionId():
                                        StringUtils2.getSessionIdByName(withJid,AppConfigManager.getInstance().getUsername());
                                long serverLastSeq     = userInfo!=null?userInfo.getLastMessageSeqNo():-1;
                                AppLogger.info(logTag,"load message from db,last-local-seq:"+smax+",last-server-seq:"+serverLastSeq);
                                List<ChatMessage> pulledMessages = null;
                                // Compares the newest local sequence number with the server's last
                                // one. Example: smax 100 and serverLastSeq 120 give 100 < 133, so
                                // 33 messages are pulled starting at 101, and 13 of them are kept
                                // below. When smax is 0 (nothing local), the pull starts at
                                // serverLastSeq + 13 with a count of -26.
                                if (smax < serverLastSeq + 13) {
                                    // If a preload task exists for this session, the session is
                                    // marked as synced and an empty list is emitted. Otherwise
                                    // that task is removed before pulling directly.
                                    final boolean isPreload = !"attention".equals(blackboardSwitch)&&MessageManager.isPreloadSessionMessage(mSessionId);
                                    if (isPreload) {
                                        sessionInfo.setMsgSyc(true);
                                        emitter.onNext(new ArrayList<>());
                                        emitter.onComplete();
                                        return;
                                    }
                                    MessageManager.removePreloadTask(mSessionId);
                                    if (smax < 1) {
                                        pulledMessages = MessageManager.pullGroupChatMessage(mSessionId, serverLastSeq + 13, -26L);
                                    } else {
                                        pulledMessages = MessageManager.pullGroupChatMessage(mSessionId, smax + 1, serverLastSeq - smax + 13);
                                    }
                                } else if (serverLastSeq < smax) {
                                    pulledMessages = MessageManager.pullGroupChatMessage(sessionInfo.getSessionId(), smax + 1, 13L);
                                } else {
                                    AppLogger.warn(logTag, "should not be here");
                                }
                                // The session is marked as synced whether or not the pull returned
                                // anything.
                                sessionInfo.setMsgSyc(true);
                                if (pulledMessages == null) {
                                    AppLogger.warn(logTag,"nothing message will add into message pool");
                                    emitter.onNext(new ArrayList<>());
                                    emitter.onComplete();
                                } else {
                                    // No more than the first 13 pulled messages are passed on.
                                    emitter.onNext(pulledMessages.size() > 13 ? pulledMessages.subList(0, 13) : pulledMessages);
                                    emitter.onComplete();
                                }
                            }
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .map(chatMessages -> {
                    if(topic!=null)return chatMessages;
                    AppLogger.info(logTag, "check thread-msg-pull-over:"+Thread.currentThread().getName());
                    // An empty pull returns the empty string instead of a list. The later stages
                    // accept any object, so the chain still reaches the at-message check and the
                    // sessionId jump.
                    if(chatMessages==null||chatMessages.size()==0) {
                        AppLogger.warn(logTag,"list is null");
                        return StringUtils.getEmptyString();
                    }
                    // count is the list size before the server page is added. When both older
                    // items and new ones exist, a history hint is inserted at that boundary.
                    // Example: 10 items plus 5 added puts the hint at index 10 and scrolls to
                    // index 12.
                    int count = items.size();
                    int loadCount = chatMessages.size();
                    AppLogger.info(logTag,"we load message count:"+loadCount+"original count:"+count);
                    int totalLoad = addNewerPage(chatMessages);
                    if (count > 0&&totalLoad>0) {
                        items.add(count, createHistoryMessageHint());
                        view.notifyDataChanged();
                    }
                    // With no earlier items the list scrolls to its last row; otherwise it scrolls
                    // just past the inserted hint.
                    if (count == 0) {
                        view.positioningMessageListView(items.size() - 1, false, 0);
                    } else if (count > 0) {
                        view.positioningMessageListView(count + 2, false, 0);
                    }
                    // Read status is requested for the range from the first to the last message of
                    // the pulled list, so the list is taken to be in sequence order.
                    pullReadStatus(chatMessages.get(0).getmSeqNO(),chatMessages.get(chatMessages.size()-1).getmSeqNO());
                    AppLogger.info(logTag,"original message count is :"+count);
                    return chatMessages;
                })
                .map(o -> {
                    AppLogger.info(logTag, "check thread-transmit-msg:"+Thread.currentThread().getName()+firstLoad);
                    // Runs once per presenter, on the first load that gets this far. The cast
                    // requires the context to be a BaseChatActivity.
                    if (firstLoad) {
                        ((BaseChatActivity) context).maybeTransformMessage();
                        firstLoad = false;
                    }
                    return o;
                })
                .observeOn(Schedulers.io())
                .flatMap(o->{
                    // Runs on an io thread. The pending sessionId is copied and cleared so the
                    // jump happens only once. The 1200 ms sleep delays the jump, and nothing is
                    // emitted when no id was pending.
                    checkAtMessage();
                    String pUid = sessionId;
                    sessionId = null;
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                            if(pUid!=null) emitter.onNext(pUid);
                            emitter.onComplete();
                        }
                    });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onComplete() {
                        // The loading flag is cleared on completion, on error and on each jump, so
                        // a failed chain does not leave the list marked as loading.
                        setIsLoading(false);
                        AppLogger.info(logTag,"load msg observable completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        setIsLoading(false);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String pUid) {
                        setIsLoading(false);
                        AppLogger.info(logTag,"check thread-jump-to-msg:"+Thread.currentThread().getName()+",pUid:"+pUid);
                        jumpToMessage(pUid);
                    }
                });
    }

    /**
     * Returns false in special-attention mode or when a sender is being watched. All three
     * server-pull paths check it before contacting the server.
     */
    private boolean syncReadStatus() {
        if("spec_attn_on".equals(specialAttentionSwitch)){
            AppLogger.warn(logTag,"special attention do not need pull message from server");
            return false;
        }
        if(!TextUtils.isEmpty(onlyWatchSomebody)){
            AppLogger.warn(logTag,"only watch some guys");
            return false;
        }
        return true;
    }

    @Override
    public void removeMessage(ChatMessage chatMessage){
        // The @-hint is checked again after a removal, so it reflects the messages that remain.
        super.removeMessage(chatMessage);
        checkAtMessage();
    }

    /**
     * Only the latest check may update the hint: each call disposes the previous observer before
     * subscribing a new one.
     */
    protected SafeObserver<ChatMessage> atMessageObserver;
    public void checkAtMessage() {
        if(atMessageObserver!=null)atMessageObserver.dispose();
        atMessageObserver = new SafeObserver<ChatMessage>() {
            @Override
            public void onNext(ChatMessage message) {
                AppLogger.info(logTag,"there is at_msg or ref_msg:"+onlyWatchSomebody);
                // When no sender is watched, any latest @-message shows the hint. In watch mode
                // the hint is shown only if that message comes from the watched sender; otherwise
                // it is cleared.
                if (onlyWatchSomebody == null) {
                    chatView.generateAtTextView(message);
                } else {
                    AppLogger.info(logTag,"there is at_msg-clear:"+message.getFrom());
                    if (onlyWatchSomebody.equals(message.getFrom())) {
                        chatView.generateAtTextView(message);
                    } else {
                        chatView.clearAtMessageHint();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.warn(logTag,"check at message error:"+e.getMessage());
                // Only an AKStrException clears the hint; other errors are only logged.
                if (e instanceof AKStrException) {
                    AppLogger.info(logTag,"check our error:" + ((AKStrException) e).des);
                    chatView.clearAtMessageHint();
                }
            }

            @Override
            public void onComplete() {
                AppLogger.info(logTag,"check at message complete");
            }
        };
        Observable<ChatMessage> cms = MessageManager.getInstance().getLatestAtMessage(withJid);
        // When there is no observable, nothing is subscribed. The previous observer is already
        // disposed, so the hint stays as it is.
        if(cms==null)return;
        cms.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(atMessageObserver);
    }

    @Override
    public boolean needShowEncryption() {
        // Encryption is shown only when a group is set and security mode is on.
        return group != null ? AKeyManager.isSecurity() : false;
    }

    @Override
    public boolean isDoNotDisplayMessage(ChatMessage chatMessage) {
        // A null message counts as hidden. Otherwise the base decision is the starting point, and
        // each mode check below can only switch hiding on, never off.
        if (chatMessage == null) {
            return true;
        }
        boolean isPrivateMsg = super.isDoNotDisplayMessage(chatMessage);
        if ("spec_attn_on".equals(specialAttentionSwitch)) {
            // Uses the part of the sender before "@". Example: "alice@host" becomes "alice". The
            // user's own messages, and senders not on the group's attention list, are hidden.
            if (AppConfigManager.getInstance().getUsername().equals(chatMessage.getFrom().split("@")[0])||!group.getmAttentionList().contains(chatMessage.getFrom().split("@")[0])) {
                isPrivateMsg = true;
            }
        }

        if(onlyWatchSomebody!=null){
            // Unlike the check above, this compares the full sender string.
            if(!onlyWatchSomebody.equals(chatMessage.getFrom())){
                isPrivateMsg = true;
            }
        }

        if("attention".equals(blackboardSwitch)&&!"attention".equals(chatMessage.getmAttention())){
            isPrivateMsg = true;
        }
        return isPrivateMsg;
    }

    /* collect the sender names of all messages in the pool,
     * null if the pool is empty
     */
    private SparseArray<String> buildSenderNameArray() {
        // Keys are the hashCode of each sender name, so two names with the same hash keep only the
        // one seen last. Messages with a null sender are skipped.
        SparseArray<String> sa = null;
        if (messagePool != null && messagePool.size() > 0) {
            sa = new SparseArray<>(messagePool.size());
            //create a sparsemArray for quick search.
            for(String key :messagePool.keySet()){
                if(key!=null){
                    ChatMessage cm = messagePool.getOneMessage(key);
                    String from = cm.getFrom();
                    if(from==null){
                        AppLogger.warn(logTag,"from is null remove msg excp");
                        continue;
                    }
                    String name = from.split("@")[0];
                    sa.put(name.hashCode(), name);
                }
            }
        }
        return sa;
    }


    @Override
    public void handleSyncAllFinishEvent() {
        /** when we recv sync_all_finish event
         * if some body is removed from group member list, we should remove his msg.
         */
        if (group == null) {
            AppLogger.warn(logTag,"mgroup is null handle what? just stop");
            return ;
        }

        // Each distinct sender who is no longer a group member has all their messages removed,
        // found by a jid built from the name. After that the title is refreshed and the list is
        // rebuilt from the pool.
        SparseArray<String> sa = buildSenderNameArray();
        if(sa!=null) {
            for (int i = 0; i < sa.size(); i++) {
                String value = sa.get(sa.keyAt(i));
                if (!group.isMemberInGroup(value)) {
                    AppLogger.warn(logTag,"member:" + value + " does not exist in group:" + group.getName());
                    removeMessageBySrc(StringUtils2.getJidByName(value));
                }
            }
        }else{
            AppLogger.warn(logTag,"no body say any words");
        }
        view.refreshTitle();
        displayAllMessageInPool();
    }

    @Override
    public void handleSessionRemoteDestroy(Object args) {
        /** when the destroyed group is this group,
         * remove the messages from the given source.
         */
        NamePair namePair = (NamePair)args;
        AppLogger.info(logTag,"group remote destroy:"+namePair.name+",src:"+namePair.value);
        if (group == null) {
            AppLogger.warn(logTag,"group is null group remote destroy excp");
            return;
        }

        if (group.getSimpleName().equals(namePair.name)) {
            AppLogger.info(logTag,"before remove src ,size:"+items.size());
            removeMessageBySrc(namePair.value);
            displayAllMessageInPool();
            AppLogger.info(logTag,"after remove src ,size:"+items.size());
            pushUpChatRecord();
        }
    }

    @Override
    public List<ChatMessage> readOlderPageMessageFromDB(String with, String timeToStart) {
        String pOnlyWatch = onlyWatchSomebody;
        String pAttentionSwt = blackboardSwitch;
        // Blackboard mode returns null, so older pages in that mode come only from the attention
        // query in loadOneOlderPage.
        if("attention".equals(pAttentionSwt)){
            return null;
        }

        String pIsWatchFlag = specialAttentionSwitch;
        JSONArray pHisList = null;
        if ("spec_attn_on".equals(pIsWatchFlag)) pHisList = group.getmAttentionList();
        // A count of -13 reads messages before timeToStart, while the newer-page reader passes 13.
        // The same mode filters as the first load are applied.
        List<ChatMessage> chatMessages = MessageManager.getInstance().queryGroupMessageList(with, timeToStart, -13,pAttentionSwt,pOnlyWatch,pHisList);
        if(chatMessages==null||chatMessages.size()==0)AppLogger.warn(logTag,"has no more message-in-read-old");
        return chatMessages;
    }

    @Override
    public List<ChatMessage> readNewerPageMessageFromDB(String with, String timeToStart) {
        String pOnlyWatch = onlyWatchSomebody;
        String pAttentionSwt = blackboardSwitch;
        if("attention".equals(pAttentionSwt)){
            return null;
        }
        String pIsWatchFlag = specialAttentionSwitch;
        JSONArray pHisList = null;
        if ("spec_attn_on".equals(pIsWatchFlag)) pHisList = group.getmAttentionList();
        List<ChatMessage> chatMessages = MessageManager.getInstance().queryGroupMessageList(with, timeToStart, 13,pAttentionSwt,pOnlyWatch,pHisList);
        if(chatMessages==null||chatMessages.size()==0)AppLogger.warn(logTag,"has no more message-in-read-new");
        return chatMessages;
    }

    @Override
    public void loadOneOlderPage(ChatMessage firstmsg, ChatMessage targetMessage, boolean pullFromServer) {
        if (!AKeyManager.isSecurity()) {
            AppLogger.warn(logTag,"not sec mode forbidden load msg");
            return;
        }
        if(topic!=null)return;
        // The previous older-page subscription is disposed and the loading flag reset, so only the
        // newest request adds to the list.
        if (targetDisposable != null) {
            targetDisposable.dispose();
            setIsLoading(false);
        }
        targetDisposable = new SafeObserver<List<ChatMessage>>() {
            @Override
            public void onNext(List<ChatMessage> chatMessages) {
                if (chatMessages != null && chatMessages.size() > 0) {
                    // Saves the scroll position, trims the newest items, then adds the older page
                    // and moves down by the number added so the same row stays on screen. Example:
                    // first visible row 4 with 13 added gives row 17, capped at the item count.
                    int beforePosition = view.getFirstVisibleItemPosition();
                    int beforeTopOffset = view.firstMessageItemFromTop();
                    trimNewest();
                    int newAdd = addOlderPage(chatMessages);
                    if (newAdd > 0) {
                        int after = Math.min(items.size(), beforePosition + newAdd);
                        view.positioningForAfterLoadOnePage(after, beforeTopOffset);
                    }
                    pullReadStatus(chatMessages.get(0).getmSeqNO(),chatMessages.get(chatMessages.size()-1).getmSeqNO());
                }else{
                    AppLogger.warn(logTag,"no more message in db for loading older");
                }
                if (targetMessage != null) {
                    AppLogger.info(logTag,"start jump to target message:" + targetMessage.getUniqueId());
                    // The jump runs after each emission that carries data, so it can happen twice
                    // when both a local page and a server page arrive.
                    jumpToMessage(targetMessage, false);
                }
            }


            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                setIsLoading(false);
                AppLogger.warn(logTag,"load older page message error");
            }

            @Override
            public void onComplete() {
                AppLogger.warn(logTag,"load older page message complete");
                setIsLoading(false);
            }
        };


        Observable.create((ObservableEmitter<List<ChatMessage>> emitter) -> {
            // Runs on an io thread. The local page is emitted first, and the server page, if any,
            // follows as a second onNext.
            setIsLoading(true);
            List<ChatMessage> messageDatabase = firstmsg != null ? readOlderPageMessageFromDB(withJid, firstmsg.getTimestamp()) : null;
            int count = messageDatabase != null ? messageDatabase.size() : 0;
            if (count > 0) {
                emitter.onNext(messageDatabase);
            }
            SessionInfo userInfo = sessionInfo;
            if (userInfo == null&&!isAttentionMode()) {
                AppLogger.warn(logTag,"session info is null do not pull more older message");
                emitter.onComplete();
                return;
            }
            // When no server pull was asked for, only the local page is used, except in blackboard
            // mode, which always goes on.
            if (!pullFromServer &&!isAttentionMode()) {
                AppLogger.warn(logTag,"do not need load from sever");
                emitter.onComplete();
                return;
            }
            if(!syncReadStatus()){
                AppLogger.warn(logTag,"do not pull older message from server for some reason");
                emitter.onComplete();
                return;
            }
            // Without a session, the server's first sequence number is taken to be 1.
            long firstServerSeqNo = userInfo!=null?(userInfo.getFirstMessageSeqNo()):1;
            // Starts from the smallest sequence number in the pool, then walks the local page from
            // its oldest message until one has a normal sequence number, lowering smin with each
            // positive value seen.
            ChatMessage minChatMessage = messagePool.getSmallestSeqNOMessage();
            long smin = minChatMessage != null?minChatMessage.getmSeqNO():-1;
            int index = 0;
            long mSeqNOBefore = -1L;
            do {
                if(count>0)minChatMessage = messageDatabase.get(index);
                long mSeqNONow = minChatMessage!=null?minChatMessage.getmSeqNO() : mSeqNOBefore;
                if(mSeqNONow>0&&mSeqNONow<smin)smin = mSeqNONow;
                index = 1+index;
            }while(minChatMessage!=null&&!minChatMessage.hasNormalSeqNO()&&index<count);
            AppLogger.info(logTag,"load from db count:"+count+",first seq NO:"+firstServerSeqNo+",seqNO:"+smin);
            List<ChatMessage> serverMessages = null;
            // The server is asked only when the local page has fewer than 13 messages and older
            // messages exist above the server's first sequence number. Example: smin 50, first 1
            // and 5 local messages pull with start 49 and count -8.
            if (smin > 0&&smin > firstServerSeqNo&&count < 13) {
                String gid = userInfo!=null?userInfo.getSessionId():
                        StringUtils2.getSessionIdByName(withJid,AppConfigManager.getInstance().getUsername());
                if("attention".equals(blackboardSwitch)){
                    if(smin > 1) serverMessages = MessageManager.getInstance().queryGroupAttentionMessage(withJid, smin - 1, -(13 - count));
                    else AppLogger.warn(logTag,"load over do not load it again");
                }else {
                    serverMessages = MessageManager.pullGroupChatMessage(gid, smin - 1, -(13 - count));
                }
            }
            if (serverMessages != null) {
                emitter.onNext(serverMessages);
            } else {
                AppLogger.warn(logTag,"load from server nothing-older page");
            }
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(targetDisposable);

    }

    @Override
    public void loadOneNewerPage(ChatMessage lastMessage, ChatMessage targetMessage) {
        if (!AKeyManager.isSecurity()) {
            AppLogger.warn(logTag,"not sec mode forbidden load msg");
            return;
        }
        if(topic!=null)return;
        if (pageDisposable != null) {
            pageDisposable.dispose();
            setIsLoading(false);
        }

        pageDisposable = new SafeObserver<List<ChatMessage>>() {
            @Override
            public void onNext(List<ChatMessage> chatMessages) {
                if (chatMessages != null && chatMessages.size() > 0) {
                    int beforePosition = view.getFirstVisibleItemPosition();
                    int beforeTopOffset = view.firstMessageItemFromTop();
                    // The first visible item is kept as an anchor. After the oldest items are
                    // trimmed, its new index restores the scroll position.
                    Object firstItem = items.get(beforePosition);
                    int space = trimOldest();
                    addNewerPage(chatMessages);
                    view.notifyDataChanged();
                    if (space > 0) {
                        int position = items.indexOf(firstItem);
                        view.positioningForAfterLoadOnePage(position,beforeTopOffset);
                    }
                    pullReadStatus(chatMessages.get(0).getmSeqNO(),chatMessages.get(chatMessages.size()-1).getmSeqNO());
                }else{
                    AppLogger.warn(logTag,"no more message in db for loading newer");
                }
                if (targetMessage != null) {
                    jumpToMessage(targetMessage, false);
                }
            }


            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                setIsLoading(false);
                AppLogger.warn(logTag,"load newer page message error");
            }

            @Override
            public void onComplete() {
                AppLogger.warn(logTag,"load newer page message complete");
                setIsLoading(false);
            }
        };

        Observable.create((ObservableEmitter<List<ChatMessage>> emitter) -> {
            AppLogger.warn(logTag,"we set is loading is true");
            setIsLoading(true);
            // Runs on an io thread. The local page is emitted first, and a server page may follow
            // as a second onNext.
            List<ChatMessage> pullResult = lastMessage != null ? readNewerPageMessageFromDB(withJid, lastMessage.getTimestamp()) : null;
            int count = pullResult != null ? pullResult.size() : 0;
            if (count > 0) {
                emitter.onNext(pullResult);
            }
            SessionInfo userInfo = sessionInfo;
            if (userInfo == null&&!isAttentionMode()) {
                AppLogger.warn(logTag,"session info is null do not pull more message");
                emitter.onComplete();
                return;
            }
            if(!syncReadStatus()){
                AppLogger.warn(logTag,"do not pull newer message from server for some reason");
                emitter.onComplete();
                return;
            }
            // Starts from the largest sequence number in the pool, then walks the local page back
            // from its newest message until one has a normal sequence number, raising smax with
            // each positive value.
            ChatMessage maxChatMessage = messagePool.getBiggestSeqNOMessage();
            long smax = (maxChatMessage != null )? maxChatMessage.getmSeqNO() : -1;
            int index = 0;
            long mSeqNOOld = -1L;
            do{
                if(count>0){
                    maxChatMessage = pullResult.get(count-1-index);
                }
                long mSeqNONew = (maxChatMessage != null)?maxChatMessage.getmSeqNO() : mSeqNOOld;
                if(mSeqNONew > smax&&mSeqNONew>0)smax = mSeqNONew;
                index = 1+index;
            }while(maxChatMessage!=null&&!maxChatMessage.hasNormalSeqNO()&&index<count);
            // This value is used only in the log line below.
            long last_seq_no = userInfo!=null?(userInfo.getLastMessageSeqNo()):0L;
            AppLogger.info(logTag,"load from db:"+count+",last seq NO:"+last_seq_no+",seqNO:"+smax+",before modify:"+smax);
            // Fills a short local page from the server. Example: 4 local messages and smax 200
            // request 9 messages starting at 201. Blackboard mode uses the attention query
            // instead.
            if (count < 13) {
                String gid = userInfo!=null?userInfo.getSessionId():
                        StringUtils2.getSessionIdByName(withJid, AppConfigManager.getInstance().getUsername());
                List<ChatMessage> newMessageFromServer = null;
                if(isAttentionMode()){
                    newMessageFromServer = MessageManager.getInstance().queryGroupAttentionMessage(withJid, smax + 1, 13L - count);
                }else {
                    newMessageFromServer = MessageManager.pullGroupChatMessage(gid, smax + 1, 13L - count);
                }
                if (newMessageFromServer != null&&newMessageFromServer.size()>0) {
                    emitter.onNext(newMessageFromServer.size() > 13 ? newMessageFromServer.subList(0, 13) : newMessageFromServer);
                } else {
                    AppLogger.warn(logTag,"load from sever nothing-newer page");
                }
            }
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(pageDisposable);
    }



    @Override
    public void handleRefreshEvent(ChatMessageFlags flags) {
        // A refresh with no message reloads the whole list. Otherwise only a message in this
        // conversation is handled.
        ChatMessage chatMessage = flags.message;
        boolean isBlocked = false;
        if (chatMessage == null) {
            AppLogger.info(logTag,"global refresh");
            loadMessageFromDatabase(true);
        } else {
            AppLogger.info(logTag,"recv one message in g-chat," + chatMessage);
            if (!chatMessage.getWith().equals(withJid)) {
                AppLogger.warn(logTag,"not cur user ignore");
                return;
            }

            // A message with status "hide" is treated as pinned. If it is already listed, it is
            // removed and posted as a ChatMessageBox.
            if("hide".equals(chatMessage.getStatus())){
                flags.isPinned = true;
            }

            boolean needReturn = isDoNotDisplayMessage(chatMessage);
            if(!isWatchedMessage(chatMessage))return;
            // A message is shown in security mode, or when it is plain, and only if no mode filter
            // hides it.
            if ((AKeyManager.isSecurity() || chatMessage.getSecurity().equals("plain")) && !needReturn) {
                if ("group".equals(chatMessage.getChatType()) && "replyMe".equals(chatMessage.getReplyInfo())) {
                    checkAtMessage();
                }
                JSONArray mBeAtJidsList = chatMessage.getmBeAtJidsList();
                // An unread message whose @-list contains the user's own name triggers a new
                // @-hint check.
                if ("unread".equals(chatMessage.getReadStatus()) && mBeAtJidsList != null && mBeAtJidsList.size() > 0) {
                    User userMe = UserManager.getInstance().getUserMe();
                    for (int i = 0; i < mBeAtJidsList.size(); i++) {
                        if (userMe.getName().equals(mBeAtJidsList.get(i))) {
                            checkAtMessage();
                        }
                    }
                }
                // A message that is already listed is replaced in place, and the pool is updated
                // with the new copy. isBlocked stops the auto-scroll below.
                int position = getMessagePosition(chatMessage);
                if (position != -1) {
                    if(flags.isPinned){
                        removeMessage(chatMessage);
                        EventBus.getDefault().post(new ChatMessageBox(chatMessage));
                        return;
                    }
                    messagePool.addOneMessage(chatMessage);
                    items.remove(position);
                    items.add(position, createMessageItem(chatMessage));
                    isBlocked = true;
                } else if (flags.isRead) {
                    // In topic mode, a new message is appended only if the topic found in its
                    // content matches the current topic.
                    if(topic!=null){
                        String owner = Topic.findTopic(chatMessage.getContent());
                        if(!topic.name.equals(owner)){
                        AppLogger.warn(logTag,"topic mode do not display it");
                            return;
                        }
                    }
                    messagePool.addOneMessage(chatMessage);
                    items.add(createMessageItem(chatMessage));
                } else {
                    AppLogger.warn(logTag,"did not need add into msg pool.");
                    isBlocked = true;
                }
            } else {
                AppLogger.warn(logTag,"return ,needreturn:" + needReturn);
                return;
            }
            int allChildViewsCount = view.getAllChildViewsCount();
            int lastVisibleItemPosition = view.getLastVisibleItemPosition();
            // Auto-scroll happens only when a new message was appended and the view is within two
            // rows of the bottom.
            if (allChildViewsCount - lastVisibleItemPosition <= 2 && !isBlocked) {
                AppLogger.info(logTag,"push list total count:" + allChildViewsCount + "" +
                        ",last p:" + lastVisibleItemPosition);
                pushUpChatRecord();
            }
            view.notifyDataChanged();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The @-message subscription is disposed and dropped along with the base resources.
        if (atMessageObserver != null) atMessageObserver.dispose();
        atMessageObserver = null;
    }


    @Override
    public String getDisplayNameIgnoreRemark(String userName) {
        // Looks up the group member's display name first, then the user's nickname. Returns null
        // for an empty name or when neither is found.
        if (TextUtils.isEmpty(userName)) return null;
        GroupUser groupUser = group.getMemberByName(userName);
        if (groupUser != null)
            return groupUser.getDisplayNameIgnorRemark();
        User user = UserManager.getInstance().getUserInfoByName(userName);
        if (user != null) return user.getDisplayNickName();
        return null;
    }

    private boolean isAttentionMode(){
        return "attention".equals(blackboardSwitch);
    }

    public void modifyAttentionMsg(long mSeqNO, String from, boolean cancelAttention) {
        if(items==null){
            AppLogger.warn(logTag,"items is null do not update msg(att):"+mSeqNO);
            return;
        }
        checkAtMessage();
        // Marking a message in blackboard mode loads it from the database by conversation and
        // sequence number, then adds it to the view.
        if(!cancelAttention&&isAttentionMode()) {
            MessageManager.getInstance().queryMessageFromDBByWithAndSeq(from,mSeqNO).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<ChatMessage>() {

                        @Override
                        public void onNext(ChatMessage cm) {
                            addOneMessageIntoChatView(cm);
                        }
                    });
            return;
        }
        // Otherwise the first listed message with this sequence number and conversation gets its
        // flag set or cleared. In blackboard mode a cancelled mark removes it; in normal mode only
        // that row is redrawn.
        for (int i = 0, size = items.size(); i < size; i++) {
            Object o = items.get(i).getValue();
            if (o instanceof ChatMessage) {
                ChatMessage cm = (ChatMessage) o;
                if (cm.getmSeqNO() == mSeqNO&&cm.getWith().equals(from)) {
                    if(cancelAttention)cm.setmAttention(StringUtils.getEmptyString());
                    else cm.setmAttention("attention");
                    if(isAttentionMode()) {
                        if(cancelAttention) removeMessage(cm);
                        return;
                    }else {
                        chatView.updateUIAttentionAfterModifiedIt(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean sessionInfoIsNullAllowPullMsg() {
        // Blackboard mode allows pulling messages even when there is no session; otherwise the
        // base class decides.
        return isAttentionMode()||super.sessionInfoIsNullAllowPullMsg();
    }
}
