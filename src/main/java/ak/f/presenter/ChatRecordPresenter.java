/*
 * Keeps a chat screen's list of display rows (items) in step with a MessagePool of ChatMessage
 * objects keyed by unique id, and tells the ChatView which rows changed. Messages arrive as pages
 * (prepended or appended, with "time" header rows inserted when neighbours are more than five
 * minutes apart), as single insertions placed by server sequence number or timestamp, or as
 * replacements and removals, and each path edits both structures before notifying the view. The
 * drag handlers use visible positions and sequence numbers to decide when to call loadOneOlderPage
 * or loadOneNewerPage, while the trim methods cut 13 message rows from either end. Lookups,
 * read-status pulls and topic export run on the RxJava io scheduler and deliver their results on
 * the Android main thread, where items is changed. The class also holds the checks that decide
 * whether a message may be deleted, collected, forwarded or remotely destroyed.
 */
package ak.f.presenter;

import ak.event.AttachProgressEvent;
import ak.event.BulkDeleteEvent;
import ak.event.ChatMessageRef;
import ak.event.ToastEvent;
import ak.rx.SafeObserver;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageTimeComparator;
import app.im.module.IMMessage;
import app.im.module.LabeledValue;
import app.im.module.MessagePool;
import app.im.module.ProgressValue;
import app.im.module.SessionInfo;
import app.im.module.Topic;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ChatView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.TimeUtils;
import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * items and messagePool are the two structures that nearly every method below touches together.
 * items is the list handed to the view's adapter, and messagePool is what pages, trims and lookups
 * are computed from. Mutators generally change both and then call a view notify method, so edits
 * to items are expected to happen on the UI thread.
 */
public abstract class ChatRecordPresenter extends BasePresenter implements ak.presenter.ChatView {
    //--------------onDestroy中手动dispose防止内存泄漏--------------//
    protected SafeObserver pageDisposable;
    protected SafeObserver<List<ChatMessage>> loadingDisposable;
    protected SafeObserver<List<ChatMessage>> targetDisposable;
    //--------------onDestroy中手动dispose防止内存泄漏--------------//
    private String tag = "IChatRecordPresenterImpl";

    protected Context context;
    /**
     * Set true by the constructor and again by trimOldest after it cuts the top of the list.
     */
    protected boolean initialLoad;
    /**
     * Null until initItems or setItemsAndInflate runs. It holds "time" rows whose value is a
     * LabeledValue, "history_msg_hint" rows with no value, and message rows whose type is the
     * message type and whose value is the ChatMessage.
     */
    protected List<ProgressValue> items;
    protected boolean firstLoad = true;
    /**
     * Set true by the constructor and by trimNewest after it drops rows from the bottom.
     */
    protected boolean needRefresh;
    /**
     * Set only through setIsLoading; while it is true, both drag handlers refuse to start another
     * page load.
     */
    protected boolean loading;
    /**
     * When this is null, drag-triggered loads stop unless sessionInfoIsNullAllowPullMsg returns
     * true, and read-status sync is skipped.
     */
    protected SessionInfo sessionInfo;
    public String sessionId;//sesssionId
    protected String watchedFrom;
    protected Topic topic;
    /**
     * 5 minutes is 300000 ms. A gap larger than this between adjacent messages makes the add
     * methods insert a "time" header. For example, 10:00:00 followed by 10:05:01 is a gap of
     * 301000, which is more than 300000, so a header goes between them.
     */
    protected final long timeWindow = 5 * DateUtils.MINUTE_IN_MILLIS;
    protected MessagePool messagePool = null;
    protected ChatView view;
    protected IBaseActivity activity;
    protected String withJid;
    protected String chatType;
    /**
     * Throws IllegalArgumentException when view, activity or withJid is null; chatType may be
     * null. The context is read from the activity once, here. items stays null, so the first
     * initItems call creates the list and inflates the adapter.
     */
    public ChatRecordPresenter(ChatView view, IBaseActivity activity, String withJid,String chatType) {
        if (view == null || activity == null || withJid == null) {
            throw new IllegalArgumentException("params should not be null-in-chat-record-view");
        }
        this.initialLoad = true;
        this.needRefresh = true;
        this.sessionId = null;
        this.watchedFrom = null;
        this.withJid = withJid;
        this.activity = activity;
        this.context = activity.getContext();
        this.view = view;
        messagePool = new MessagePool();
        this.chatType = chatType;
    }

    /**
     * The first call creates the list and passes it to view.inflateAdapter. Later calls clear the
     * same instance and notify, so the list object the adapter was given stays the one being
     * edited.
     */
    protected void initItems() {
        if (items == null) {
            items = new ArrayList<>();
            view.inflateAdapter(items);
        } else {
            items.clear();
            view.notifyDataChanged();
        }
    }

    @Override
    public void sendOneMessage(ChatMessage message) {
        // A null message is ignored. Otherwise the message is only posted as a ChatMessageRef on
        // the default EventBus; neither items nor the pool is changed here.
        if (message == null) {
            return;
        }
        EventBus.getDefault().post(new ChatMessageRef(message));
    }

    /**
     * 更新消息状态，必须要在view 上标注特定消息的位置
     *
     * @param message 收到的已有消息的状态更新
     */
    @Override
    @SuppressLint("CheckResult")
    public void updateOneMessage(ChatMessage message) {
        // The status update is applied to the copy held in the pool via updateStatus. When the
        // message is null, or no pooled copy exists, the method only logs a warning, but the row
        // refresh is still scheduled.
        if (message == null || messagePool == null) {
            AppLogger.warn(tag, "other reason,update status failed:" + message + ",pool:" + messagePool);
        } else {
            ChatMessage oldMsg = messagePool.getOneMessage(message.getUniqueId());
            if (oldMsg != null) {
                oldMsg.updateStatus(message);
            } else {
                AppLogger.warn(tag, " update message status failed :" + message);
            }
        }
        // A zero-delay timer on the main-thread scheduler moves the row lookup and
        // notifyItemChanged onto the UI thread whatever thread called this. The position is
        // therefore looked up when the timer fires, not at call time.
        Observable.timer(0, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(longh -> {
                    int specificMessageIndex = getMessagePosition(message);
                    view.notifyItemChanged(specificMessageIndex);
                });
    }

    /**
     * 直接移除消息，这里的实现还是会"看起来"直接移除消息
     *
     * @param message 需要移除的消息
     */
    @Override
    public void removeMessage(ChatMessage message) {
        // The position comes from items by unique id and is read before the pool entry is removed.
        // A "time" or "history_msg_hint" row directly above the message is removed with it. For
        // example, rows [time, A, B] become [B] when A is removed.
        int position = getMessagePosition(message);
        messagePool.removeOneMessage(message.getUniqueId());
        if (position != -1) {
            ProgressValue previous = null;
            if (position > 0) {
                previous = items.get(position - 1);
            }
            ProgressValue pv = items.get(position);
            String previousType = previous == null ? null : previous.getType();
            if ("time".equals(previousType) || "history_msg_hint".equals(previousType)) {
                items.remove(previous);
            }
            items.remove(pv);
            view.afterRemoveMessage(message);
            view.notifyDataChanged();
        } else {
            // The message has no row, so the whole list is rebuilt from the pool by
            // displayAllMessageInPool.
            AppLogger.warn(tag, "Can't find message in message pool,refresh all message," + message.toString());
            displayAllMessageInPool();
        }
    }

    /**
     * 根据seq 删除一条消息 此处seq 可能为0
     *
     * @param seq 消息服务器序列号
     */
    @Override
    public void removeMessage(long seq) {
        // getMessagePosition(long) returns -1 for any seq below 1, so seq 0 always takes the
        // full-rebuild branch. Unlike the ChatMessage overload, this one does not call
        // view.afterRemoveMessage.
        int position = getMessagePosition(seq);
        if (position != -1) {
            ProgressValue previous = null;
            if (position > 0) {
                previous = items.get(position - 1);
            }
            ProgressValue pv = items.get(position);
            Object obj = pv.getValue();
            if (obj instanceof ChatMessage) {
                // The pool entry is removed only when the row really holds a ChatMessage.
                messagePool.removeOneMessage(((ChatMessage) obj).getUniqueId());
            }
            String previousType = previous == null ? null : previous.getType();
            if ("time".equals(previousType) || "history_msg_hint".equals(previousType)) {
                items.remove(previous);
            }
            items.remove(pv);
            view.notifyDataChanged();
        } else {
            AppLogger.warn(tag, "Can't find message in message pool,refresh all message," + seq);
            displayAllMessageInPool();
        }
    }

    /**
     * 将消息池内的来自于 src 的消息 全部移除
     *
     * @param src 来源
     */
    @Override
    public void removeMessageBySrc(String src) {
        // A null src only logs and returns. Only pool entries are removed; items and the view are
        // not touched here.
        if (src == null) {
            AppLogger.warn(tag, "ni zai dou wo?");
            return;
        }
        // Matching uids are collected first and removed in a second loop, so the pool's key set is
        // not changed while it is being iterated.
        ArrayList<String> uidsToBeRemoved = new ArrayList<>();
        Set<Map.Entry<String, ChatMessage>> entrys = messagePool.entrySet();
        Set<String> uidsInPool = messagePool.keySet();
        for (String uid : uidsInPool) {
            ChatMessage msg = messagePool.getOneMessage(uid);
            if (src.equals(msg.getFrom())) {
                uidsToBeRemoved.add(uid);
            }
        }
        for (String uid : uidsToBeRemoved) {
            messagePool.removeOneMessage(uid);
        }
    }

    /**
     * 是否该跳过这条消息不进行进一步展示
     *
     * @param message 消息
     * @return true：表示不显示此消息
     */
    @Override
    public boolean isSkipThisMessage(ChatMessage message) {
        // Returns true when the message is null, when its security is "raw_encryption", when its
        // status is "error" and hasNormalSeqNO() is true, or when isSupportedMessage() is false.
        // For example, a plain message with status "error" and no normal sequence number is still
        // shown, if it is supported.
        if (message == null) {
            AppLogger.warn(tag, "message is null");
            return true;
        }
        boolean doNotContinue = (!"raw_encryption".equals(message.getSecurity()))
                && (("error".equals(message.getStatus()) && message.hasNormalSeqNO()) ||
                !message.isSupportedMessage());
        if (doNotContinue) {
            AppLogger.warn(tag, "for some reason do not add msg into msg pool:" + message);
            return true;
        }

        if ("raw_encryption".equals(message.getSecurity())) {
            AppLogger.warn(tag, "encrypted msg:" + message);
            return true;
        }
        return false;
    }

    /**
     * 组装从message pool 中取出来的一系列消息
     *
     * @param messagePool 消息池
     * @return 业务层需要展示的消息
     */
    @Override
    public List<ChatMessage> assembleMessageList(MessagePool messagePool) {
        // A null pool throws RuntimeException. Each entry is read again through getOneMessage and
        // kept only if both skip filters pass. The result follows the pool's iteration order,
        // which is why displayAllMessageInPool sorts it afterwards.
        List<ChatMessage> messages = new ArrayList<>();
        if (messagePool == null) {
            throw new RuntimeException("message pool is null");
        }

        AppLogger.warn(tag, "before assemble msg,size:" + messagePool.getMessageCount());
        Set<Map.Entry<String, ChatMessage>> perMessageEntrySet = messagePool.entrySet();

        for (Map.Entry<String, ChatMessage> entry : perMessageEntrySet) {
            String uid = entry.getKey();
            ChatMessage perMessage = messagePool.getOneMessage(uid);
            if (perMessage == null) {
                AppLogger.warn(tag, "msg is null:" + uid);
            } else {
                if (isSkipThisMessage(perMessage) || isDoNotDisplayMessage(perMessage)) {
                    //无法展示，直接将消息给过滤掉了
                    AppLogger.warn(tag, "do not display message:" + uid);
                } else {
                    //正常需要展示的消息
                    messages.add(perMessage);
                }

            }
        }
        AppLogger.info(tag, "assemble msg end ,size:" + messages.size());
        return messages;
    }

    /**
     * 这条消息是否不应该展示
     *
     * @param message 消息
     * @return true ：不展示，false：可以展示出来
     */
    @Override
    public boolean isDoNotDisplayMessage(ChatMessage message) {
        // Calls contains on getSecurity() directly, so the message must carry a non-null security
        // string. When needShowEncryption() is false, any security containing "encryption" hides
        // the message, which already covers "raw_encryption". Status "hide" hides the message in
        // every mode.
        if (message == null) {
            AppLogger.warn(tag, "message is null do not display it");
            return true;
        }
        boolean isDisplaying = needShowEncryption();
        boolean doNotDisplayThisMessage = false;
        if (!isDisplaying && message.getSecurity().contains("encryption")) {
            AppLogger.warn(tag, "normal mode do not display encrypted message");
            doNotDisplayThisMessage = true;
        }
        if (!isDisplaying && "raw_encryption".equals(message.getSecurity())) {
            AppLogger.warn(tag, "message is not decrypted do not display");
            doNotDisplayThisMessage = true;
        }
        if ("hide".equals(message.getStatus())) {
            //消息已被隐藏，不显示
            doNotDisplayThisMessage = true;
            AppLogger.warn(tag, "message is hidden do not display it");
        }
        return doNotDisplayThisMessage;
    }

    /**
     * 创建一条纯时间显示item view
     *
     * @param stringTime     时间字符串
     * @param longTypeSource 原始时间
     * @return 创建出来的 progressvalue item
     */
    @Override
    public ProgressValue createTimestampItem(String stringTime, long longTypeSource) {
        // The label is the display text and size holds the raw millisecond time.
        // addOneMessageIntoChatView later rewrites both fields when a message moves in under an
        // existing header.
        ProgressValue pv = new ProgressValue();
        LabeledValue lbv = new LabeledValue();
        lbv.label = stringTime;
        lbv.size = longTypeSource;
        pv.setType("time");
        pv.setValue(lbv);
        return pv;
    }

    /**
     * 创建具体一条消息的view实体
     *
     * @param message 待展示的消息
     * @return 转义后的progressValue
     */
    @Override
    public ProgressValue createMessageItem(ChatMessage message) {
        // The row type is copied from the message type, which is what the "image" and "text"
        // filters in getAllImageMessage and exportTopic match on.
        ProgressValue pv = new ProgressValue();
        pv.setType(message.getType());
        pv.setValue(message);
        return pv;
    }

    /**
     * 从消息池中将当前用户的展示消息转为展示的view 的封装
     *
     * @param pool 消息池
     * @return 将池子内的消息 封装为viewitem
     */
    @Override
    public List<ProgressValue> generateChatItems(MessagePool pool) {
        // Groups messages by calendar day rather than by the five-minute window: one "time" row
        // opens each run of same-day messages. The inner loop compares each next message with the
        // first message of the run and breaks at the first different day, and the outer loop then
        // starts a new run at that index. For example, three messages on one day and one on the
        // next give [time, m1, m2, m3, time, m4].
        AppLogger.info(tag, "generate items start on " + TimeUtils.getCurDateStr());
        List<ChatMessage> messages = assembleMessageList(pool);
        List<ProgressValue> dum = new ArrayList<>();

        if (messages == null) {
            return dum;
        }

        int index = 0, total = messages.size();
        while (index < total) {
            ChatMessage current = messages.get(index);
            // A timestamp that does not parse as a long throws NumberFormatException out of this
            // method.
            Long currentTime = Long.parseLong(current.getTimestamp());
            String frenTime = TimeUtils.getMDHM(currentTime);
            dum.add(createTimestampItem(frenTime, currentTime));
            dum.add(createMessageItem(current));
            while (++index < total) {
                ChatMessage next = messages.get(index);
                Long nextTime = Long.parseLong(next.getTimestamp());
                if (TimeUtils.isTheSameDay(currentTime, nextTime)) {
                    dum.add(createMessageItem(next));
                } else {
                    //将指针移动回循环检测一个判断
                    break;
                }
            }
        }
        AppLogger.info(tag, "generate items end ,size:" + dum.size());
        return dum;
    }

    /**
     * 展示整个对话框,参数为items
     *
     * @param items items
     */
    @Override
    public void displayMessageByData(List<ProgressValue> items) {
        // setItemsAndInflate always runs on the UI thread. From another thread it is posted
        // through uiHandler, so the caller returns before the list has changed.
        final List<ProgressValue> args = items;
        if (Thread.currentThread() != uiThread) {
            uiHandler.post(() -> {
                setItemsAndInflate(args);
            });
        } else {
            setItemsAndInflate(args);
        }
    }

    /**
     * When items is null, initItems creates the list and inflates the adapter, and the adapter is
     * inflated again after filling. A null args leaves an empty list.
     */
    private void setItemsAndInflate(List<ProgressValue> args) {
        if (items != null) {
            items.clear();
        } else {
            initItems();
        }
        if (args != null) {
            items.addAll(args);
        }
        view.inflateAdapter(items);
    }

    /**
     * refresh a item
     *
     * @param updatedItem updatedItem
     */
    @Override
    public void refreshItem(ProgressValue updatedItem) {
        // A row matches only if both id and unique id equal those of updatedItem's value, which
        // must be a ChatMessage or the cast throws. The second argument to updateItemView is the
        // row's offset from the first visible row, plus one. For example, index 10 with the first
        // visible row at 7 gives 4.
        if (items != null) {
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                ProgressValue v = items.get(i);
                Object obj = v.getValue();
                if (obj instanceof ChatMessage) {
                    if (((ChatMessage) obj).getId().equals(((ChatMessage) updatedItem.getValue()).getId())
                            && ((ChatMessage) obj).getUniqueId().equals(((ChatMessage) updatedItem.getValue()).getUniqueId())) {
                        index = i;
                        break;
                    }
                }

            }

            if (index != -1) {
                int first = view.getFirstVisibleItemPosition();
                items.set(index, updatedItem);
                view.updateItemView(index, index - first + 1);
            } else {
                AppLogger.debug(tag, "cannot find the view which needs to be updated: " + updatedItem.getValue());
            }
        }
    }

    /**
     * 展示消息池内的全部消息
     */
    @Override
    public void displayAllMessageInPool() {
        // A full rebuild: clear the rows, take every displayable pooled message, sort with
        // ChatMessageTimeComparator, append through addNewerPage so five-minute headers are
        // recomputed, notify, and scroll to the last row.
        initItems();
        List<ChatMessage> messages = assembleMessageList(messagePool);
        Collections.sort(messages, new ChatMessageTimeComparator());
        addNewerPage(messages);
        view.notifyDataChanged();
        pushUpChatRecord();
    }

    /**
     * 具体一条消息处理
     *
     * @param message 消息
     */
    @Override
    public void handleMsgPoolAfterSend(ChatMessage message) {
        // Only the display filter is applied, not isSkipThisMessage. A hidden message is not even
        // pooled. The row is appended at the end with no time header and no duplicate check.
        if (message == null) {
            AppLogger.warn(tag, "msg is null do not continue");
            return;
        }
        if (!isDoNotDisplayMessage(message)) {
            messagePool.addOneMessage(message);
            ProgressValue progressValue = createMessageItem(message);
            items.add(progressValue);
            view.notifyItemAdded(items.size() - 1);
        }
    }

    /**
     * 展示到最底部
     */
    @Override
    public void pushUpChatRecord() {
        // Scrolls to the last row; with an empty list this passes -1. items must already exist.
        view.positioningMessageListView(items.size() - 1, true, 0);
    }

    /**
     * 查找指定消息在items中的位置
     *
     * @param specificMessage 消息
     * @return index
     */
    @Override
    public int getMessagePosition(ChatMessage specificMessage) {
        // Delegates to the uid overload, so the match is by unique id only.
        if (specificMessage == null || items == null) {
            AppLogger.warn(tag, "msg is null or items is null");
            return -1;
        }
        int result;
        result = getMessagePosition(specificMessage.getUniqueId());
        return result;
    }

    /**
     * 根据uid查找消息在items中的位置
     *
     * @param uid uid
     * @return index
     */
    @Override
    public int getMessagePosition(String uid) {
        // Scans from the last row upwards and returns the highest matching index, so recently
        // appended rows are found first. Null rows and rows without a ChatMessage value are
        // skipped, and -1 means no row matched.
        if (items == null) {
            AppLogger.warn(tag, "items is null");
            return -1;
        }
        int result = -1;
        for (int pos = items.size() - 1; pos >= 0; pos--) {
            ProgressValue v = items.get(pos);
            if (v == null) {
                AppLogger.warn(tag, "excp br,null item");
                continue;
            }
            Object obj = v.getValue();
            if (obj instanceof ChatMessage) {
                if (((ChatMessage) obj).getUniqueId().equals(uid)) {
                    result = pos;
                    break;
                }
            }
        }
        if (result == -1) {
            AppLogger.warn(tag, "find failed:" + result);
        }
        return result;
    }

    /**
     * 根据seqno查找消息在items中的位置
     *
     * @param seqNo seqNo
     * @return index
     */
    @Override
    public int getMessagePosition(long seqNo) {
        // A seqNo below 1 returns -1 without scanning, so sequence 0 can never match a row.
        if (items == null) {
            AppLogger.warn(tag, "items is null");
            return -1;
        }
        int result = -1;
        if (seqNo < 1) {
            AppLogger.warn(tag, "illegal seq:" + seqNo);
            return result;
        }
        for (int pos = items.size() - 1; pos >= 0; pos--) {
            ProgressValue v = items.get(pos);
            if (v == null) {
                AppLogger.warn(tag, "excp br,null item");
                continue;
            }
            Object obj = v.getValue();
            if (obj instanceof ChatMessage) {
                if (((ChatMessage) obj).getmSeqNO() == seqNo) {
                    result = pos;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 是否是关注模式（某人发了哪些消息）
     *
     * @return true：是，false：否
     */
    protected boolean isWatchedMode() {
        // watchedFrom must be longer than four characters; a shorter non-null value behaves like
        // no filter.
        return this.watchedFrom != null && watchedFrom.length() > 4;
    }

    /**
     * Returns true for null and whenever watched mode is off; in watched mode, only messages whose
     * from equals watchedFrom pass.
     */
    protected boolean isWatchedMessage(ChatMessage message) {
        if (message == null) {
            return true;
        }
        if (isWatchedMode()) {
            if (!message.getFrom().equals(watchedFrom)) {
                AppLogger.warn(tag, "not cur only watched object");
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void justReplaceThisMsg(ChatMessage message) {
        //消息来源校验，正常情况下，不会存在错误
        if (!message.getWith().equals(this.withJid)) {
            AppLogger.warn(tag, "not cur user ignore");
            return;
        }
        //对于不展示的消息，不进行额外的处理
        if (isDoNotDisplayMessage(message)) {
            AppLogger.warn(tag, "donot display this msg-rplc," + message);
            return;
        }
        if (!isWatchedMessage(message)) {
            return;
        }
        // The position is read before the pool write; the pool gets the message even when no row
        // exists, in which case only a log line records the miss.
        int specificMessageIndex = getMessagePosition(message);
        messagePool.addOneMessage(message);
        if (specificMessageIndex != -1) {//直接替换
            items.set(specificMessageIndex, createMessageItem(message));
            view.notifyItemChanged(specificMessageIndex);
        } else {
            AppLogger.info(tag, "replace failed:" + message.getUniqueId());
        }
    }

    @Override
    public void refreshMessageReadStatus(ChatMessage message) {
        // Only messages that have a row are refreshed; a miss gives -1 and nothing happens.
        int index = getMessagePosition(message);
        if (index >= 0) {
            view.notifyMessageReadStatusChanged(index, message);
        }
    }

    @Override
    public void addMessageIntoMessagePool(ChatMessage message) {
        messagePool.addOneMessage(message);
    }

    @Override
    public List<ChatMessage> getAllImageMessage() {
        // Returns, in list order, the "image" rows that have an attachment and destroy mode
        // "never_burn"; burn-after-read images are left out.
        List<ChatMessage> imgMessages = new ArrayList<>();
        for (ProgressValue v : items) {
            if ("image".equals(v.getType())) {
                ChatMessage tem = (ChatMessage) v.getValue();
                if (tem != null && tem.getAttachment() != null
                        && "never_burn".equals(tem.getDestroy())) {
                    imgMessages.add((ChatMessage) v.getValue());
                }
            }
        }
        return imgMessages;
    }

    @Override
    public void handleUpDragEvent(int fp, int ep) {
        // Despite its name, this loads a newer page. The steps run in order: security or assistant
        // gate, position sanity check, items present, session present or allowed, fast-down button
        // toggle, non-empty pool, nearness to the end, no load already running. The pool's newest
        // message is the anchor passed to loadOneNewerPage.
        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(withJid)) {
            AppLogger.warn(tag, "not sec mode forbidden load msg-up-drag");
            return;
        }
        if (fp < 0 || ep < 0) {
            AppLogger.warn(tag, "illegal position ignore,fp:" + fp + ",ep:" + ep);
            return;
        }
        if (items == null) {
            AppLogger.warn(tag, "items is null");
            return;
        }
        if (sessionInfo == null && !sessionInfoIsNullAllowPullMsg()) {
            AppLogger.warn(tag, "not session ,do not load newer page message");
            return;
        }
        int knowChildCount = view.getAllChildViewsCount();
        //如果滑动到倒数第二条以下则隐藏向下的按钮
        if (ep >= knowChildCount - 2) {
            view.hideFastDown();
        } else {
            view.displayFastDown();
        }
        //查询最新的消息
        ChatMessage na = messagePool.getNewestMessage();
        if (na == null) {
            AppLogger.warn(tag, "do not load in this situation");
            return;
        }
        // Loads only when the last visible row is within 26 of the child count. For example, with
        // 100 children, ep 80 passes because 80 is at least 74, while ep 70 stops here.
        if (ep < knowChildCount - 26) {
            AppLogger.warn(tag, "do not need load newer page end p is:" + ep + ", child view count:" + knowChildCount);
            return;
        }
        if (loading) {
            AppLogger.warn(tag, "there is another loading message task is running,stop load newer message");
            return;
        }
        loadOneNewerPage(na, null);
    }

    @Override
    public void handleDownDragEvent(int fp, int ep) {
        // Loads an older page, but only when the first visible row is at most 26. The oldest local
        // sequence number is compared with the session's first server sequence number, and the
        // server value defaults to 1 when a null session is allowed.
        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(withJid)) {
            AppLogger.warn(tag, "not sec mode forbidden load msg-down-drag");
            return;
        }
        if (fp < 0 || ep < 0) {
            AppLogger.warn(tag, "illegal position ignore,fp:" + fp + ",ep:" + ep);
            return;
        }
        if (items == null) {
            AppLogger.warn(tag, "items is null");
            return;
        }

        int knowChildCount = view.getAllChildViewsCount();
        //如果滑动到倒数第二条以下则隐藏向下的按钮
        if (ep >= knowChildCount - 2) {
            view.hideFastDown();
        } else {
            view.displayFastDown();
        }
        if (fp > 26) {
            AppLogger.warn(tag, "first p is more than double messages'count in  f-p:" + fp);
            return;
        }
        if (sessionInfo == null && !sessionInfoIsNullAllowPullMsg()) {
            AppLogger.warn(tag, "null session ,do not load older page message");
            return;
        }
        //查询当前的最小seq号
        long firstMsgSeqNOInServer = 1;
        if (sessionInfo != null) {
            firstMsgSeqNOInServer = sessionInfo.getFirstMessageSeqNo();
        }
        // Prefers the message with the smallest sequence number. If there is none, the oldest
        // message is used, and hasNoneZeroSeq tells the loader which kind of anchor it got.
        ChatMessage olm = messagePool.getSmallestSeqNOMessage();
        boolean hasNoneZeroSeq = true;
        if (olm == null) {
            hasNoneZeroSeq = false;
            olm = messagePool.getOldestMessage();
        }
        long firstMsgSeqNO = -1;
        if (olm != null) {
            firstMsgSeqNO = olm.getmSeqNO();
            AppLogger.info(tag, "find oldest msg,seqNO:" + firstMsgSeqNO + ",uid:" + olm.getUniqueId());
        }
        // If the local first seq lies between 1 and the server's first seq, the oldest history is
        // already held and nothing loads. For example, local 1 with server 1 stops here, while
        // local 40 with server 1 goes on to load.
        if (firstMsgSeqNO > 0 && firstMsgSeqNO <= firstMsgSeqNOInServer) {
            AppLogger.warn(tag, "do not need older message,first local seqNO:" + firstMsgSeqNO + ",first server seqNO:" + firstMsgSeqNOInServer);
            return;
        }
        if (firstMsgSeqNO > firstMsgSeqNOInServer) {
            if (fp > 26) {
                AppLogger.warn(tag, "you should not load older message in here:" + fp);
                return;
            }
            if (loading) {
                AppLogger.warn(tag, "had loading message,pls wait");
                return;
            }
            loadOneOlderPage(olm, null, hasNoneZeroSeq);
        } else {
            if (loading) {
                AppLogger.warn(tag, "there is older message ,bug has load task exist,so load later");
                return;
            }
            // A non-positive local seq, or no anchor at all, still triggers a load.
            if (firstMsgSeqNO <= 0) {
                loadOneOlderPage(olm, null, hasNoneZeroSeq);
            } else {
                AppLogger.warn(tag, "what's the ghost,f-l:" + firstMsgSeqNO + ",f-s:" + firstMsgSeqNOInServer);
            }
        }
    }


    //向items中添加之前得到的一页的消息，并且自处理时间线的问题,需要保证items
    //不能为空，否则会出现时间线错乱的问题
    protected int addOlderPage(List<ChatMessage> olderPage) {
        // Walks the page from its last element to its first, prepending each, so a page given
        // oldest-first ends up in that order at the top. The return value adds up the rows each
        // addOldMessage call inserted (0, 1 or 2), so a caller can notify that many rows starting
        // at index 0.
        int needPosition = 0;
        if (olderPage == null || olderPage.size() == 0) {
            AppLogger.warn(tag, "older page is empty");
            return 0;
        }
        //逐条处理，且每次加到顶部
        for (int i = olderPage.size() - 1; i >= 0; i--) {
            ChatMessage curMsg = olderPage.get(i);
            needPosition = needPosition + addOldMessage(curMsg);
            addMessageIntoMessagePool(curMsg);
        }
        view.notifyDataChanged();
        return needPosition;
    }

    /**
     * Appends in the given order and returns the number of rows added, headers included. Unlike
     * addOlderPage, it sends no view notification itself; displayAllMessageInPool and
     * addOneMessageIntoChatView do that.
     */
    protected int addNewerPage(List<ChatMessage> newerPage) {
        int needPosition = 0;
        if (newerPage == null || newerPage.size() == 0) {
            AppLogger.warn(tag, "newer page is empty");
            return 0;
        }
        //逐条处理，且每次加到底部
        for (int i = 0, j = newerPage.size(); i < j; i++) {
            ChatMessage curMsg = newerPage.get(i);
            needPosition = needPosition + addNewMessage(curMsg);
            addMessageIntoMessagePool(curMsg);
        }
        return needPosition;
    }

    /**
     * A message row is refused when a row with the same unique id is already in items. Rows
     * without a ChatMessage value are always allowed.
     */
    protected boolean canAddItem(ProgressValue pv) {
        boolean ok = true;
        Object o = pv.getValue();
        if (o instanceof ChatMessage) {
            if (getMessagePosition((ChatMessage) o) != -1) {
                ok = false;//不能被添加
            }
        }
        return ok;
    }

    //-------------------------------具体的处理单条消息，注意处理时间戳问题-------------------------------//
    protected int addOldMessage(ChatMessage curMsg) {
        //消息是否需要添加，如果不要添加的话直接返回
        if (isSkipThisMessage(curMsg) || isDoNotDisplayMessage(curMsg)) {
            AppLogger.warn(tag, "for some reason skip this message-add-old:" + curMsg);
            return 0;
        }
        // The message is pooled before the duplicate check, so a duplicate still lands in the pool
        // although no row is added.
        addMessageIntoMessagePool(curMsg);
        ProgressValue pv = createMessageItem(curMsg);
        long msgTime = Long.parseLong(curMsg.getTimestamp());
        // In an empty list, a header for the message's own time goes first, then the message, and
        // 2 is returned.
        if (items.size() == 0) {
            ProgressValue timePV = createTimestampItem(TimeUtils.getMDHM(msgTime), msgTime);
            if (canAddItem(pv)) {
                items.add(timePV);
                items.add(pv);
                return 2;
            }
        } else {
            ProgressValue first = items.get(0);
            String firstType = first.getType();
            boolean doNotCheckTime = "timestamp".equals(firstType)
                    || "time".equals(firstType);

            // When the top row is already a header, the new message goes above it with no extra
            // header, and 1 is returned.
            if (doNotCheckTime) {
                if (canAddItem(pv)) {
                    items.add(0, pv);
                    return 1;
                }
            } else {
                try {
                    if (first.getValue() instanceof ChatMessage) {
                        long oldFirstMsgTime = Long.parseLong(((ChatMessage) first.getValue()).getTimestamp());
                        // If the old first message is more than timeWindow newer, the new message
                        // goes to index 0 and a header for the old first message's time goes to
                        // index 1, between them. For example, an old first at 10:10 and a new one
                        // at 10:00 differ by 600000 ms, giving [new, time 10:10, old].
                        if (oldFirstMsgTime - Long.parseLong(curMsg.getTimestamp()) > timeWindow) {
                            if (canAddItem(pv)) {
                                items.add(0, pv);
                                ProgressValue addedTime = createTimestampItem(TimeUtils.getMDHM(oldFirstMsgTime), oldFirstMsgTime);
                                items.add(1, addedTime);
                                return 2;
                            }
                            return 0;
                        }
                        // Within the window, the message is simply prepended. If the top row is
                        // neither a header nor a message (for example "history_msg_hint"), nothing
                        // is added and 0 is returned.
                        if (canAddItem(pv)) {
                            items.add(0, pv);
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    // A timestamp that fails to parse lands here, and the method returns 0 with no
                    // row added.
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    private int addNewMessage(ChatMessage curMsg) {
        // The size is read before the filters; all later branches append, so this is also the
        // index the first new row gets.
        int curDisplayPageSize = items.size();
        //消息是否需要添加
        if (isSkipThisMessage(curMsg) || isDoNotDisplayMessage(curMsg)) {
            AppLogger.warn(tag, "for some reason skip this message-add-new:" + curMsg);
            return 0;
        }

        ProgressValue pv = createMessageItem(curMsg);
        long msgTime = Long.parseLong(curMsg.getTimestamp());
        if (curDisplayPageSize == 0) {
            ProgressValue timePV = createTimestampItem(TimeUtils.getMDHM(msgTime), msgTime);
            if (canAddItem(pv)) {
                items.add(timePV);
                items.add(pv);
                return 2;
            }
        } else {
            ProgressValue lastMsgInPage = items.get(curDisplayPageSize - 1);
            try {
                Object obj = lastMsgInPage.getValue();
                if (obj instanceof ChatMessage) {
                    long lastMessageTime = Long.parseLong(((ChatMessage) obj).getTimestamp());
                    long cur = Long.parseLong(curMsg.getTimestamp());
                    // For example, a last row at 10:00:00 and a new message at 10:06:00 differ by
                    // 360000 ms, which exceeds the window, so a header for 10:06 is appended
                    // before the message.
                    if (cur - lastMessageTime > timeWindow) {
                        if (canAddItem(pv)) {
                            ProgressValue timePV = createTimestampItem(TimeUtils.getMDHM(cur), cur);
                            items.add(timePV);
                            items.add(pv);
                            return 2;
                        }
                    } else {
                        if (canAddItem(pv)) {
                            items.add(pv);
                            return 1;
                        }
                    }
                } else if (obj instanceof LabeledValue) {
                    if (canAddItem(pv)) {
                        items.add(pv);
                        return 1;
                    }
                } else {
                    if (canAddItem(pv)) {
                        items.add(pv);
                        return 1;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    //-------------------------------具体的处理单条消息，注意处理时间戳问题-------------------------------//

    /**
     * 截除最”新“的一页
     */
    protected int trimNewest() {
        // Lists with fewer than 65 rows are left alone. Otherwise the loop walks up from the
        // bottom, removing header rows without counting them and message rows, with their pool
        // entries, until 13 message rows are gone. The return value counts every removed row,
        // headers included.
        if (items == null || items.size() < 65) {
            AppLogger.warn(tag, "message is not so much enough,do not remove current count:" + (items != null ? items.size() : 0));
            return 0;
        }//不够一页，则不进行截断处理
        final int MAX_INDEX = items.size() - 1;
        int needRemoved, deleted;
        deleted = needRemoved = 0;
        //截除新的消息
        for (int i = MAX_INDEX; i >= 0; i--) {
            boolean removed = false;
            ProgressValue item = items.get(i);
            Object obj = item.getValue();
            String type = item.getType();

            // The limit is checked before each row is removed. Once the 13th message row is gone,
            // the next row ends the loop even if it is a header, so a header that sat above the
            // removed block stays as the new last row.
            if (deleted < 13) {
                if ("timestamp".equals(type) || "time".equals(type)) {
                    items.remove(item);
                    needRemoved++;
                    continue;
                } else {
                    if (obj instanceof ChatMessage) {
                        ChatMessage msg = (ChatMessage) obj;
                        messagePool.removeOneMessage(msg.getUniqueId());
                    }
                    if (items.remove(item)) {
                        removed = true;
                        needRemoved++;
                    }
                }
            } else {
                break;
            }
            if (removed) {
                deleted++;
            }
        }
        needRefresh = true;
        view.notifyDataChanged();
        return needRemoved;
    }

    /**
     * 截除最”老“的一页
     */
    protected int trimOldest() {
        // Also skips lists under 65 rows. It removes from the top, always at index 0. The number
        // of message rows removed is the pool size modulo 13, or 13 when that is zero. For
        // example, a pool of 40 removes 1 message and a pool of 39 removes 13.
        if (items == null || items.size() < 65) {
            AppLogger.warn(tag, "message is not so much enough,do not remove oldest page:" + (items != null ? items.size() : 0));
            return 0;
        }//不够一页，则不进行截断处理
        int itemsInPool = items.size();
        int needDeleted = messagePool.size() % 13;
        if (needDeleted == 0) {
            needDeleted = 13;
        }
        int deleted, i;
        deleted = i = 0;
        //截除老的消息
        while (i < itemsInPool) {
            // Headers on the way are removed without counting. The view is not notified here, and
            // the return value counts only message rows, unlike trimNewest.
            ProgressValue item = items.get(0);
            Object obj = item.getValue();
            String type = item.getType();
            if (!("timestamp".equals(type) || "time".equals(type))) {
                if (obj instanceof ChatMessage) {
                    ChatMessage msg = (ChatMessage) obj;
                    messagePool.removeOneMessage(msg.getUniqueId());
                }
                if (items.remove(item)) {
                    deleted++;
                }
                //判断是否已经截取完了该去除的页面
                if (deleted >= needDeleted) {
                    break;
                }
            } else {
                items.remove(item);
            }
            i++;
        }
        initialLoad = true;
        return deleted;
    }

    @Override
    public void jumpToMessage(ChatMessage message, boolean fromTyping) {
        // Same gate as the drag handlers: only in security mode, or in the conversation with the
        // assistant.
        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(withJid)) {
            AppLogger.warn(tag, "not sec mode forbidden load msg-jump-msg");
            return;
        }
        // Runs on the main thread because of observeOn, so it may read and scroll items directly.
        SafeObserver<ChatMessage> ob = new SafeObserver<ChatMessage>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.warn(tag, "load target message error");
            }

            @Override
            public void onComplete() {
                AppLogger.info(tag, "load  target message is over");
            }

            @Override
            public void onNext(ChatMessage tm) {
                //尝试获取这条消息。消息可能在列表中不同的位置,目前实现比较简单，滚到指定地方
                if (tm == null || tm.getUniqueId() == null) {
                    AppLogger.warn(tag, "message is null do not continue next" + tm);
                    return;
                }
                // Two cases: the target is already pooled and has a row, so the list just scrolls
                // to it; or it is outside the pool, so a page is loaded toward it.
                boolean targetMessageInPool = messagePool.containsKey(tm.getUniqueId());
                int p = getMessagePosition(tm);
                AppLogger.info(tag, "start execute on next");
                if (targetMessageInPool) {
                    AppLogger.info(tag, "start execute on next-in-pool");
                    if (-1 != p) {
                        int totalCount = items.size();
                        // The last attached child view; offsetY is the space between its bottom
                        // and the list's bottom, and it is passed through to the scroll call.
                        View vv = view.getChildView(view.getChildCount() - 1);
                        View recyclerView = view.getRecyclerView();
                        int offsetY = 0;
                        if (vv != null && recyclerView != null) {
                            offsetY = recyclerView.getBottom() - vv.getBottom();
                        }
                        AppLogger.info(tag, "find target message ,position to it,total count:" + totalCount + ",p:" + p + ",offsetY:" + offsetY);
                        // A target among the last two rows scrolls to the very last row instead.
                        // For example, with 50 rows, p = 48 satisfies 48 ≥ 48, so the scroll goes
                        // to 49.
                        boolean isLastButTwoMsg = p >= totalCount - 2;
                        p = isLastButTwoMsg ? totalCount - 1 : p;
                        view.positioningMessageListView(p, true, offsetY);
                    } else {
                        AppLogger.warn(tag, "some data synchronize error pls fix it.");
                    }
                } else {
                    AppLogger.info(tag, "start execute on next-not -in-pool");
                    //消息不在池中，比较池中最早和最晚消息的时间
                    ChatMessage firstMessage = messagePool.getOldestMessage();
                    ChatMessage lastMessage = messagePool.getNewestMessage();
                    // With an empty pool, both bounds fall back to the target's own time, so the
                    // in-range branch is taken and nothing loads.
                    long firstTime = firstMessage != null ? Long.parseLong(firstMessage.getTimestamp()) : Long.parseLong(tm.getTimestamp());
                    long lastTime = lastMessage != null ? Long.parseLong(lastMessage.getTimestamp()) : Long.parseLong(tm.getTimestamp());
                    long curTime = Long.parseLong(tm.getTimestamp());
                    if (!(firstTime <= curTime && curTime <= lastTime)) {
                        if (curTime < firstTime) {
                            //加载之前的页面
                            AppLogger.info(tag, "not in current message pool load older page,older seqno:" + firstMessage.getmSeqNO());
                            // For a target older than the pool, the list first scrolls to the top,
                            // then loadOneOlderPage gets the pool's oldest message as anchor and
                            // the target.
                            view.positioningMessageListView(0, false, 0);
                            loadOneOlderPage(firstMessage, tm, false);
                        } else if (lastTime < curTime) {
                            //加载之后的页面
                            AppLogger.info(tag, "not in current message pool load newer page,newest seqno:" + lastMessage.getmSeqNO());
                            // For a target newer than the pool, the list first scrolls past the
                            // end, then loadOneNewerPage gets the pool's newest message as anchor
                            // and the target.
                            view.positioningMessageListView(items.size(), false, 0);
                            loadOneNewerPage(lastMessage, tm);
                        } else {
                            AppLogger.warn(tag, "other br can not position message,t1:" + curTime + ",t2:" + firstTime + ",t3:" + lastTime);
                        }
                    } else {
                        AppLogger.warn(tag, "some error happened,pls fix it");//直接忽略掉了
                    }
                }
            }
        };

        // The source emits the given message, or only completes when it is null; the io-thread
        // part does nothing but logging, and the observer above does the work on the main thread.
        Observable.create((ObservableOnSubscribe<ChatMessage>) emitter -> {
            if(message == null)
            {
                AppLogger.info(tag, "target  message is null load from db");
            }
            if (message == null) {
                AppLogger.warn(tag, "there is nothing  message");
            } else {
                AppLogger.info(tag, "target  message ,uid:" + message.getUniqueId() +":"+message.getTime());
                emitter.onNext(message);
            }
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ob);
    }

    /**
     * Looks the message up by unique id through MessageManager on the io scheduler, then, on the
     * main thread, hands it to jumpToMessage(message, false).
     */
    public void jumpToMessage(String uid) {
        AppLogger.info(tag, "start jump to message:" + uid);
        Observable.create((ObservableOnSubscribe<ChatMessage>) emitter -> {
            emitter.onNext(MessageManager.getInstance().getOneMessageByUniqueId(uid));
            emitter.onComplete();
        }).subscribeOn(Schedulers
                .io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<ChatMessage>() {
                    @Override
                    public void onNext(ChatMessage message) {
                        if (message != null) {
                            AppLogger.info(tag, "really jump to msg" + message);
                            jumpToMessage(message, false);
                        } else {
                            AppLogger.warn(tag, "msg is null:" + uid);
                        }
                    }
                });
    }

    @Override
    public void jumpToMessageListBottom() {
        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(withJid)) {
            AppLogger.warn(tag, "not sec mode forbidden load msg-jump-bottom");
            return;
        }
        SafeObserver<ChatMessage> ob = new SafeObserver<ChatMessage>() {
            @Override
            public void onNext(ChatMessage lastSessionMessage) {
                view.hideFastDown();
                jumpToMessage(lastSessionMessage, false);
            }
        };
        Observable.create((ObservableOnSubscribe<ChatMessage>) e -> {
            // With no session, the source returns without emitting or completing, so the observer
            // receives nothing.
            if (sessionInfo == null) {
                return;
            }
            ChatMessage sessionMessage = MessageManager.getLastSessionMessage(withJid);
            if (sessionMessage == null) {    // 没有最后一条消息
                sessionMessage = messagePool.getNewestMessage();
            }
            e.onNext(sessionMessage);
            e.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ob);
    }

    @Override
    public void handleSessionSyncFinishEvent() {
        AppLogger.info(tag, "receive session sync finish event start try to pull message if necessary");
        int fp = view.getFirstVisibleItemPosition();
        int ep = view.getLastVisibleItemPosition();
        handleUpDragEvent(fp, ep);
        syncReadStatus();
    }


    /**
     * Builds a sequence range and passes it to pullReadStatus. The lower bound is the oldest
     * non-tip pooled message's seq. The upper bound is the biggest local seq, or the server's
     * first seq when the biggest local seq is below it. For example, local 10 to 20 with server
     * first 5 pulls 10 to 20, and local 2 to 3 with server first 5 pulls 2 to 5.
     */
    private void syncReadStatus() {
        if (sessionInfo == null) {
            AppLogger.warn(tag, "session is null");
            return;
        }
        long svrOldMsgSenqNo = sessionInfo.getFirstMessageSeqNo();
        if (svrOldMsgSenqNo <= 0) {
            return;
        }
        ChatMessage oldMsg = messagePool.getOldestMessageExceptTips();
        ChatMessage biggestMsg = messagePool.getBiggestSeqNOMessage();
        if (oldMsg == null || biggestMsg == null) {
            AppLogger.warn(tag, "msg is null");
            return;
        }
        long oldMsgSeqNo = oldMsg.getmSeqNO();
        long bigMsgSeqNo = biggestMsg.getmSeqNO();
        AppLogger.info(tag, "oldMsgSeqNo:" + oldMsgSeqNo + ",bigMsgSeqNo:" + bigMsgSeqNo + ",firstSeqNoServer:" + svrOldMsgSenqNo);
        // Both local sequence numbers must be positive, otherwise nothing is requested.
        if (oldMsgSeqNo > 0 && bigMsgSeqNo > 0) {
            if (bigMsgSeqNo < svrOldMsgSenqNo) {
                pullReadStatus(oldMsgSeqNo, svrOldMsgSenqNo);
            } else {
                pullReadStatus(oldMsgSeqNo, bigMsgSeqNo);
            }
        }
    }

    /**
     * Statuses are fetched on the io scheduler and applied on the main thread. Entries that are
     * null, or whose uid is not pooled, are skipped. The view gets one notifyDataChanged after the
     * whole list is processed.
     */
    protected void pullReadStatus(long oldMsgSeqNo, long bigMsgSeqNo) {
        SafeObserver<List<ChatMessage>> ob = new SafeObserver<List<ChatMessage>>() {
            @Override
            public void onNext(List<ChatMessage> statusMessages) {
                if (statusMessages == null) {
                    AppLogger.warn(tag, "after pulling message status,result is empty");
                    return;
                }
                for (ChatMessage statusMsg : statusMessages) {
                    if (statusMsg == null) {
                        AppLogger.warn(tag, "unfortunately statusMsg is null");
                        continue;
                    }
                    String uid = statusMsg.getUniqueId();
                    ChatMessage msgInPool = messagePool.getOneMessage(uid);
                    String readStatus = statusMsg.getReadStatus();
                    if (msgInPool == null) {
                        AppLogger.warn(tag, "msgInPool is empty,some error happen,this msg should be exist in message pool：" + uid + ",status:" + readStatus);
                        continue;
                    }
                    String destroy = statusMsg.getStatus();
                    // For "delete" or "hide", the pool entry is dropped first. removeMessage still
                    // finds the row, because it looks rows up in items, not in the pool.
                    if ("delete".equals(destroy) || "hide".equals(destroy)) {
                        messagePool.removeOneMessage(uid);
                        removeMessage(msgInPool);
                    } else {
                        // The read status is copied only when it differs and is not "unread", so a
                        // message never goes back to unread here. The pooled message's own read
                        // status must be non-null.
                        if (readStatus != null && (!msgInPool.getReadStatus().equals(readStatus)) && (!"unread".equals(readStatus))) {
                            msgInPool.setReadStatus(readStatus);
                        }
                        if (destroy != null) {
                            msgInPool.setStatus(destroy);
                        }
                    }
                }
                view.notifyDataChanged();
            }
        };
        Observable.create((ObservableOnSubscribe<List<ChatMessage>>) e -> {
            // sessionInfo is checked again on the io thread; if it is null, the source neither
            // emits nor completes.
            if (sessionInfo == null) {
                AppLogger.warn(tag, "session info is null");
                return;
            }
            String sesid = sessionInfo.getSessionId();
            List<ChatMessage> statusMsgs = MessageManager.pullSingleChatMessageStatus(sesid, oldMsgSeqNo, bigMsgSeqNo);
            if (statusMsgs != null) {
                e.onNext(statusMsgs);
            }
            e.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ob);
    }


    /**
     * The row has a type and no value, so position lookups skip it, and removeMessage drops it
     * when it sits directly above a removed message.
     */
    public ProgressValue createHistoryMessageHint() {
        ProgressValue mhv = new ProgressValue();
        mhv.setType("history_msg_hint");
        return mhv;
    }

    /**
     * 释放所有的内存，防止内存泄漏
     */
    @Override
    public void destroy() {
        // Each subscription is disposed and its field cleared, so calling destroy twice does
        // nothing more; items and the pool are not cleared.
        if (pageDisposable != null) {
            pageDisposable.dispose();
            pageDisposable = null;
        }
        if (loadingDisposable != null) {
            loadingDisposable.dispose();
            loadingDisposable = null;
        }
        if (targetDisposable != null) {
            targetDisposable.dispose();
            targetDisposable = null;
        }
    }

    @Override
    public ChatMessage getOneMessageByUid(String uid) {
        // Returns null when either the pool or the uid is null.
        if (messagePool == null || uid == null) {
            AppLogger.warn(tag, "get one message failed for null message pool or uid:"+uid);
            return null;
        }
        return messagePool.getOneMessage(uid);
    }

    @Override
    public void handleJidRemoteDestroy(String jid, long timestamp) {
        // Removes every message whose from equals jid, or contains it as a substring (such as a
        // full address with a resource part), and whose timestamp is at or before the given time.
        // A null jid or a negative timestamp is rejected; 0 is allowed.
        if (jid == null || timestamp < 0) {
            AppLogger.warn(tag, "illegal params do not handle remote destroy");
            return;
        }
        Set<Map.Entry<String, ChatMessage>> entries = messagePool.entrySet();
        for (Map.Entry<String, ChatMessage> entry : entries) {
            ChatMessage msg = entry.getValue();
            long messageTime = Long.parseLong(msg.getTimestamp());
            String curFrom = msg.getFrom();
            if ((jid.equals(curFrom) || curFrom.contains(jid)) && messageTime <= timestamp) {
                removeMessage(msg);
            }
        }
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * The pool entry is replaced only when one already exists. The row is still replaced in place
     * when found, or appended at the end with no header when not.
     */
    public void updateMessage(ChatMessage msg) {
        ChatMessage oldMsg;
        if (msg != null && messagePool != null) {
            oldMsg = messagePool.getOneMessage(msg.getUniqueId());
            if (oldMsg != null) {
                messagePool.put(msg.getUniqueId(), msg);
            } else {
                AppLogger.warn(tag, " update message status failed :" + msg);
            }
        }
        int pos = getMessagePosition(msg);
        if (pos != -1) {
            items.set(pos, createMessageItem(msg));
            view.notifyItemChanged(pos);
        } else {
            items.add(createMessageItem(msg));
            view.notifyItemAdded(items.size() - 1);
        }
    }

    @Override
    public String getChatType() {
        return chatType;
    }

    @Override
    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    /***
     * 导出群聊天话题
     */
    @Override
    public void exportTopic() {
        // Needs both a row list and a topic, otherwise it shows a toast. The progress dialog opens
        // before the background work and is dismissed on completion or error.
        if (items == null) {
            AppLogger.warn(tag, "messages is null pls check it");
            activity.showToast(R.string.nothing_topic_can_exported);
            return;
        }
        if (topic == null) {
            AppLogger.warn(tag, "topic is null pls check it");
            activity.showToast(R.string.nothing_topic_can_exported);
            return;
        }
        activity.showPGDialog(R.string.exporting);
        // A copy of the rows is taken on the calling thread, so the io-thread loop does not read
        // items while the UI edits it.
        final List<ProgressValue> exportItems = new ArrayList<>(items);
        Observable.create((ObservableOnSubscribe<File>) emitter -> {
            StringBuilder sb = null;
            for (ProgressValue pv : exportItems) {
                // Only "text" rows marked "never_burn" are exported, read from a copy of items on
                // the io thread.
                if (!"text".equals(pv.getType())) {
                    continue;
                }
                ChatMessage cm = (ChatMessage) pv.getValue();
                String content = cm.getContent();
                if (!"never_burn".equals(cm.getDestroy())) {
                    continue;
                }
                if (sb == null) {
                    sb = new StringBuilder();
                }
                // Only the part of from before the first "@" is passed to
                // getDisplayNameIgnoreRemark. Each entry is a formatted sender-and-content line,
                // then a sender-time line, then a blank line.
                String from = getDisplayNameIgnoreRemark(cm.getFrom().split("@")[0]);
                sb.append(activity.getContext().getString(R.string.topic_export_format, from, content));
                sb.append("\r\n");
                String curDateStr = TimeUtils.getFormatedTopicTime(context, Long.parseLong(cm.getTimestamp()));
                sb.append(activity.getContext().getString(R.string.topic_export_sender_time, curDateStr));
                sb.append("\r\n");
                sb.append("\r\n");
            }
            // With nothing to export, a toast goes out through EventBus and the chain completes
            // without a file, which also closes the dialog.
            if (sb == null) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.nothing_topic_can_exported));
                emitter.onComplete();
                return;
            }
            String fileNameOri = topic.name;
            // The topic name is cut to 64 characters, then trimmed and passed through
            // AkeyChatUtils.handleFileName before being formatted into the file name.
            if (fileNameOri.length() > 64) {
                //文件名字过长，截断
                fileNameOri = fileNameOri.substring(0, 64);
            }
            String fileName = AkeyChatUtils.handleFileName(fileNameOri.trim());
            String entireFileName = activity.getContext().getString(R.string.exported_topic_file_name, fileName);
            String exportAbsFilePath = FileUtils.getFilePathByWith(withJid);
            File exportFile = new File(exportAbsFilePath + entireFileName);
            int duplicateDes = 1;
            // On a name clash, "-1", "-2" and so on are appended to the base name until no file
            // with that name exists in the conversation's directory.
            while (exportFile.exists()) {
                //文件名字重复
                entireFileName = activity.getContext().getString(R.string.exported_topic_file_name, fileName + "-" + duplicateDes);
                exportFile = new File(exportAbsFilePath + entireFileName);
                duplicateDes++;
            }
            try {
                FileUtils.write(exportFile, new String((sb.toString()).getBytes(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            emitter.onNext(exportFile);
            emitter.onComplete();
        }).map(exportFile -> MessageManager.getInstance().generateOneFileMessage(exportFile.getAbsolutePath(), null, null, "never_burn", "", null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<ChatMessage>() {
                    @Override
                    public void onNext(ChatMessage cm) {
                        AkeyChatUtils.prepareTransmitMsg(cm, activity.getActivity());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        activity.dismissPGDialog();
                    }

                    @Override
                    public void onComplete() {
                        activity.dismissPGDialog();
                    }
                });

    }

    /**
     * Inserts a single message at its ordered place. Messages with a positive sequence number are
     * placed by sequence relative to the pool's smallest and biggest; others are placed by
     * timestamp. The return value is 1 only on the branch that inserts near the newest end, and 0
     * on every other path.
     */
    @Override
    public int addOneMessageIntoChatView(ChatMessage message) {
        int i = 0;
        if (items == null || message == null) {
            return i;
        }
        long curSeqNo = message.getmSeqNO();
        ChatMessage oldMsg = messagePool.getSmallestSeqNOMessage();
        ChatMessage newMsg = messagePool.getBiggestSeqNOMessage();
        long oldMsgSeqNo, newMsgSeqNo;
        // With an empty pool, both bounds are 0, so any positive seq is treated as newer than
        // everything.
        oldMsgSeqNo = oldMsg != null ? oldMsg.getmSeqNO() : 0;
        newMsgSeqNo = newMsg != null ? newMsg.getmSeqNO() : 0;
        if (curSeqNo > 0) {//0或者负数不进行添加的顺序
            // For example, with pool sequences 10 to 50, seq 5 goes through addOlderPage and seq
            // 60 through addNewerPage, and both notify the inserted row count.
            if (curSeqNo < oldMsgSeqNo) {
                List<ChatMessage> oldPage = new ArrayList<>(1);
                oldPage.add(message);
                int offsetPostion = addOlderPage(oldPage);
                view.notifyItemAdded(0, offsetPostion);
            } else if (curSeqNo > newMsgSeqNo) {
                List<ChatMessage> oldPage = new ArrayList<>(1);
                oldPage.add(message);
                int offsetPostion = addNewerPage(oldPage);
                view.notifyItemAdded(items.size() - offsetPostion, offsetPostion);
            } else {
                long dis2OldMsg = Math.abs(oldMsgSeqNo - curSeqNo);
                long dis2NewMsg = Math.abs(newMsgSeqNo - curSeqNo);
                int size = items.size();
                // Between the bounds, the scan starts from the nearer end; ties go to the newer
                // end. For example, seq 45 in 10 to 50 is 35 from the old end and 5 from the new
                // end, so the scan starts at the bottom.
                boolean newMessage = dis2OldMsg >= dis2NewMsg;
                if (newMessage) {//离新的更近
                    int pos = size - 1;
                    ChatMessage nearest = null;
                    // Scans up for the first message row with a positive seq below the new one;
                    // index 0 is never examined, and the new row goes just after where the scan
                    // stops.
                    for (; pos > 0; pos--) {
                        ProgressValue v = items.get(pos);
                        Object obj = v.getValue();
                        if (obj instanceof ChatMessage) {
                            nearest = (ChatMessage) obj;
                            long localSeqNO = nearest.getmSeqNO();
                            if (localSeqNO > 0 && localSeqNO < curSeqNo) {
                                break;
                            }
                        }
                    }
                    long nearestTime = 0, curTime = 0;
                    try {
                        nearestTime = nearest != null ? Long.parseLong(nearest.getTimestamp()) : 0;
                        curTime = Long.parseLong(message.getTimestamp());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    pos = pos + 1;
                    int timePos = pos;
                    // When the gap to that neighbour exceeds timeWindow, a header is inserted
                    // first. For example, stopping at 7 puts the header at 8 and the message at 9,
                    // then notifies 2 rows from 8; without a header, 1 row is notified from 8.
                    if (nearestTime > 0 && curTime - nearestTime > timeWindow) {
                        //时间跨越了5分钟
                        ProgressValue timePV = createTimestampItem(TimeUtils.getMDHM(curTime), curTime);
                        items.add(pos, timePV);
                        pos = pos + 1;
                        timePos = pos;
                        i = 1;
                    }
                    ProgressValue pv = createMessageItem(message);
                    addMessageIntoMessagePool(message);
                    items.add(pos, pv);
                    view.notifyItemAdded(timePos - i, i + 1);
                    i = 1;
                } else {//离旧的更近
                    int pos = 0;
                    // Scans down for the first message row with a positive seq above the new one;
                    // the new row is inserted before it.
                    for (; pos < size; pos++) {
                        ProgressValue v = items.get(pos);
                        Object obj = v.getValue();
                        if (obj instanceof ChatMessage) {
                            ChatMessage msg = (ChatMessage) obj;
                            long msgSeqNO = msg.getmSeqNO();
                            if (msgSeqNO > 0 && msgSeqNO > curSeqNo) {
                                break;
                            }
                        }
                    }
                    if (pos > 1) {
                        ProgressValue prev = items.get(pos - 1);
                        // If a "time" header sits right above the insert point, its time and label
                        // are rewritten to the new message's time, since the new message becomes
                        // the first one under it. For example, [time 10:05, seq 12] receiving seq
                        // 11 at 10:03 gets its header relabelled to 10:03.
                        if ("time".equals(prev.getType())) {
                            LabeledValue lv = (LabeledValue) prev.getValue();
                            long curTime = Long.parseLong(message.getTimestamp());
                            lv.size = curTime;
                            lv.label = TimeUtils.getMDHM(curTime);
                            view.notifyItemChanged(pos - 1);
                        }
                    }
                    ProgressValue pv = createMessageItem(message);
                    addMessageIntoMessagePool(message);
                    items.add(pos, pv);
                    view.notifyItemAdded(pos);
                    i = 0;
                }
            }
        } else {
            // Messages with seq 0 or below cannot be ordered by sequence, so they are placed by
            // timestamp instead.
            long curTime = 0;
            try {
                curTime = Long.parseLong(message.getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            i = 0;
            if (curTime > 0) {
                // Scans up from the bottom for the first message row with a positive timestamp
                // earlier than the new one. The new row is inserted just after the row where the scan
                // stops. An unparseable or zero timestamp falls to the append branch.
                int pos = items.size() - 1;
                ProgressValue v;
                for (; pos > 0; pos--) {
                    v = items.get(pos);
                    Object o = v.getValue();
                    if (o instanceof ChatMessage) {
                        ChatMessage lastMsg = (ChatMessage) o;
                        long lastMsgTime = 0;
                        try {
                            lastMsgTime = Long.parseLong(lastMsg.getTimestamp());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (lastMsgTime > 0 && lastMsgTime < curTime) {
                            break;
                        }
                    }
                }
                pos = pos + 1;
                ProgressValue pv = createMessageItem(message);
                addMessageIntoMessagePool(message);
                items.add(pos, pv);
                view.notifyItemAdded(pos);
                i = 0;
            } else {
                ProgressValue pv = createMessageItem(message);
                addMessageIntoMessagePool(message);
                items.add(pv);
                view.notifyItemAdded(items.size() - 1);
                i = 0;
            }
        }
        return i;
    }

    @Override
    public void handleBulkDeleteEvent(BulkDeleteEvent event) {
        if (event.messages == null) {
            AppLogger.warn(tag, "messages is null");
            return;
        }
        String uidOfAudioPlaying = view.getPlayingAudioUniqueId();
        for (ChatMessage chatMessage : event.messages) {
            removeMessage(chatMessage);
            //stop the msg which playing
            if (chatMessage.getUniqueId().equals(uidOfAudioPlaying)) {
                view.stopPlayAudio();
            }
        }
    }

    @Override
    public boolean beforeOpCheckMessageAttach(ChatMessage msg, boolean showTip) {
        return AkeyChatUtils.beforeOpCheckMessageAttach(msg, showTip);
    }

    @Override
    public boolean isChannelLike(String type) {
        return "channel".equals(type) || "bot".equals(type);
    }

    @Override
    public boolean isCallMsg(String msgType) {
        return "call".equals(msgType) || "sip_call".equals(msgType) || "voip_call".equals(msgType);
    }

    @Override
    public boolean beforeOpCheckDelete(ChatMessage msg, boolean showTip) {
        if (msg == null) {
            return false;
        }
        //频道和机器人的图文消息不允许删除
        if ("articles".equals(msg.getType()) && isChannelLike(msg.getChatType())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean beforeOpCheckTransmit(ChatMessage msg, boolean showTip) {
        return AkeyChatUtils.beforeTransmitDoCheck(msg, showTip);
    }

    @Override
    public boolean beforeOpCheckCollect(ChatMessage msg, boolean showTip) {
        if (msg == null) {
            return false;
        }
        if ("burn_after_read".equals(msg.getDestroy())) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        String myJid = UserManager.getMyStrJid();
        String with = msg.getWith();
        // 与自己的会话（云端消息）不允许收藏
        if (with != null && with.equals(myJid)) {
            AppLogger.warn(tag, "ak-cloud msg do not allow collect");
            return false;
        }
        String msgType = msg.getType();
        //以下类型的消息不予收藏
        if ("muc_vote".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("muc_review".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("sip_call".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("voip_call".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("call".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("tips".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("screenshot".equals(msgType)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
            }
            return false;
        }
        if ("articles".equals(msgType)) {
            ArrayList<IMMessage.ArticleMsgInfo> infoList = msg.getArticlesInfo();
            if (infoList != null && infoList.size() > 0) {
                for (IMMessage.ArticleMsgInfo info : infoList) {
                    if (info == null) {
                        continue;
                    }
                    if (!info.collectable) {
                        if (showTip) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.collect_include_not_supported_msg));
                        }
                        return false;
                    }
                }
            }
        }
        return beforeOpCheckMessageAttach(msg, showTip);
    }

    @Override
    public boolean beforeOpCheckRemoteDestroy(ChatMessage msg, boolean showTip) {
        String myJid = UserManager.getMyStrJid();
        String with = msg.getWith();
        // 与自己的会话（云端消息）不允许远程销毁
        if (with != null && with.equals(myJid)) {
            AppLogger.warn(tag, "ak-cloud msg do not allow remote destroy");
            return false;
        }
        if (AkeyChatUtils.isAKeyAssistant(with)) {
            AppLogger.warn(tag, "ak-assistant msg do not allow remote destroy");
            return false;
        }
        if (isChannelLike(msg.getChatType())) {
            AppLogger.warn(tag, "channel bot msg do not allow remote destroy");
            return false;
        }
        User myself = UserManager.getInstance().getUserMe();
        if (myself != null && "group".equals(chatType)) {
            GroupManager gm = GroupManager.getInstance();
            boolean amRemovedInGroup = gm.isAllowRemoteDestroy(withJid, myself.getJID());
            if (!amRemovedInGroup) {
                return false;
            }
        }
        String msgDir = msg.getDir();
        //接收者无法撤回消息
        if ("recv_message".equals(msgDir)) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.remote_destroy_include_not_supported_msg));
            }
            return false;
        }
        if (msg.getmSeqNO() < 1) {
            if (showTip) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.remote_destroy_include_not_supported_msg));
            }
            return false;
        }
        return true;
    }

    @Override
    public void handleAttachSendProgressEvent(AttachProgressEvent event) {
        // Forwards the event's percent, message and state to the view.
        view.updateSendProgress(event.getPercent(), event.getMsg(), event.getState());
    }

    @Override
    public void setIsLoading(boolean loading) {
        // This is the flag the drag handlers check before calling the page loaders.
        this.loading = loading;
    }

    @Override
    public boolean sessionInfoIsNullAllowPullMsg() {
        // Returning false means the drag handlers stop whenever sessionInfo is null; a subclass
        // can override this to allow loading without a session.
        return false;
    }
}
