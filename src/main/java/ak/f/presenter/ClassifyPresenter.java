/*
 * Loads the classify directory list for chat messages and moves messages into a chosen directory.
 * The work runs on io threads and the view is updated on the main thread. queryMiyunClassify
 * fetches directories from the server, or builds two local defaults when the server returns null.
 * It then replaces MessageManager's cached classify items with that list and opens the tool view
 * for the given messages. moveItemsToClassify sends the messages' seqNOs to
 * MessageManager.resetMsgsDirectory; on success it bumps the cached directory's count, then closes
 * loading and the tool view.
 */
package ak.f.presenter;

import app.AppContext;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.Directory;
import app.im.sdk.manager.MessageManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ToolView;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ClassifyPresenter {

    private IBaseActivity chatActivity;
    private ToolView classifyView;
    /**
     * Held so that destory can dispose an in-flight directory query; each queryMiyunClassify call
     * replaces it with a new observer.
     */
    private SafeObserver<ArrayList<Directory>> queryObserver;

    public ClassifyPresenter(ToolView classifyView, String jid,
                             IBaseActivity iBaseActivity) {
        this.classifyView = classifyView;
        this.chatActivity = iBaseActivity;
    }

    /**
     * Wraps a single message in a list, so the tool view is later shown for exactly that one
     * message.
     */
    public void queryMiyunClassify(ChatMessage message) {
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        queryMiyunClassify(messages);
    }

    public void queryMiyunClassify(final List<ChatMessage> messages) {
        // The result list itself is not read; receiving it only signals that the cache has been
        // filled, so the tool view opens for the captured messages and loading ends.
        queryObserver = new SafeObserver<ArrayList<Directory>>() {
            @Override
            public void onNext(ArrayList<Directory> result) {
                classifyView.showToolView(true, messages);
                classifyView.showLoading(false);
            }
        };
        Observable.create((ObservableOnSubscribe<ArrayList<Directory>>) subscriber -> {
            //缓存 miyun classify
            ArrayList<Directory> directories = fetchClassifyFromServer();
            // Clearing first makes the cache hold exactly the fetched list, so directories that no
            // longer come back from the server do not linger between queries.
            MessageManager.getInstance().clearClassifyItems();

            for (Directory directory : directories) {
                MessageManager.getInstance()
                        .addOneClassifyItem(directory);
            }
            // Emits the same list that was just cached and completes on the io thread; observeOn
            // moves onNext to the main thread where the view is touched.
            subscriber.onNext(directories);
            subscriber.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(queryObserver);
    }

    public void moveItemsToClassify(long directoryId, List<ChatMessage> messages) {
        // Null or empty input only logs a warning: no loading indicator is shown and no request is
        // made.
        if (messages != null && messages.size() != 0) {
            classifyView.showLoading(true);
            // Only seqNOs are sent to the server call, kept in list order; for example, three
            // messages with seqNOs 5, 9 and 12 become [5, 9, 12].
            List<Long> seqNOs = new ArrayList<>(messages.size());
            for (ChatMessage message : messages) {
                seqNOs.add(message.getmSeqNO());
            }
            MessageManager.getInstance().resetMsgsDirectory(
                    directoryId,
                    seqNOs)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean result) {
                            if (result) {
                                // Looks up the directory cached by queryMiyunClassify; it is null
                                // when no query has cached that id, and then only the toast is
                                // shown.
                                Directory directory = MessageManager.getInstance().getClassifyItem
                                        (directoryId);
                                chatActivity.showToast
                                        (R.string.miyun_classify_move_success);
                                if (directory != null) {
                                    // Raises the cached count by one per successful call, whatever
                                    // the number of messages that were moved.
                                    directory.setCount(directory.getCount() + 1);
                                }
                            } else {
                                chatActivity.showToast
                                        (R.string.miyun_classify_move_fail);
                            }
                            // Runs on both outcomes, so the loading state and the tool view are
                            // closed after every reply.
                            classifyView.showLoading(false);
                            classifyView.showToolView(false, null);
                        }
                    });
        } else {
            AppLogger.w("MiYunManagerInChatActivityImpl", "empty list");
        }
    }

    public void moveItemToClassify(long directoryId, ChatMessage message) {
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        moveItemsToClassify(directoryId, messages);
    }

    public void destory() {
        if (queryObserver != null) {
            queryObserver.dispose();
        }
    }

    /**
     * Called from the Observable in queryMiyunClassify, so this synchronous server query runs on
     * an io thread.
     */
    private ArrayList<Directory> fetchClassifyFromServer() {
        AppLogger.i("MiYunManagerInChatActivityImpl", "start get classify from server");
        List<Akeychat.MiyunDirectory> directories = MessageManager
                .getInstance().queryClassifyFromServer();
        ArrayList<Directory> result = new ArrayList<>();
        // A null server reply yields two local entries, id 0 (default name) and id 1 (collection
        // name), both with parentId 0 and count 0; an empty non-null reply yields an empty result.
        if (directories == null) {
            Directory directory = new Directory();
            directory.setDirectoryId(0)
                    .setParentId(0)
                    .setCount(0)
                    .setName(AppContext.get().getString(R.string
                            .miyun_classify_default));
            result.add(directory);

            Directory collectionDirectory = new Directory();
            collectionDirectory.setDirectoryId(1)
                    .setParentId(0)
                    .setCount(0)
                    .setName(AppContext.get().getString(R.string
                            .miyun_classify_collection));
            result.add(collectionDirectory);
        } else {
            // Copies each protobuf directory field by field into a Directory, keeping the server's
            // order.
            for (Akeychat.MiyunDirectory miyunDirectory : directories) {
                Directory directory = new Directory();
                directory.setName(miyunDirectory.getName());
                directory.setCount(miyunDirectory.getCount());
                directory.setDirectoryId(miyunDirectory.getDirectoryId());
                directory.setParentId(miyunDirectory.getParentDirectoryId());
                result.add(directory);
            }
        }
        return result;

    }
}
