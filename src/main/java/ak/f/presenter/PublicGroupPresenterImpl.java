/*
 * Searches public groups by keyword and pages through the results for a list screen.
 * queryPublicGroup starts a new search from the first page and replaces the shown list, while
 * loadNextPage appends the next page for the same keyword; both call GroupManager on the io
 * scheduler and update the view on the main thread. The groups list is handed to the view once, in
 * the constructor, and afterwards is only cleared or appended to in place, each change followed by
 * notifyDataSetChanged. The loading flag and the single queryObserver field let only one request
 * run at a time.
 */
package ak.f.presenter;

import app.im.module.Group;
import app.im.module.GroupsResult;
import app.im.sdk.manager.GroupManager;
import ak.im.ui.view.contract.GroupView;
import app.chat.utils.AppLogger;
import ak.presenter.PublicGroupView;


import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ak.rx.SafeObserver;

import java.util.ArrayList;
import java.util.List;

public class PublicGroupPresenterImpl implements PublicGroupView {

    /**
     * Number of groups requested by each call to GroupManager.
     */
    private final int pageSize = 20;
    private String TAG = "IPublicGroupPresenterImpl";
    private final GroupView view;
    private SafeObserver queryObserver;
    /**
     * Total number of matches reported by the latest search; loadNextPage compares it with
     * groups.size() to tell when every match is loaded.
     */
    private long totalCount;
    private List<Group> groups;
    /**
     * True while a request is running; the terminal callbacks and cancelQuery reset it, and both
     * query methods return early while it is set.
     */
    private boolean loading;
    /**
     * Kept so that loadNextPage repeats the keyword of the latest search.
     */
    private String queryKeyword;

    public PublicGroupPresenterImpl(GroupView view) {
        this.view = view;
        groups = new ArrayList<>();
        initAdapter();
    }

    private void initAdapter() {
        view.initAdapter(groups);
    }

    @Override
    public void queryPublicGroup(String content, boolean showDialog) {
        if (showDialog) {
            view.showQueringDialog();
        }
        // A second search while one is running is ignored, not queued.
        if (loading) {
            AppLogger.w(TAG, "loading public group");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        if (queryObserver != null) {
            queryObserver.dispose();
        }
        queryKeyword = content;
        queryObserver = new SafeObserver<GroupsResult>() {

            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueringDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueringDialog();
                loading = false;
            }

            @Override
            public void onNext(GroupsResult result) {
                loading = false;
                view.dismissQueringDialog();
                if (result == null) {
                    AppLogger.w(TAG, "query result is empty");
                    return;
                }
                totalCount = result.totalCount;
                view.setTotalUser(totalCount);
                List<Group> list = result.groups;

                AppLogger.i(TAG, "query public-group result.total count:" + result.totalCount + ",groups size:" + (list == null ? 0 : list.size()));
                // The same list instance given to initAdapter is cleared before the new results
                // are added, so a new search replaces earlier results instead of extending them.
                groups.clear();
                if (list == null) {
                    AppLogger.w(TAG, "groups is null");
                    return;
                } else if (list.size() == 0) {
                    view.notifyDataSetChanged();
                    view.setLoadStatus(3, queryKeyword);
                    return;
                }
                groups.addAll(list);
                view.notifyDataSetChanged();
                // When the first page already holds every match, for example 12 of a total of 12,
                // status 2 is set at once.
                if (list.size() == totalCount) {
                    view.setLoadStatus(2, null);
                }
            }
        };
        Observable.create(emitter -> {
            GroupsResult result = GroupManager.getInstance().queryPublicGroup(queryKeyword, 1, pageSize, true);
            // A null result is not emitted, so in that case the observer only receives onComplete.
            if (result != null) {
                emitter.onNext(result);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(queryObserver);
    }

    @Override
    public void cancelQuery() {
        // loading is reset only when a request was ever started.
        if (queryObserver != null) {
            queryObserver.dispose();
            loading = false;
        }
    }

    @Override
    public void loadNextPage() {
        AppLogger.i(TAG, "total count:" + totalCount + ",groups size:" + groups.size());
        // With a page size of 20 and a total of 45, pages of 20, 20 and 5 fill the list to 45, so
        // the next call sets status 2 and returns without a request.
        if (totalCount <= groups.size()) {
            AppLogger.w(TAG, "load all public-group do not need load more");
            view.setLoadStatus(2, null);
            return;
        }
        if (loading) {
            AppLogger.w(TAG, "loading next page public-group");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        if (queryObserver != null) {
            queryObserver.dispose();
        }
        queryObserver = new SafeObserver<GroupsResult>() {

            @Override
            public void onComplete() {
                view.dismissQueringDialog();
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                loading = false;
                e.printStackTrace();
                view.dismissQueringDialog();
            }

            @Override
            public void onNext(GroupsResult result) {
                loading = false;
                view.dismissQueringDialog();
                if (result == null) {
                    AppLogger.w(TAG, "query result is empty");
                    return;
                }
                List<Group> list = result.groups;
                if (list == null) {
                    AppLogger.w(TAG, "groups is null");
                    return;
                }
                groups.addAll(list);
                view.notifyDataSetChanged();
            }

        };
        Observable.create(emitter -> {
            // The start argument is one past the loaded count, so with 20 groups loaded the
            // request passes 21; groups.size() is read on the io thread when the lambda runs.
            GroupsResult result = GroupManager.getInstance().queryPublicGroup(queryKeyword, groups.size() + 1, pageSize, true);
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(queryObserver);
    }

    @Override
    public void destroy() {
        if (queryObserver != null) {
            queryObserver.dispose();
        }
    }

}
