/*
 * Backs a flat, selectable user list: it searches public users by keyword or lists a department's
 * users, pages further results into userList, and routes clicks either to display handling or to
 * the selection kept by UserManager. Search and department queries share subscriber, loading and
 * departmentId; when departmentId is null, loadNextPage pages the keyword search, otherwise it
 * pages the department. Each request disposes the previous observer, runs on an io thread and
 * reports on the main thread. When a group name is given, that group's members and the current
 * user cannot be selected.
 */
package ak.f.presenter;

import ak.im.listener.ContactSelectionListener;
import app.im.module.Group;
import app.im.module.PublicUserPage;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.AddressBookFragmentView;
import app.chat.utils.AppLogger;
import ak.presenter.AddressBookPresenter;
import ak.rx.SafeObserver;
import app.smack.PublicUserDepartmentIQ;


import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AddressBookPresenterImpl implements AddressBookPresenter {

    private final AddressBookFragmentView view;
    private String logTag = "IAddressBookPresenterImpl";
    private SafeObserver subscriber;

    private final int pageSize = 20;
    /**
     * Passed to view.initAdapter and filled here; its size also sets where the next page starts,
     * as size + 1.
     */
    private List<User> userList;
    public String groupName;
    /**
     * Null when no group name is given or the group is not found; then only the current user is
     * blocked from selection.
     */
    private Set<String> groupMemberNames;
    private String keyword;
    // Set by queryDepartment and cleared by queryAddressBook, so that loadNextPage pages the same
    // query.
    private Long departmentId;

    private long totalUserCount;
    private boolean loading;
    /**
     * Set when a search's first page already holds every user or a later page comes back empty;
     * loadNextPage checks it together with the size test.
     */
    private boolean allLoaded;

    /**
     * 构造函数
     *
     * @param v 视图
     */
    public AddressBookPresenterImpl(AddressBookFragmentView v, String groupName) {
        view = v;
        this.groupName = groupName;
        userList = new ArrayList<>();
        setupAdapter();
    }

    private void setupAdapter() {
        if (!TextUtils.isEmpty(groupName)) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            if (group != null) {
                groupMemberNames = group.getMemberNamesSet();
            }
        }
        view.initAdapter(userList, groupMemberNames);
    }


    @Override
    public void queryAddressBook(final String name, boolean dialog) {

        if (dialog) view.showQueryingDialog();
        if (loading) {
            AppLogger.w(logTag, "loading address book");
            return;
        }
        loading = true;
        // Status 1 marks loading before the request starts.
        view.setLoadStatus(1, 0L, null);
        if (subscriber != null) {
            subscriber.dispose();
        }

        this.keyword = name;
        // Clearing departmentId makes loadNextPage page this search rather than an earlier
        // department.
        this.departmentId = null;
        subscriber = new SafeObserver<PublicUserPage>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                loading = false;
            }

            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onNext(PublicUserPage result) {
                loading = false;
                view.dismissQueryingDialog();

                if (result == null) {
                    AppLogger.w(logTag, "query result is empty");
                    return;
                }
                totalUserCount = result.totalCount;
                // A new result resets paging and replaces the whole list.
                allLoaded = false;
                userList.clear();
                view.setTotalUser(totalUserCount);
                List<User> users = result.users;
                if (users == null) {
                    AppLogger.w(logTag, "users is null");
                    view.notifyDataSetChanged();
                    // No user list in the reply: status 3 is sent with the total and the search
                    // text.
                    view.setLoadStatus(3, totalUserCount, name);
                } else {
                    userList.addAll(users);
                    view.notifyDataSetChanged();
                    // The first page already holds everything, e.g. a total of 12 with 12
                    // returned, so paging is marked done.
                    if (users.size() == totalUserCount) {
                        allLoaded = true;
                        view.setLoadStatus(2, totalUserCount, null);
                    }
                }
            }
        };
        Observable.create((ObservableOnSubscribe<PublicUserPage>) emitter -> {
            PublicUserPage res = UserManager.getInstance().queryPublicUser(keyword, 1, pageSize, true);
            emitter.onNext(res);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void cancelQuery() {
        if (subscriber != null) {
            subscriber.dispose();
            loading = false;
        }
    }

    /**
     * 加载下一页数据
     */
    @Override
    public void loadNextPage() {
        AppLogger.i(logTag, "total count is:" + totalUserCount + ",current size:"
                + userList.size());
        // Stops when the list size reaches the total or an empty page has set allLoaded; with a
        // total of 45 and 40 held, loading continues.
        if (totalUserCount <= userList.size() || allLoaded) {
            AppLogger.w(logTag, "load all users do not need load more");
            view.setLoadStatus(2, totalUserCount, null);
            return;
        }
        if (loading) {
            AppLogger.w(logTag, "loading next page address book");
            return;
        }
        loading = true;
        view.setLoadStatus(1, 0L, null);
        if (subscriber != null) {
            subscriber.dispose();
        }
        subscriber = new SafeObserver<PublicUserPage>() {

            @Override
            public void onError(Throwable e) {
                loading = false;
                e.printStackTrace();
                view.dismissQueryingDialog();
            }

            @Override
            public void onComplete() {
                view.dismissQueryingDialog();
                loading = false;

            }

            @Override
            public void onNext(PublicUserPage result) {
                loading = false;
                if (result == null) {
                    AppLogger.w(logTag, "query result is empty");
                    return;
                }
                List<User> users = result.users;
                if (users == null) {
                    AppLogger.w(logTag, "users is null");
                } else {
                    view.dismissQueryingDialog();
                    userList.addAll(users);
                    // An empty page is taken as the end of the data even if the list is still
                    // below the total.
                    if (users.size() == 0) {
                        allLoaded = true;
                        view.setLoadStatus(2, totalUserCount, null);
                    } else {
                        view.notifyDataSetChanged();
                    }
                }
            }
        };
        Observable.create((ObservableOnSubscribe<PublicUserPage>) emitter -> {
            PublicUserPage res;
            if (departmentId == null) {
                // The start value is userList.size() + 1; the first query passed 1, so with 20
                // rows held the next request passes 21.
                res = UserManager.getInstance().queryPublicUser(keyword, userList.size() + 1, pageSize, true);
            } else {
                res = new PublicUserPage();
                // blockingFirst waits for the department Observable inside this io task, and its
                // rows are wrapped in a PublicUserPage through an unchecked cast to the user list.
                res.users = (List) UserManager.getInstance().queryDepartment(departmentId, userList.size() + 1, pageSize, false).blockingFirst().departments;
            }
            emitter.onNext(res);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    @Override
    public void destroy() {
        if (subscriber != null) subscriber.dispose();
    }


    @Override
    public void handleItemClickWhenSelectMode(int position) {
        // position indexes userList directly.
        User user = userList.get(position);
        handleUserClickWhenSelectMode(user);
    }

    @Override
    public void handleItemClickWhenDisplayMode(int position) {
        User user = userList.get(position);
        view.doSomethingAfterClickUserInDisplayMode(user);
    }


    /**
     * 查找用户在列表中的位置
     *
     * @param user 要查找的用户
     * @return 用户在列表中的位置，若找不到返回-1
     */
    @Override
    public int indexOfUser(User user) {
        // Equality first, then a match by name, so a different User object for the same account
        // still finds its row; -1 if neither matches.
        int index = userList.indexOf(user);
        int count;
        if (index == -1) {
            count = userList.size();
            for (int i = 0; i < count; i++) {
                User u = userList.get(i);
                if (u.getName().equals(user.getName())) return i;
            }
        }
        return index;
    }

    /**
     * 选择了哪个用户
     *
     * @param user 用户
     */
    @Override
    public void handleUserClickWhenSelectMode(User user) {
        // The row is looked up before the selection changes and is refreshed at the end.
        int p = indexOfUser(user);
        ArrayList<ContactSelectionListener> listeners = UserManager.getInstance().getUserSelectListeners();
        // A selected user is removed and listeners are told false. An unselected user only makes
        // listeners be called with true, unless it is the current user or already a group member,
        // in which case the method returns without refreshing.
        if (UserManager.getInstance().isUserSelected(user)) {
            removeSelectedUser(user);
            if (listeners != null) {
                for (ContactSelectionListener l : listeners) {
                    l.callback(user, false);
                }
            }
        } else {
            if (AppConfigManager.getInstance().getUsername().equals(user.getName())
                    || (groupMemberNames != null && groupMemberNames.contains(user.getName()))) {
                AppLogger.w(logTag, "user is already in the group." + "user name:" + user.getName());
                return;
            }
            if (listeners != null) {
                for (ContactSelectionListener l : listeners) {
                    l.callback(user, true);
                }
            }
        }

        // Passes -1 as the second argument.
        view.refreshViewAfterClickItem(p, -1);
    }


    @Override
    public void handleSelectedItemClick(int position) {
        // position indexes UserManager's selected list, not userList, and the entry is cast to
        // User.
        User user = (User) UserManager.getInstance().getSelectedUserList().get(position);
        handleUserClickWhenSelectMode(user);
    }

    @Override
    public void removeSelectedUser(User user) {
        UserManager.getInstance().removeSelectedUser(user);
    }

    @Override
    public List<Object> getSelectedUser() {
        return UserManager.getInstance().getSelectedUserList();
    }

    @Override
    public ArrayList<String> getSelectedUserJidList() {
        ArrayList<String> ls = new ArrayList<>();
        if (ls != null) {
            // JIDs come out in the order of UserManager's selected list.
            for (User u : (ArrayList<User>) (ArrayList) UserManager.getInstance().getSelectedUserList()) {
                ls.add(u.getJID());
            }
        }
        return ls;
    }

    @Override
    public void queryDepartment(long departmentId, boolean dialog) {
        if (dialog) view.showQueryingDialog();
        if (loading) {
            AppLogger.w(logTag, "loading address book");
            return;
        }
        loading = true;
        view.setLoadStatus(1, 0L, null);
        if (subscriber != null) {
            subscriber.dispose();
        }
        // Stored so that loadNextPage pages this department.
        this.departmentId = departmentId;
        subscriber = new SafeObserver<PublicUserDepartmentIQ>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                loading = false;
            }

            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onNext(PublicUserDepartmentIQ result) {
                loading = false;
                view.dismissQueryingDialog();

                if (result == null) {
                    AppLogger.w(logTag, "query result is empty");
                    return;
                }
                // The total comes from the department reply, replacing any search total.
                totalUserCount = result.getTotalCount();
                userList.clear();
                List<Object> users = result.departments;
                if (users == null) {
                    AppLogger.w(logTag, "users is null");
                    view.notifyDataSetChanged();
                    view.setLoadStatus(3, totalUserCount, "" + departmentId);
                } else {

                    for (Object user : users) {
                        // Each department row is cast to User, because userList holds only users.
                        userList.add((User) user);
                    }

                    view.notifyDataSetChanged();
                    // Same test as in the search path: a first page holding the whole total sends
                    // status 2.
                    if (users.size() == totalUserCount) {
                        view.setLoadStatus(2, totalUserCount, null);
                    }
                }
            }
        };
        // Always requests page 1 with pageSize rows and false as the last flag.
        UserManager.getInstance().queryDepartment(
                departmentId, 1, pageSize, false)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

}
