/*
 * Single-chat variant of ChatRecordPresenter that fills the chat list from the local database and
 * tops it up with messages pulled from the server by seqNO. loadMessageFromDatabase runs a chain
 * that alternates io and main threads. It shows the newest 13 local messages, pulls read status
 * for their seqNO range and pulls missing newer server messages. It then inserts a history hint
 * and finally jumps to a pending sessionId. loadOneOlderPage and loadOneNewerPage page the list at
 * the top or bottom, emitting a database page and then a server page into observers that trim the
 * opposite end and reposition. Loading is refused unless security mode is on or the peer is the
 * assistant, and topic mode limits everything to the topic query.
 */
package ak.f.presenter;

import ak.application.AKApplication;
import ak.event.ChatMessageBox;
import ak.event.ChatMessageFlags;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ChatView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;
import app.util.StringUtils;

import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SingleChatRecordPresenter extends ChatRecordPresenter {
    private String logTag = "ISingleChatRecordPresenterImpl";

    public SingleChatRecordPresenter(ChatView chatView,
                                     IBaseActivity chatActivity, String with, String
                                             chatType) {
        super(chatView, chatActivity, with, chatType);
        initSession();
    }

    /**
     * init sessionInfo
     */
    private void initSession() {
        // sessionInfo may be null when no session exists for withJid; the server-pull steps then
        // emit empty lists or complete early.
        sessionInfo = SessionManager.getInstance().getAKSession
                (withJid);
    }

    /**
     * load messages from db, then pull missing messages from server
     */
    @Override
    public void loadMessageFromDatabase(boolean firstLoad) {
        // Outside security mode only the assistant chat may load; otherwise nothing is cleared or
        // queried.
        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            AppLogger.w(logTag, "not sec mode forbidden load msg");
            return;
        }
        AKApplication.clearAllNotices();
        // The pool and items are reset before the query, so a reload, such as the one triggered by
        // a null-message refresh event, rebuilds the list from scratch.
        messagePool.clear();
        initItems();
        Observable<List<ChatMessage>> observable;
        // Without a topic the newest 13 messages from offset 0 are read; with a topic the topic
        // list for its directoryId is read and every server step below passes it through
        // untouched.
        if (topic == null) {
            observable = MessageManager.getInstance()
                    .querySingleMessageListWithRx(withJid,
                            0,
                            13,
                            chatType);
        } else {
            observable = MessageManager.getInstance()
                    .queryTopicListWithRx(withJid, topic.directoryId);
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(list -> {//第一次从数据库联系人最近13条，先展示
                    AppLogger.i(logTag, "check thread-msg-from-db-map:"
                            + Thread.currentThread().getName());
                    addNewerPage(list);
                    view.notifyDataChanged();
                    // A null sessionId means no target message was requested, so the list jumps to
                    // the newest message now; otherwise the jump waits for the last step of the
                    // chain.
                    if (sessionId == null) {
                        jumpToMessage(messagePool.getNewestMessage(), true);
                    }
                    return list;
                })
                .observeOn(Schedulers.io())
                .map(list -> {
                    AppLogger.i(logTag, "check thread-pull-msg-status-map"
                            + ":" + Thread.currentThread().getName());
                    if (topic != null) {
                        return list;
                    }
                    // Finds the smallest and largest seqNO in the page and pulls read status for
                    // that range; for example, seqNOs 40, 38 and 45 give 38..45. The value -1
                    // marks that nothing has been seen yet.
                    if (list != null && list.size() > 0) {
                        long minSeqNO = -1;
                        long maxSeqNO = -1;
                        for (ChatMessage message : list) {
                            if (minSeqNO == -1) {
                                minSeqNO = message.getmSeqNO();
                                maxSeqNO = message.getmSeqNO();
                            } else {
                                long seqNO = message.getmSeqNO();
                                if (seqNO < minSeqNO) {
                                    minSeqNO = seqNO;
                                }
                                if (seqNO > maxSeqNO) {
                                    maxSeqNO = seqNO;
                                }
                            }
                        }
                        pullReadStatus(minSeqNO, maxSeqNO);
                    }
                    return list;
                })
                .flatMap(list -> Observable.<List<ChatMessage>>create(subscriber -> {
                    AppLogger.i(logTag, "check thread-msg-pull-msg-from-server:"
                            + Thread.currentThread().getName());
                    if (topic != null) {
                        subscriber.onNext(new ArrayList<>());
                        subscriber.onComplete();
                        return;
                    }

                    // Loading stays true until the flatMap near the end or the final observer
                    // clears it.
                    setIsLoading(true);
                    int size = list != null ? list.size() : 0;
                    if (sessionInfo == null) {
                        subscriber.onNext(new ArrayList<>());
                        subscriber.onComplete();
                        return;
                    }
                    long lastMinSeqNO = sessionInfo.getLastMessageSeqNo();
                    long minSeqNO = 0;
                    long localSeqNO = 0;
                    int i = 0;
                    ChatMessage message = null;
                    // Starts at the last list element and walks backwards until a message with a
                    // normal seqNO, keeping the largest positive seqNO seen in minSeqNO. With an
                    // empty list the body runs once with a null message, and minSeqNO stays 0.
                    do {
                        if (size > 0) {
                            // 从列表末尾向前找，直到遇到正常的seqNO
                            message = list.get(size - i - 1);
                        }
                        if (message != null) {
                            localSeqNO = message.getmSeqNO();
                        }
                        if (localSeqNO > minSeqNO && localSeqNO > 0) {
                            minSeqNO = localSeqNO;
                        }
                        i++;
                    } while (message != null && !message.hasNormalSeqNO()
                            && i < size);
                    AppLogger.w(logTag, "local last seqNO:" + minSeqNO
                            + ", server last seqNO:" + lastMinSeqNO + ",before modify:" +
                            minSeqNO);
                    List<ChatMessage> serverMessages = null;

                    // Takes the server's last seqNO L and the local value m. If m < L+13 and local
                    // messages exist, it pulls L+13-m messages after m; for example, L=100 and
                    // m=90 asks for 23 from 91. With no local messages it asks from L+13 with
                    // count -26. Otherwise m is at least L+13, which also meets the else-if, so 13
                    // messages after m are requested.
                    if (minSeqNO < lastMinSeqNO + 13) {
                        if (size == 0) {
                            //本地没有消息，从服务器最后的seqNO往前拉取
                            serverMessages = MessageManager.pullSingleChatMessage
                                    (sessionInfo
                                            .getSessionId(), lastMinSeqNO + 13, -26, chatType);
                        } else {
                            //拉取本地seqNO之后的服务器消息。
                            serverMessages = MessageManager.pullSingleChatMessage
                                    (sessionInfo
                                            .getSessionId(), minSeqNO + 1, lastMinSeqNO + 13 -
                                            minSeqNO, chatType);
                        }
                    } else if (lastMinSeqNO < minSeqNO) {
                        //从minSeqNO拉取消息
                        serverMessages = MessageManager.pullSingleChatMessage
                                (sessionInfo
                                        .getSessionId(), minSeqNO + 1, 13, chatType);
                    }
                    if (serverMessages != null) {
                        AppLogger.i(logTag, "pull message count:" + serverMessages.size());
                        // When local messages exist at most 13 pulled messages are emitted; with
                        // an empty local list up to 65 are allowed.
                        if (size > 0) {
                            subscriber.onNext(serverMessages.size() > 13 ? serverMessages.subList
                                    (0, 13) : serverMessages);
                        } else {
                            subscriber.onNext(serverMessages.size() > 65 ? serverMessages
                                    .subList(0, 65) : serverMessages);
                        }
                        // Any non-null server reply, even an empty one, marks the session synced;
                        // without a reply only the assistant session is marked.
                        sessionInfo.setMsgSyc(true);
                    } else {
                        // Only the part of the session's with value before '@' is checked.
                        if (AkeyChatUtils.isAKeyAssistant(sessionInfo.getWith().split("@")[0])) {
                            sessionInfo.setMsgSyc(true);
                        } else {
                            AppLogger.w(logTag, "there is nothing message");
                        }
                        subscriber.onNext(new ArrayList<>());
                    }
                    subscriber.onComplete();
                }))
                .observeOn(AndroidSchedulers.mainThread())
                //拉去服务器完成，显示
                .map(list -> {
                    //服务器返回结果
                    AppLogger.i(logTag, "check thread-msg-pull-over:" + Thread
                            .currentThread().getName());
                    // Returns the empty string instead of the list when nothing was pulled; the
                    // later steps only pass the value along, and the final flatMap does not read
                    // it.
                    if (list == null || list.size() == 0) {
                        AppLogger.w(logTag, "messages is null");
                        return StringUtils.getEmptyString();
                    } else {
                        // beforeAdding is the item count before the pulled page. If items existed
                        // and the page added any, the history hint is inserted at that index, at
                        // the boundary between local and pulled messages.
                        int beforeAdding = items.size();
                        int offset = addNewerPage(list);
                        if (beforeAdding > 0 && offset > 0) {
                            items.add(beforeAdding, createHistoryMessageHint());
                            view.notifyDataChanged();
                        }
                        // With no items before the pull the view is pushed to the bottom;
                        // otherwise the list is positioned near the boundary after a 300 ms delay.
                        if (beforeAdding <= 0) {
                            pushUpChatRecord();
                        } else {
                            AppLogger.i(logTag, "pulled some message and position " +
                                    "list view to p:" + beforeAdding);
                            handler.postDelayed(()
                                            -> view.positioningMessageListView(beforeAdding
                                            + 2, false, 0),
                                    300);
                            AppLogger.i(logTag, "pulled some message ,after list view " +
                                    "first p:" + view.getFirstVisibleItemPosition
                                    () + ",total count:" + items.size());
                        }
                        if (list.size() != 0) {
                            // Uses the seqNOs of the first and last pulled messages as the range,
                            // without the min/max scan done for the database page.
                            pullReadStatus(list.get(0).getmSeqNO(), list.get(list.size()
                                    -
                                    1).getmSeqNO());
                        }
                    }
                    return list;
                })
                .map(list -> {
                    if (topic != null) {
                        return list;
                    }
                    AppLogger.i(logTag, "check thread-transmit-msg:" + Thread.currentThread()
                            .getName());
                    // The firstLoad field, not the method parameter, gates this step, so
                    // maybeTransformMessage runs on the first load only and the flag is then
                    // cleared. The cast requires the context to be a BaseChatActivity.
                    if (this.firstLoad) {
                        ((BaseChatActivity) context).maybeTransformMessage();
                        this.firstLoad = false;
                    }
                    return list;
                })
                .observeOn(Schedulers.io())
                .flatMap(list -> {
                    AppLogger.i(logTag, "check thread-wait-for-jump-to-msg:"
                            + Thread.currentThread().getName());
                    setIsLoading(false);
                    // The pending sessionId is read and cleared, so a later load does not jump to
                    // the same message again.
                    String sesId = this.sessionId;
                    this.sessionId = null;
                    try {
                        // Blocks this io thread for 1.2 s before emitting, which places the jump
                        // after the 300 ms delayed positioning posted in the earlier step.
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return Observable.<String>create(subscriber -> {
                        // Emits the id only when one was pending; otherwise the chain just
                        // completes.
                        if (sesId != null) {
                            subscriber.onNext(sesId);
                        }
                        subscriber.onComplete();
                    });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onComplete() {
                        AppLogger.i(logTag, "load-msg-complete");
                        setIsLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        setIsLoading(false);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String messageId) {
                        AppLogger.i(logTag, "check thread-jump-to-msg:" + Thread.currentThread()
                                .getName() + ",r:" + messageId);
                        jumpToMessage(messageId);
                        setIsLoading(false);
                    }
                });
    }

    @Override
    public boolean needShowEncryption() {
        // Uses the same pair of conditions that gates every loading path in this class.
        return AKeyManager.isSecurity() || AkeyChatUtils.isAKeyAssistant(withJid);
    }

    /**
     * refresh title on the ui thread after sync finished
     */
    @Override
    public void handleSyncAllFinishEvent() {
        // refreshTitle runs directly on the ui thread and is posted through handler from any other
        // thread; notifyDataChanged below runs on the calling thread in both cases.
        if (Thread.currentThread() == uiThread) {
            view.refreshTitle();
        } else {
            handler.post(() -> view.refreshTitle());
        }
        view.notifyDataChanged();
    }

    /**
     * list view reach top to load older messages from db
     */
    @Override
    public List<ChatMessage> readOlderPageMessageFromDB(String from, String
            timestamp) {
        // Passes a count of -13 here, where the newer-page read passes 13.
        List<ChatMessage> messages = MessageManager
                .getInstance()
                .querySingleMessageList(withJid,
                        timestamp, -13,
                        chatType);
        // Null or empty results are only logged and returned as they are, so callers must handle
        // null.
        if (messages == null || messages.size() == 0) {
            AppLogger.w(logTag, "has no more message-in-read-old");
        }
        return messages;
    }

    /**
     * list view reach bottom to load newer messages from db
     */
    @Override
    public List<ChatMessage> readNewerPageMessageFromDB(String with, String timestamp) {
        List<ChatMessage> messages = MessageManager
                .getInstance().querySingleMessageList(with,
                        timestamp,
                        13,
                        chatType);
        if (messages == null || messages.size() == 0) {
            AppLogger.w(logTag, "has no more message-in-read-new,timestamp:"
                    + timestamp);
        }
        return messages;
    }

    /**
     * list view reach top to load one older page from db or server
     */
    @Override
    public void loadOneOlderPage(ChatMessage end, ChatMessage needJumpChatMessage,
                                 boolean loadFromServer) {
        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            AppLogger.w(logTag, "not sec mode forbidden load msg-load-old");
            return;
        }
        // Topic mode pages nothing here, because the topic list was loaded in one query.
        if (topic != null) {
            return;
        }
        // The previous older-page load is disposed and its loading flag cleared before a new one
        // starts, so only the latest request updates the list.
        if (targetDisposable != null) {
            targetDisposable.dispose();
            setIsLoading(false);
        }
        targetDisposable = new SafeObserver<List<ChatMessage>>() {
            @Override
            public void onComplete() {
                AppLogger.i(logTag, "load older page message complete");
                setIsLoading(false);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                setIsLoading(false);
                AppLogger.w(logTag, "load older page message error");
            }

            @Override
            public void onNext(List<ChatMessage> result) {
                // onNext can run twice per load, once for the database page and once for the
                // server page. Each call trims the newest end, prepends the page and shifts the
                // list by the number of items added. For example, first visible 3 with 13 items
                // added targets 16, clamped to items.size().
                if (result != null && result.size() > 0) {
                    int p = view.getFirstVisibleItemPosition();
                    int c = view.firstMessageItemFromTop();

                    trimNewest();

                    int off = addOlderPage(result);

                    if (off > 0) {
                        int targetP = p + off;
                        if (targetP > items.size()) {
                            targetP = items.size();
                        }
                        view.positioningForAfterLoadOnePage(targetP, c);
                    }
                    pullReadStatus(result.get(0).getmSeqNO(), result.get(result.size() - 1)
                            .getmSeqNO());
                } else {
                    AppLogger.w(logTag, "no more message in db for loading older");
                }
                // The jump target, if any, is applied after every emitted page.
                if (needJumpChatMessage != null) {
                    jumpToMessage(needJumpChatMessage, false);
                }
            }
        };

        Observable.create(new ObservableOnSubscribe<List<ChatMessage>>() {

            @Override
            public void subscribe(ObservableEmitter<List<ChatMessage>> subscriber) throws
                    Exception {
                setIsLoading(true);
                List<ChatMessage> dbResult = null;
                if (end != null) {
                    dbResult = readOlderPageMessageFromDB(withJid, end.getTimestamp());
                }
                int size = dbResult != null ? dbResult.size() : 0;
                // The database page is emitted before the session and server checks, so it shows
                // even when no server pull follows.
                if (size > 0) {
                    subscriber.onNext(dbResult);
                }
                SessionInfo ss = sessionInfo;
                if (ss == null) {
                    AppLogger.w(logTag, "session info is null do not pull more older message");
                    subscriber.onComplete();
                    return;
                }
                if (!loadFromServer) {
                    AppLogger.w(logTag, "do not need get from server");
                    subscriber.onComplete();
                    return;
                }
                long firstMsgSeqNO = ss.getFirstMessageSeqNo();
                long orgSeqNO;
                // orgSeqNO starts at the pool's smallest seqNO, or 0 for an empty pool. The loop
                // below walks the database page from its start until a normal seqNO, lowering
                // orgSeqNO to any smaller positive value.
                ChatMessage minSeqNOMessage = messagePool.getSmallestSeqNOMessage();
                if (minSeqNOMessage != null) {
                    orgSeqNO = minSeqNOMessage.getmSeqNO();
                } else {
                    orgSeqNO = 0;
                }
                long seqNO = -1;
                int i = 0;
                ChatMessage message = null;
                do {
                    if (size > 0) {
                        message = dbResult.get(i);
                    }
                    if (message != null) {
                        seqNO = message.getmSeqNO();
                    }
                    if (seqNO < orgSeqNO && seqNO > 0) {
                        orgSeqNO = seqNO;
                    }
                    i++;
                } while (message != null && !message.hasNormalSeqNO()
                        && i < size);
                AppLogger.i(logTag, "load from db count:"
                        + size
                        + ",first-server-seq NO:"
                        + firstMsgSeqNO
                        + ",seqNO:"
                        + orgSeqNO);
                List<ChatMessage> messages = null;
                // Pulls only while the local minimum is above the session's first seqNO and the
                // database page was short, asking for the shortfall with a negative count. For
                // example, orgSeqNO 40, first seqNO 10 and size 5 give start 39 and count -8.
                if (orgSeqNO > firstMsgSeqNO && size < 13) {
                    //从本地最小值向服务器拉取更早的消息
                    messages = MessageManager.pullSingleChatMessage(ss
                            .getSessionId(),
                            orgSeqNO - 1,
                            -(13 - size),
                            chatType);
                }
                if (messages != null) {
                    AppLogger.i(logTag, "pull older page message count:"
                            + messages.size());
                    subscriber.onNext(messages);
                } else {
                    AppLogger.w(logTag, "load from server nothing" + "-older page");
                }
                subscriber.onComplete();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(targetDisposable);
    }

    /**
     * list view reach bottom to load ChatMessage from this point
     *
     * @param endMessage          current last chat message
     * @param needJumpChatMessage message to jump to after loading, may be null
     */
    @Override
    public void loadOneNewerPage(ChatMessage endMessage, ChatMessage
            needJumpChatMessage) {
        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            AppLogger.w(logTag, "not sec mode forbidden load msg-load-new");
            return;
        }
        if (topic != null) {
            return;
        }
        // Disposing the previous observer stops its remaining pages from reaching the list.
        if (pageDisposable != null) {
            pageDisposable.dispose();
        }
        pageDisposable = new SafeObserver<List<ChatMessage>>() {
            @Override
            public void onComplete() {
                AppLogger.w(logTag, "load newer page message complete");
                setIsLoading(false);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                setIsLoading(false);
                AppLogger.w(logTag, "load newer page message error");
            }

            @Override
            public void onNext(List<ChatMessage> result) {
                if (result != null && result.size() > 0) {
                    int p = view.getFirstVisibleItemPosition();
                    int c = view.firstMessageItemFromTop();
                    // The item at the first visible position is remembered before trimming, so its
                    // new index can be found after the oldest items are removed and the page is
                    // appended.
                    Object itemAtPosition = items.get(p);
                    int trimed = trimOldest();

                    addNewerPage(result);

                    //在加载新消息完成之后，重新定位到原来的item处
                    view.notifyDataChanged();
                    // Repositioning is done only when trimOldest removed items, because only then
                    // have the remembered item's indexes shifted.
                    if (trimed > 0) {
                        if (p < items.size()) {
                            int indexOf = items.indexOf(itemAtPosition);
                            view.positioningForAfterLoadOnePage(indexOf, c);
                        } else {
                            AppLogger.w(logTag, "illegal index:" + p);
                        }
                    }
                    pullReadStatus(result.get(0).getmSeqNO(), result.get(result.size() - 1)
                            .getmSeqNO());
                } else {
                    AppLogger.w(logTag, "no more message in db for loading newer");
                }

                if (needJumpChatMessage != null) {
                    jumpToMessage(needJumpChatMessage, false);
                }
            }
        };
        Observable.<List<ChatMessage>>create(subscriber -> doLoadOneNewerPage(endMessage, subscriber))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(pageDisposable);
    }

    /**
     * load one newer page from db or server
     *
     * @param endMessage current last chat message
     * @param subscriber receives the loaded pages
     * @see #loadOneNewerPage(ChatMessage, ChatMessage)
     */
    private void doLoadOneNewerPage(ChatMessage endMessage, ObservableEmitter<List<ChatMessage>>
                                            subscriber) throws Exception {
        // Runs on the io thread as the source for loadOneNewerPage; emits the database page first
        // and then, if it was short, a server page.
        setIsLoading(true);
        List<ChatMessage> result = null;
        if (endMessage != null) {
            result = readNewerPageMessageFromDB(withJid, endMessage.getTimestamp());
        }
        int size = result != null ? result.size() : 0;
        if (size > 0) {
            subscriber.onNext(result);
        }
        SessionInfo sessionInfo1 = sessionInfo;
        if (sessionInfo1 == null) {
            AppLogger.w(logTag, "session info is null do not pull more message");
            subscriber.onComplete();
            return;
        }
        // maxSeqNO starts at the pool's largest seqNO, or -1 when the pool is empty. The loop
        // walks the database page from its end backwards until a normal seqNO, raising maxSeqNO to
        // any larger positive value.
        ChatMessage biggestSeqNOMessage = messagePool.getBiggestSeqNOMessage();
        long maxSeqNO = biggestSeqNOMessage != null ? biggestSeqNOMessage.getmSeqNO() : -1;
        long seqNO = -1;
        int i = 0;
        do {
            if (size > 0) {
                biggestSeqNOMessage = result.get(size - i - 1);
            }
            if (biggestSeqNOMessage != null) {
                seqNO = biggestSeqNOMessage.getmSeqNO();
            }
            if (seqNO > maxSeqNO && seqNO > 0) {
                maxSeqNO = seqNO;
            }
            i++;
        } while (biggestSeqNOMessage != null && !biggestSeqNOMessage.hasNormalSeqNO()
                && i < size);
        long lastMessageSeqNo = sessionInfo1.getLastMessageSeqNo();
        AppLogger.i(logTag, "load from db:" + size
                + ",last seq NO:" + lastMessageSeqNo
                + ",seqNO:" + maxSeqNO + ",before modify:" + maxSeqNO);
        // A database page shorter than 13 triggers a server pull for the shortfall after maxSeqNO;
        // for example, size 4 and maxSeqNO 200 ask for 9 messages from 201. The emitted list is
        // capped at 13.
        if (size < 13) {
            //从数据库读取不够，向服务器要
            result = MessageManager.pullSingleChatMessage(sessionInfo1
                            .getSessionId(),
                    maxSeqNO + 1,
                    13L - size, chatType);
            if (result != null && result.size() > 0) {
                subscriber.onNext(result.size() > 13 ? result
                        .subList(0, 13) : result);
            } else {
                AppLogger.w(logTag, "load from sever " + "nothing-newer page");
            }
        }
        subscriber.onComplete();
    }

    /**
     * @return true is current user is Akey Assistant chat;
     */
    private boolean isAssistantChat() {
        return AkeyChatUtils.isAKeyAssistant(withJid);
    }

    @Override
    public void handleRefreshEvent(ChatMessageFlags chatMessageFlags) {
        // Topic mode ignores every refresh event; a null message means a global refresh and
        // reloads the whole list.
        ChatMessage message = chatMessageFlags.message;
        if (topic != null) {
            return;
        }
        boolean isNewMessage = false;
        if (message == null) {
            new Exception("global" + " refresh").printStackTrace();
            loadMessageFromDatabase(true);
        } else {
            // Events are dropped unless the chat type and peer match this chat and loading is
            // allowed.
            if (!chatType.equals(message.getChatType())) {
                AppLogger.w(logTag, "not current chat ignore this msg");
                return;
            }
            AppLogger.i(logTag, "recv one message in single-chat," + message);
            if (!message.getWith().equals(withJid)) {
                AppLogger.w(logTag, "not cur user ignore");
                return;
            }
            if (!AKeyManager.isSecurity() && !isAssistantChat()) {
                AppLogger.w(logTag, "is not sec mode return");
                return;
            }
            // An existing message is either removed and forwarded in a ChatMessageBox when pinned,
            // or replaced by a fresh item at the same index. A message not yet listed is appended
            // only when flagged as read.
            int index = getMessagePosition(message);
            if (index != -1) {
                if (chatMessageFlags.isPinned) {
                    removeMessage(message);
                    EventBus.getDefault().post(new ChatMessageBox(message));
                    return;
                }
                messagePool.addOneMessage(message);
                items.remove(index);
                items.add(index, createMessageItem(message));
            } else {
                if (chatMessageFlags.isRead) {
                    messagePool.addOneMessage(message);
                    items.add(createMessageItem(message));
                    isNewMessage = true;
                } else {
                    AppLogger.w(logTag, "did not need add into msg pool.");
                }
            }
            int total = view.getAllChildViewsCount();
            int p = view.getLastVisibleItemPosition();
            // Auto-scrolls only for an appended message while the last visible position is within
            // 2 of the child count, for example total 20 with last visible 18; a user scrolled
            // further up keeps their position.
            if (total - p <= 2 && isNewMessage) {
                //push list view to last
                AppLogger.i(logTag, "push list total count:" + total + ",last p:" + p);
                pushUpChatRecord();
            }
            view.notifyDataChanged();
        }
    }

    @Override
    public String getDisplayNameIgnoreRemark(String jid) {
        // Returns null for an empty jid or an unknown user, and otherwise the user's display
        // nickname.
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        User user = UserManager.getInstance().getUserInfoByName(jid);
        if (user == null) {
            return null;
        }
        return user.getDisplayNickName();
    }

    @Override
    public void handleSessionRemoteDestroy(Object o) {
        //do nothing for single chat
    }

}
