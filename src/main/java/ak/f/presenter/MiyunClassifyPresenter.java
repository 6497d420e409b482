/*
 * Keeps the user's Miyun classify directories in step with the server and shows them on a
 * CapacityView. Each public operation builds a SafeObserver and stores it in its own field, runs
 * the server call inside Observable.create on an io thread, and delivers the result on the main
 * thread. The local copy lives in MessageManager's classify items: queryMiyunClassify replaces it
 * with server data, create, delete and modify change it only after their server call succeeds, and
 * checkNameValidity reads it. initEmptyClassify and the fallback in loadClassifyList both seed
 * directory 0 (default) and directory 1 (collection). destory disposes whatever observers the
 * fields hold at that time.
 */
package ak.f.presenter;

import app.AppContext;
import app.R;
import app.im.module.AKStrException;
import app.im.module.IQException;
import app.im.module.Directory;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.MessageManager;
import ak.im.ui.view.contract.CapacityView;
import app.chat.utils.StringUtils2;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import ak.presenter.MiyunClassifyView;
import ak.rx.SafeObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiyunClassifyPresenter implements MiyunClassifyView {
    private final String TAG = "IMiYunClassifyPresenterImpl";
    /**
     * Result codes passed from the name-check observable to its observer's switch.
     */
    private final int STATUS_OK = 0;
    private final int STATUS_NAME_ILLEGAL = 1;
    private final int STATUS_NAME_USED = 2;
    private final int STATUS_NAME_TOO_LONG = 3;
    private CapacityView view;
    /**
     * Each field is replaced by the next call of the same operation, so destory can reach only the
     * most recent observer of each kind.
     */
    private SafeObserver<ArrayList<Directory>> fetchListener;
    private SafeObserver<ArrayList<Directory>> createListener;
    private SafeObserver<ArrayList<Directory>> deleteListener;
    private SafeObserver<ArrayList<Directory>> modifyListener;
    private SafeObserver<Integer> nameCheckListener;
    private SafeObserver<Map.Entry<Long, Long>> capacityListener;

    /**
     * The local directories keyed by id; createMiyunClassify treats a null map as nothing to
     * update.
     */
    private HashMap<Long, Directory> getClassifyMap() {
        return MessageManager.getInstance().getClassifyItems();
    }

    public MiyunClassifyPresenter(CapacityView view) {
        this.view = view;
    }

    @Override
    public void queryMiyunClassify() {

        // Shows the loaded list and closes the progress dialog; this observer handles only onNext.
        fetchListener = new SafeObserver<ArrayList<Directory>>() {
            @Override
            public void onNext(ArrayList<Directory> directories) {
                view.refreshListView(directories);
                view.dismissPGDialog();
            }
        };

        // The server list is loaded before the local items are cleared, so if loading throws,
        // Observable.create routes the error to the observer and the old items stay.
        Observable.create((ObservableOnSubscribe<ArrayList<Directory>>) emitter -> {
            ArrayList<Directory> classifyList = loadClassifyList();
            MessageManager.getInstance().clearClassifyItems();
            for (Directory classifyItem : classifyList) {
                MessageManager.getInstance().addOneClassifyItem(classifyItem);
            }
            emitter.onNext(classifyList);
            emitter.onComplete();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(fetchListener);

    }

    @Override
    public void createMiyunClassify(String name) {

        createListener = new SafeObserver<ArrayList<Directory>>() {
            @Override
            public void onComplete() {
                // Reached with no onNext when the server gave no id or the local map is null, so
                // those cases only close the dialog without a toast.
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                // An AKStrException shows its own text, an IQException goes to the shared IQ
                // handler, and anything else shows the create-failed text.
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                } else {
                    view.showToast(StringUtils2.getStrByResId(R.string.miyun_classify_create_fail));
                }
            }

            @Override
            public void onNext(ArrayList<Directory> directories) {
                if (directories == null) {
                    view.showToast(
                            StringUtils2.getStrByResId(R.string.miyun_classify_create_fail)
                    );
                } else {
                    view.refreshListView(directories);
                }
                view.dismissPGDialog();
            }
        };

        Observable.create((ObservableOnSubscribe<ArrayList<Directory>>) emitter -> {
            // The server call runs before the map check, so the directory may be created on the
            // server even when there is no local map to add it to.
            Directory directory = createClassify(name);

            if (getClassifyMap() == null) {
                emitter.onComplete();
                return;
            }

            // Null means the server returned no positive id.
            if (directory == null) {
                emitter.onComplete();
                return;
            }

            MessageManager.getInstance().addOneClassifyItem(directory);
            // Emits the whole local list after the addition, not only the new directory.
            emitter.onNext(MessageManager.getInstance().getClassifyItemList());
            emitter.onComplete();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(createListener);
    }

    @Override
    public void deleteMiyunClassify(long directoryId) {

        deleteListener = new SafeObserver<ArrayList<Directory>>() {
            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                } else {
                    view.showToast(
                            AppContext.get().getString(R.string.miyun_classify_delete_fail)
                    );
                }
            }

            @Override
            public void onNext(ArrayList<Directory> directories) {
                if (directories == null) {
                    view.showToast(
                            AppContext.get().getString(R.string.miyun_classify_delete_fail)
                    );
                } else {
                    view.refreshListView(directories);
                }
                view.dismissPGDialog();
            }
        };

        Observable.create((ObservableOnSubscribe<ArrayList<Directory>>) emitter -> {

            AppLogger.i(TAG, "start delete classify from server:" + directoryId);

            // When the server refuses, the emitter just completes and the local items are left
            // unchanged.
            if (MessageManager.getInstance().deleteClassifyFromServer(directoryId)) {

                // The deleted directory's count is moved to the default directory 0 before
                // removal: default 5 and deleted 3 give default 8; both ids must be present in the
                // local items.
                Directory defaultClassify = MessageManager.getInstance().getClassifyItem(0L);
                Directory thisClassify = MessageManager.getInstance().getClassifyItem(directoryId);
                defaultClassify.setCount(defaultClassify.getCount() + thisClassify.getCount());
                MessageManager.getInstance().removeOneClassifyItem(directoryId);
                emitter.onNext(MessageManager.getInstance().getClassifyItemList());
            }

            emitter.onComplete();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(deleteListener);
    }

    @Override
    public void modifyMiyunClassify(String name, long directoryId) {

        modifyListener = new SafeObserver<ArrayList<Directory>>() {
            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                } else {
                    view.showToast(
                            AppContext.get().getString(R.string.miyun_classify_create_fail)
                    );
                }
            }

            @Override
            public void onNext(ArrayList<Directory> directories) {
                // Modify does not check the list for null before refreshing, unlike create and
                // delete.
                view.dismissPGDialog();
                view.refreshListView(directories);
            }
        };

        Observable.create((ObservableOnSubscribe<ArrayList<Directory>>) emitter -> {
            AppLogger.i(TAG, "start modify classify from server:" + directoryId + " name:" + name);

            // The local name is changed only after the server accepts it; getClassifyItem must
            // find the id locally.
            if (MessageManager.getInstance().modifyClassifyFromServer(directoryId, name)) {
                MessageManager.getInstance().getClassifyItem(directoryId).setName(name);
                emitter.onNext(MessageManager.getInstance().getClassifyItemList());
            }

            emitter.onComplete();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(modifyListener);
    }

    @Override
    public void checkNameValidity(final String name) {

        nameCheckListener = new SafeObserver<Integer>() {
            @Override
            public void onNext(Integer integer) {
                // Codes 0 and anything unknown clear the tip; the others show an error tip with
                // their own text.
                switch (integer) {
                    case STATUS_OK: {
                        view.refreshNameCheckTips(false, null);
                        break;
                    }

                    case STATUS_NAME_ILLEGAL: {
                        view.refreshNameCheckTips(true, AppContext.get().getString(R.string.miyun_classify_name_illegal));
                        break;
                    }

                    case STATUS_NAME_USED: {
                        view.refreshNameCheckTips(true, AppContext.get().getString(R.string.miyun_classify_name_used));
                        break;
                    }

                    case STATUS_NAME_TOO_LONG: {
                        view.refreshNameCheckTips(true, AppContext.get().getString(R.string.miyun_classify_name_too_long));
                        break;
                    }

                    default: {
                        view.refreshNameCheckTips(false, null);
                    }
                }
            }

            // Errors are ignored, so the tips keep their previous state.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        Observable.create((ObservableOnSubscribe<Integer>) emitter -> {

            // Names are compared with equals, so case and spaces matter; the comparison runs
            // against every cached directory, including 0 and 1.
            for (Map.Entry<Long, Directory> entry : getClassifyMap().entrySet()) {
                if (name.equals(entry.getValue().getName())) {
                    emitter.onNext(STATUS_NAME_USED);
                    emitter.onComplete();
                }
            }

            emitter.onNext(STATUS_OK);
            emitter.onComplete();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(nameCheckListener);

    }

    @Override
    public void initEmptyClassify() {

        // Runs synchronously on the calling thread and makes no server call.
        MessageManager.getInstance().clearClassifyItems();

        // Id 0 is the default directory, the one that receives the counts of deleted directories;
        // id 1 is the collection; both have parent 0 and count 0.
        Directory defaultClassify = new Directory();
        defaultClassify.setDirectoryId(0L).setParentId(0L).setCount(0L).setName(
                AppContext.get().getString(R.string.miyun_classify_default)
        );
        MessageManager.getInstance().addOneClassifyItem(defaultClassify);

        Directory collectionClassify = new Directory();
        collectionClassify.setDirectoryId(1L).setParentId(0L).setCount(0L).setName(
                AppContext.get().getString(R.string.miyun_classify_collection)
        );
        MessageManager.getInstance().addOneClassifyItem(collectionClassify);

        view.refreshListView(
                MessageManager.getInstance().getClassifyItemList());
    }

    /**
     * Returns a directory carrying only the name and the server id, or null when the server
     * returns an id of 0 or less.
     */
    private Directory createClassify(String name) {

        AppLogger.i(TAG, "start crate classify from server:" + name);

        long directoryId = MessageManager.getInstance().createClassifyFromServer(name);
        if (directoryId > 0) {

            Directory directory = new Directory();
            directory.setName(name);
            directory.setDirectoryId(directoryId);

            return directory;
        }

        return null;
    }

    private ArrayList<Directory> loadClassifyList() {

        AppLogger.i(TAG, "start get classify from server");

        List<Akeychat.MiyunDirectory> classifies = MessageManager.getInstance().queryClassifyFromServer();

        ArrayList<Directory> result = new ArrayList<>();

        // Only a null reply gets the two built-in directories; an empty reply gives an empty list.
        if (classifies == null) {

            Directory defaultClassify = new Directory();
            defaultClassify.setDirectoryId(0L).setParentId(0L).setCount(0L).setName(
                    AppContext.get().getString(R.string.miyun_classify_default)
            );
            result.add(defaultClassify);

            Directory collectionClassify = new Directory();
            collectionClassify.setDirectoryId(1L).setParentId(0L).setCount(0L).setName(
                    AppContext.get().getString(R.string.miyun_classify_collection)
            );
            result.add(collectionClassify);

        } else {
            for (Akeychat.MiyunDirectory tmpClassify : classifies) {

                // Copies name, count, id and parent id from each server entry, keeping the server
                // order.
                Directory directory = new Directory();
                directory.setName(tmpClassify.getName());
                directory.setCount(tmpClassify.getCount());
                directory.setDirectoryId(tmpClassify.getDirectoryId());
                directory.setParentId(tmpClassify.getParentDirectoryId());

                result.add(directory);
            }
        }

        return result;
    }

    @Override
    public void destory() {
        // Each observer is disposed only if its operation was started at least once.
        if(fetchListener!=null) fetchListener.dispose();
        if(createListener!=null) createListener.dispose();
        if(deleteListener!=null) deleteListener.dispose();
        if(modifyListener!=null) modifyListener.dispose();
        if(nameCheckListener!=null) nameCheckListener.dispose();
        if(capacityListener!=null) capacityListener.dispose();
    }

    @Override
    public void queryMiyunCapacity() {
        // The observer handles only onNext and passes the entry to the view unchanged.
        capacityListener = new SafeObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onNext(Map.Entry<Long, Long> longEntry) {
                view.refreshMiyunCapacity(longEntry);
            }
        };
        Observable.create((ObservableOnSubscribe<Map.Entry<Long, Long>>) emitter -> {
            // RxJava 2 refuses null in onNext, so a null reply from the capacity query ends as an
            // error rather than a view refresh.
            emitter.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(null));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(capacityListener);
    }
}
