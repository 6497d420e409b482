/*
 * Presents an attachment-management list whose message rows are paged in from the server through
 * MessageManager. Each request runs on the io scheduler and delivers on the Android main thread
 * into loadedMessages, a list the view's adapter shares from construction. Two query families, the
 * classify/session query and the capacity query, share the loading flag, totalCount and
 * loadedMessages. Each first-page call sets totalCount and refills the list, which its next-page
 * call then extends. The selection map, keyed by message unique id, drives deleting on the server
 * or locally, broadcasting deletion batches and moving messages to another classify; destroy
 * disposes the stored observers.
 */
package ak.f.presenter;

import ak.presenter.AttachmentManageView;
import app.AppContext;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.im.module.ChatMessage;
import app.im.module.ChatMsgPage;
import app.im.module.Directory;
import app.im.module.IQException;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.view.contract.AttachFileCallback;
import ak.rx.SafeObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachFileManagePresenterImpl implements AttachmentManageView {
    /**
     * Passed unchanged to the session-management query. It is kept so the next page repeats the
     * first page's filter.
     */
    private int queryStart;
    private String queryKey;
    /**
     * Used for queries and count updates when sessionType is empty, meaning classify mode.
     */
    private long classifyId;
    private String ownerId;
    private String sessionType;
    private String sessionWith;
    private String chatScope;
    private String tag = "IAttachFileManagePresenterImpl";
    private AttachFileCallback attachFileView;
    private Observable<ChatMsgPage> queryObservable;
    private SafeObserver<ChatMsgPage> queryObserver;
    private Observable<String> deleteObservable;
    private SafeObserver<String> deleteObserver;
    /**
     * Guard against overlapping loads. It is set before subscribing and cleared in onNext, onError
     * or onComplete.
     */
    private boolean loading;
    /**
     * Shared with the view's adapter and only mutated in place (clear, addAll, remove), never
     * reassigned, so the adapter always sees the current rows.
     */
    private List<ChatMessage> loadedMessages;
    private HashMap<String, ChatMessage> selectedMessages;
    /**
     * Total reported by the latest first-page query. Next-page loads compare it with the list size
     * to decide whether more remains.
     */
    private long totalCount;
    /**
     * Rows per server page. Page starts are 1-based positions, such as 1, 8, 15.
     */
    private final int pageSize = 7;

    private SafeObserver capacityQueryObserver;
    private SafeObserver nextCapacityObserver;
    private SafeObserver deleteCapacityObserver;

    public AttachFileManagePresenterImpl(AttachFileCallback attachFileView, String sessionType, String sessionWith, String ownerId, long classifyId, String chatScope) {
        this.attachFileView = attachFileView;
        this.sessionType = sessionType;
        this.sessionWith = sessionWith;
        this.ownerId = ownerId;
        this.classifyId = classifyId;
        this.chatScope = chatScope;
        loadedMessages = new ArrayList<>();
        selectedMessages = new HashMap<>();
        initAdapter();
    }

    /**
     * Hands over the very list and map objects this presenter mutates, so a notifyDataSetChanged
     * call is enough to refresh the view.
     */
    private void initAdapter() {
        attachFileView.initAdapter(loadedMessages, selectedMessages);
    }

    @Override
    public void queryAttachFile(String queryKey, int queryStart) {
        if (loading) {
            AppLogger.w(tag, "is loading.");
            return;
        }

        loading = true;
        attachFileView.setLoadStatus(1, null);
        if (queryObserver != null) {
            queryObserver.hashCode();
        }
        this.queryStart = queryStart;
        this.queryKey = queryKey;

        queryObserver = new SafeObserver<ChatMsgPage>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();

                loading = false;
            }

            @Override
            public void onNext(ChatMsgPage chatMsgPage) {
                AppLogger.i(tag, "onNext");
                loading = false;
                if (chatMsgPage == null) {
                    AppLogger.w(tag, "query info is null");
                    return;
                }

                // A first page replaces the list rather than appending to it, and it resets
                // totalCount for the next-page checks.
                totalCount = chatMsgPage.getTotalCount();

                List<ChatMessage> msgs = chatMsgPage.getmChatMsgs();
                loadedMessages.clear();
                if (msgs == null) {
                    AppLogger.w(tag, "msgs is null");
                    return;
                }

                // An empty result passes the current key with status 3, so the view can show the
                // no-match state for that key.
                if (totalCount == 0 || msgs.size() == 0) {
                    AppLogger.i(tag, "query info count is 0");
                    attachFileView.notifyDataSetChanged();
                    attachFileView.setLoadStatus(3, AttachFileManagePresenterImpl.this.queryKey);
                    return;
                }
                loadedMessages.addAll(msgs);
                attachFileView.notifyDataSetChanged();
                // Status 2 is set when the first page already holds everything, e.g. total 5 with
                // 5 rows. With a total of 12, only 7 arrive and loadNextPage fetches the rest.
                if (msgs.size() == totalCount) {
                    attachFileView.setLoadStatus(2, null);
                }

            }

            @Override
            public void onComplete() {
                AppLogger.i(tag, "onCompleted");
                loading = false;
            }
        };

        // An empty sessionType selects the classify query, which has no owner, start or key
        // arguments. A null page emits nothing, so only onComplete clears loading.
        queryObservable = Observable.create(e -> {
            ChatMsgPage chatMsgPage = null;
            if (StringUtils2.isEmptyString(sessionType)) {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageManagementToServer(classifyId, 1, pageSize);
            } else {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageManagementToServer(sessionType, ownerId, 1, pageSize, this.queryStart, this.queryKey);
            }

            if (chatMsgPage != null) {
                e.onNext(chatMsgPage);
            }
            e.onComplete();
        });

        // The server call runs on io and the callbacks on the main thread, so loadedMessages and
        // the view are touched only on the main thread.
        queryObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }

    @Override
    public void cancelQuery() {
        // Loading is reset here so the next query is not blocked by the observer just disposed.
        if (queryObserver != null) {
            queryObserver.dispose();
            loading = false;
        }
    }

    @Override
    public void loadNextPage() {
        AppLogger.i(tag, "total count:" + totalCount + ",msg size:" + loadedMessages.size());
        if (totalCount <= loadedMessages.size()) {
            AppLogger.w(tag, "load all,do not need to load more.");
            attachFileView.setLoadStatus(2, null);
            return;
        }
        if (loading) {
            AppLogger.w(tag, "is loading.");
            return;
        }
        loading = true;

        attachFileView.setLoadStatus(1, null);
        if (queryObserver != null) {
            queryObserver.dispose();
        }

        queryObserver = new SafeObserver<ChatMsgPage>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();

                loading = false;
            }

            @Override
            public void onNext(ChatMsgPage chatMsgPage) {
                AppLogger.i(tag, "onNext");
                loading = false;
                if (chatMsgPage == null) {
                    AppLogger.w(tag, "query info is null");
                    return;
                }

                List<ChatMessage> msgs = chatMsgPage.getmChatMsgs();
                if (msgs == null) {
                    AppLogger.w(tag, "msgs is null");
                    return;
                }

                // Next pages append and leave totalCount unchanged.
                loadedMessages.addAll(msgs);
                attachFileView.notifyDataSetChanged();

            }

            @Override
            public void onComplete() {
                AppLogger.i(tag, "onCompleted");
                loading = false;
            }
        };

        queryObservable = Observable.create(e -> {
            ChatMsgPage chatMsgPage = null;
            if (StringUtils2.isEmptyString(sessionType)) {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageManagementToServer(classifyId, loadedMessages.size() + 1, pageSize);
            } else {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageManagementToServer(sessionType, ownerId, loadedMessages.size() + 1, pageSize, queryStart, queryKey);
            }

            e.onNext(chatMsgPage);

            e.onComplete();
        });

        queryObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }

    @Override
    public void handleSelectAttachFile(int position) {
        ChatMessage chatMessage = loadedMessages.get(position);
        //已选中
        if (selectedMessages.containsKey(chatMessage.getUniqueId())) {
            selectedMessages.remove(chatMessage.getUniqueId());
        } else {
            selectedMessages.put(chatMessage.getUniqueId(), chatMessage);
        }

        attachFileView.refreshViewAfterSelectItem(position, selectedMessages.size());
    }


    @Override
    public void deleteAttachFile() {
        if (deleteObserver != null) {
            deleteObserver.dispose();
        }

        deleteObserver = new SafeObserver<String>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(String deleteFlag) {
                if ("success".equals(deleteFlag)) {
                    // Removes every message still selected when the answer arrives, not just the
                    // ones in the copy.
                    for (String uniqueId : selectedMessages.keySet()) {
                        loadedMessages.remove(selectedMessages.get(uniqueId));
                    }
                    Directory classifyItem = MessageManager.getInstance().getClassifyItem(classifyId);
                    if (classifyItem != null && StringUtils2.isEmptyString(sessionType)) {
                        // Only classify mode adjusts the folder count, e.g. 20 stored with 3
                        // selected gives 17, which is shown in the title.
                        long currentCount = classifyItem.getCount() - selectedMessages.size();
                        classifyItem.setCount(currentCount);
                        attachFileView.refreshMiyunClassifyTitle(currentCount);
                    }
                    selectedMessages.clear();
                    attachFileView.refreshViewAfterDeleteFiles();
                }
            }

            @Override
            public void onComplete() {
                AppLogger.i(tag, "onCompleted");
            }
        };

        // Copies the selection so the io thread reads a fixed set while the main thread may keep
        // changing the selection.
        final HashMap<String, ChatMessage> toDelete = new HashMap<>(selectedMessages);
        deleteObservable = Observable.create(e -> {
            List<Long> msgSeqNOs = new ArrayList<>();
            for (String uniqueId : toDelete.keySet()) {

                if (toDelete.get(uniqueId) == null) {
                    AppLogger.w(tag, "Selected ChatMsg is null");
                    continue;
                } else {
                    long msgSeqNO = toDelete.get(uniqueId).getmSeqNO();
                    AppLogger.i(tag, "msg uniqueId:" + uniqueId + ",msgSeqNO:" + msgSeqNO);
                    // Messages with a sequence number below 1 are left out of the server request.
                    if (msgSeqNO < 1) {
                        AppLogger.w(tag, "msgSeqNO is error. msg uniqueId:" + uniqueId);
                        continue;
                    }

                    msgSeqNOs.add(msgSeqNO);
                }
            }
            String deleteFlag = MessageManager.getInstance().delSingleChatMsgToServer(ownerId, msgSeqNOs);
            e.onNext(deleteFlag);
            e.onComplete();
        });

        deleteObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteObserver);
    }

    @Override
    public void destroy() {
        if (queryObserver != null)
            queryObserver.dispose();
        if (deleteObserver != null)
            deleteObserver.dispose();
        if (capacityQueryObserver != null)
            capacityQueryObserver.dispose();
        if (nextCapacityObserver != null)
            nextCapacityObserver.dispose();
        if (deleteCapacityObserver != null)
            deleteCapacityObserver.dispose();
    }

    @Override
    public void moveItemsToClassify(long classifyId, HashMap<String, ChatMessage> items) {
        if (classifyId == this.classifyId) {
            AppLogger.e(tag, "already in this classify,so return");
            attachFileView.showToast(AppContext.get().getString(R.string.msg_already_in_miyun));
            return;
        }
        attachFileView.showLoading(true);
        List<Long> msgSeqNOs = new ArrayList<>();
        for (HashMap.Entry<String, ChatMessage> item : items.entrySet()) {
            msgSeqNOs.add(item.getValue().getmSeqNO());
        }
        MessageManager.getInstance().resetMsgsDirectory(classifyId, msgSeqNOs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            for (String s : items.keySet()) {
                                loadedMessages.remove(items.get(s));
                            }
                            Directory classifyItem = MessageManager.getInstance().getClassifyItem(AttachFileManagePresenterImpl.this.classifyId);
                            Directory target = MessageManager.getInstance().getClassifyItem(classifyId);
                            if (classifyItem != null) {
                                // Shifts counts from source to target, e.g. a source of 10 and a
                                // target of 4 with 3 moved become 7 and 7.
                                long currentCount = classifyItem.getCount() - items.size();
                                classifyItem.setCount(currentCount);
                                attachFileView.refreshMiyunClassifyTitle(currentCount);
                            }
                            if (target != null) {
                                target.setCount(target.getCount() + items.size());
                            }
                            attachFileView.refreshViewAfterDeleteFiles();
                        } else {
                            attachFileView.showToast(AppContext.get().getString(R.string.miyun_classify_move_fail));
                        }
                        attachFileView.showLoading(false);
                    }
                });
    }

    @Override
    public void loadAllSendAttach(String queryKey) {
        if (loading) {
            AppLogger.w(tag, "is loading.");
            return;
        }
        loading = true;
        this.queryKey = queryKey; // the next page and the empty-result status read it
        attachFileView.setLoadStatus(1, null);
        if (capacityQueryObserver != null) {
            capacityQueryObserver.dispose();
        }

        capacityQueryObserver = new SafeObserver<ChatMsgPage>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Server IQ errors are passed to AkeyChatUtils before loading is cleared.
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                loading = false;
            }

            @Override
            public void onNext(ChatMsgPage chatMsgPage) {
                AppLogger.i(tag, "onNext");
                loading = false;
                if (chatMsgPage == null) {
                    AppLogger.w(tag, "query info is null");
                    return;
                }

                totalCount = chatMsgPage.getTotalCount();

                List<ChatMessage> msgs = chatMsgPage.getmChatMsgs();
                loadedMessages.clear();
                if (msgs == null) {
                    AppLogger.w(tag, "msgs is null");
                    return;
                }

                if (totalCount == 0 || msgs.size() == 0) {
                    AppLogger.i(tag, "query info count is 0");
                    attachFileView.notifyDataSetChanged();
                    attachFileView.setLoadStatus(3, AttachFileManagePresenterImpl.this.queryKey);
                    return;
                }
                loadedMessages.addAll(msgs);
                attachFileView.notifyDataSetChanged();
                if (msgs.size() == totalCount) {
                    attachFileView.setLoadStatus(2, null);
                }

            }

            @Override
            public void onComplete() {
                AppLogger.i(tag, "onCompleted");
                loading = false;
            }
        };


        Observable.create(e -> {
            ChatMsgPage chatMsgPage;
            // Group chats viewed with scope "members" sort by time, newest first; every other case
            // sorts by size, largest first.
            if ("session_groupchat".equals(sessionType) && "members".equals(chatScope)) {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageForCapacityManagement(sessionWith.split("@")[0], sessionType, 1, pageSize, queryKey, Akeychat.ResultSortType.SortByTimeDesc);
            } else {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageForCapacityManagement(sessionWith.split("@")[0], sessionType, 1, pageSize, queryKey, Akeychat.ResultSortType.SortBySizeDesc);
            }

            if (chatMsgPage != null) {
                e.onNext(chatMsgPage);
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(capacityQueryObserver);
    }

    @Override
    public void loadAllNextPageSendAttach() {
        AppLogger.i(tag, "total count:" + totalCount + ",msg size:" + loadedMessages.size());
        if (totalCount <= loadedMessages.size()) {
            AppLogger.w(tag, "load all,do not need to load more.");
            attachFileView.setLoadStatus(2, null);
            return;
        }
        if (loading) {
            AppLogger.w(tag, "is loading.");
            return;
        }
        loading = true;

        attachFileView.setLoadStatus(1, null);

        if (nextCapacityObserver != null) {
            nextCapacityObserver.dispose();
        }

        nextCapacityObserver = new SafeObserver<ChatMsgPage>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                loading = false;
            }

            @Override
            public void onNext(ChatMsgPage chatMsgPage) {
                AppLogger.i(tag, "onNext");
                loading = false;
                if (chatMsgPage == null) {
                    AppLogger.w(tag, "query info is null");
                    return;
                }

                List<ChatMessage> msgs = chatMsgPage.getmChatMsgs();
                if (msgs == null) {
                    AppLogger.w(tag, "msgs is null");
                    return;
                }
                loadedMessages.addAll(msgs);
                attachFileView.notifyDataSetChanged();

            }

            @Override
            public void onComplete() {
                AppLogger.i(tag, "onCompleted");
                loading = false;
            }
        };


        Observable.create(e -> {
            ChatMsgPage chatMsgPage;
            if ("session_groupchat".equals(sessionType) && "members".equals(chatScope)) {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageForCapacityManagement(sessionWith.split("@")[0], sessionType, loadedMessages.size() + 1, pageSize, queryKey, Akeychat.ResultSortType.SortByTimeDesc);
            } else {
                chatMsgPage = MessageManager.getInstance()
                        .queryMessageForCapacityManagement(sessionWith.split("@")[0], sessionType, loadedMessages.size() + 1, pageSize, queryKey, Akeychat.ResultSortType.SortBySizeDesc);
            }

            if (chatMsgPage != null) {
                e.onNext(chatMsgPage);
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(nextCapacityObserver);
    }

    @Override
    public void deleteAttach4CapacityManagement() {
        attachFileView.showLoading(true);
        deleteCapacityObserver = new SafeObserver<DeleteBatch>() {
            @Override
            public void onNext(DeleteBatch batch) {
                // The selection is cleared and select mode left on the first batch. Later batches
                // only add their broadcast.
                if (batch != null) {
                    attachFileView.sendBroadcast(sessionType, batch.withId, batch.uniqueIds);
                    if (!selectedMessages.isEmpty()) {
                        selectedMessages.clear();
                        attachFileView.onlyRefreshSelectView();
                    }
                } else {
                    AppLogger.i(tag, "delete no msgs");
                }
            }

            @Override
            public void onComplete() {
                attachFileView.showLoading(false);
                AppLogger.i(tag, "onCompleted");
            }
        };
        Observable.create(e -> {
            // The selection is read here on the io thread while the batches are built.
            AppLogger.e(tag, "delete msg size:" + selectedMessages.size());
            if ("session_groupchat".equals(sessionType)) {
                // Group chat batches are keyed by sender. Each batch carries, as withId, the
                // getWith value of the last message read, e.g. senders A, A and B give one batch
                // of 2 ids and one of 1.
                String groupId = "";
                HashMap<String, ArrayList<String>> msgIds = new HashMap<>();
                for (String uniqueId : selectedMessages.keySet()) {
                    ChatMessage chatMessage = selectedMessages.get(uniqueId);
                    if (chatMessage == null) {
                        AppLogger.w(tag, "Selected ChatMsg is null");
                    } else {
                        groupId = chatMessage.getWith();
                        if (msgIds.get(chatMessage.getFrom()) != null) {
                            msgIds.get(chatMessage.getFrom()).add(chatMessage.getUniqueId());
                        } else {
                            ArrayList<String> ids = new ArrayList<>();
                            ids.add(chatMessage.getUniqueId());
                            msgIds.put(chatMessage.getFrom(), ids);
                        }
                    }
                }
                for (String s : msgIds.keySet()) {
                    e.onNext(new DeleteBatch(groupId, msgIds.get(s)));
                }
            } else if ("session_singlechat".equals(sessionType)) {
                // Single chat batches are keyed by the peer from getWith, so each batch's withId
                // is its own key.
                HashMap<String, ArrayList<String>> msgIds = new HashMap<>();
                for (String uniqueId : selectedMessages.keySet()) {
                    ChatMessage chatMessage = selectedMessages.get(uniqueId);
                    if (chatMessage == null) {
                        AppLogger.w(tag, "Selected ChatMsg is null");
                    } else {
                        if (msgIds.get(chatMessage.getWith()) != null) {
                            msgIds.get(chatMessage.getWith()).add(chatMessage.getUniqueId());
                        } else {
                            ArrayList<String> ids = new ArrayList<>();
                            ids.add(chatMessage.getUniqueId());
                            msgIds.put(chatMessage.getWith(), ids);
                        }
                    }
                }
                for (String key : msgIds.keySet()) {
                    e.onNext(new DeleteBatch(key, msgIds.get(key)));
                }
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteCapacityObserver);
    }

    @Override
    public void deleteLocal() {
        attachFileView.showLoading(true);
        Observable.<String>create(e -> {
            List<Long> msgSeqNOList = new ArrayList<>();
            for (String uniqueId : selectedMessages.keySet()) {
                ChatMessage chatMessage = selectedMessages.get(uniqueId);
                if (chatMessage == null) {
                    AppLogger.w(tag, "Selected ChatMsg is null");
                } else {
                    if (chatMessage.getmSeqNO() < 1) {
                        MessageManager.getInstance().delChatHisById(chatMessage.getId());
                        MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);
                        SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
                    } else {
                        if (MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId()) != null) {
                            msgSeqNOList.add(chatMessage.getmSeqNO());
                        } else {
                            if (FileUtils.checkPathValid(chatMessage.getAttachment().getSrcUri()))
                                MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);
                        }
                    }
                }
            }
            // With nothing queued for the server, the result is treated as "success" so the rows
            // still leave the list.
            if (msgSeqNOList.size() > 0) {
                e.onNext(MessageManager.getInstance().delSingleChatMsgToServer(ownerId, msgSeqNOList));
            } else {
                e.onNext("success");
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        // The selection is cleared whatever the result; on success its rows leave the list.
                        if ("success".equals(s)) {
                            loadedMessages.removeAll(selectedMessages.values());
                        }
                        selectedMessages.clear();
                        attachFileView.onlyRefreshSelectView();
                        if ("success".equals(s)) {
                            attachFileView.showToast("删除成功");
                        } else {
                            attachFileView.showToast(AppContext.get().getString(R.string.delete_failed));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        attachFileView.showLoading(false);
                        attachFileView.showToast(AppContext.get().getString(R.string.delete_failed));
                    }

                    @Override
                    public void onComplete() {
                        attachFileView.showLoading(false);
                    }
                });
    }

    /**
     * One broadcast's worth of deletion: the chat id it applies to and the unique ids of its
     * messages.
     */
    public static class DeleteBatch {
        public String withId;
        public ArrayList<String> uniqueIds;

        public DeleteBatch(String withId, ArrayList<String> uniqueIds) {
            this.withId = withId;
            this.uniqueIds = uniqueIds;
        }
    }
}
