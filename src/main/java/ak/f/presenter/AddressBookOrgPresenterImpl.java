/*
 * Drives an organisation-tree address book: it loads departments page by page, or searches public
 * users by keyword, on an io thread and hands the results to the view on the main thread. All
 * queries share one subscriber and one loading flag, so a new query disposes the previous observer
 * and a query made while another is loading is dropped. dataList is the list object given to
 * view.initAdapter at construction; the presenter clears and scans it, while new rows go to the
 * view through fillData and fillDataInSearchMode. The counting helpers walk dataList expecting
 * each department row to be followed by its users.
 */
package ak.f.presenter;

import app.R;
import app.im.module.Department;
import app.im.module.PublicUserPage;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.AddressBookOrgView;
import app.chat.utils.AppLogger;
import ak.presenter.AddressBookView;
import ak.rx.SafeObserver;
import app.smack.PublicUserDepartmentIQ;
import app.util.StringUtils;


import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AddressBookOrgPresenterImpl implements AddressBookView {

    private final AddressBookOrgView view;
    private String logTag = "IAddressBookOrgArchPresenterImpl";
    private SafeObserver subscriber;

    /**
     * Rows requested per page, for both department and keyword queries.
     */
    private final int pageSize = 20;
    /**
     * The same list object is passed to view.initAdapter; the presenter clears it on a root or
     * refresh load and reads it in the counting helpers.
     */
    private List<Object> dataList;
    /**
     * Search text kept by queryAddressBook so that loadAddressPage reads it for every page.
     */
    public String keyword;
    /**
     * Department of the latest queryDepartment call.
     */
    private long departmentId;

    /**
     * Server-reported user total; loadNextPage compares it with countUsers to decide whether more
     * pages exist.
     */
    private long totalUserCount;
    /**
     * Prevents overlapping requests; set when a request starts and cleared in each observer
     * callback and in cancelQuery.
     */
    private boolean loading;

    /**
     * 构造函数
     *
     * @param v 视图
     */
    public AddressBookOrgPresenterImpl(AddressBookOrgView v) {
        view = v;

        dataList = new ArrayList<>();
        setupAdapter();

    }




    private void setupAdapter() {
        view.initAdapter(dataList);
    }


    @Override
    public void queryDepartment(final long departmentId, boolean dialog) {

        if (dialog) view.showQueryingDialog();
        // A query arriving while another is running is ignored, not queued.
        if (loading) {
            AppLogger.w(logTag, "loading address book");
            return;
        }
        loading = true;
        // Disposing the old observer keeps its late results away from the view.
        if (subscriber != null) {
            subscriber.dispose();
        }
        this.departmentId = departmentId;

        subscriber = new SafeObserver<PublicUserDepartmentIQ>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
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
                // Department 0 is the root: its reply sets the overall user total and empties the
                // list, while other departments leave existing rows and only pass their own rows
                // to fillData.
                if (departmentId == 0) {
                    totalUserCount = result.getTotalCount();
                    view.setTotalUser(totalUserCount);
                    dataList.clear();
                    view.notifyDataSetChanged();
                }
                List<Object> users = result.departments;
                if (users != null) {
                    // The department id turned into a string serves as the fillData key, telling
                    // the view which node the rows belong to.
                    String key = departmentId + StringUtils.getEmptyString();
                    view.fillData(key, users);
                }
            }
        };
        Observable<PublicUserDepartmentIQ> result = null;
        // Ids of zero or below pass true as the last argument and positive ids pass false; both
        // fetch page 1 with pageSize rows.
        if (departmentId <= 0) {
            result = UserManager.getInstance().queryDepartment(this.departmentId, 1, pageSize, true);
        } else {
            result = UserManager.getInstance().queryDepartment(this.departmentId, 1, pageSize, false);
        }

        result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void queryAddressBook(final String name,boolean dialog) {

        this.keyword = name;
        // A new search starts at page 0 with refresh set, so the earlier results are cleared when
        // the reply arrives.
        loadAddressPage(0,dialog, true);
    }

    @Override
    public void loadAddressPage(int page , boolean dialog , boolean refresh) {
        if (dialog) view.showQueryingDialog();
        if (loading) {
            AppLogger.w(logTag, "loading address book");
            return;
        }
        loading = true;
        if (subscriber != null) {
            subscriber.dispose();
        }
        subscriber = new SafeObserver<PublicUserPage>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                // Status 3 is passed on failure here and in loadNextPage, while status 2 is passed
                // once everything is loaded.
                view.setLoadStatus(3, null, 16842960L);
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
                totalUserCount = result.totalCount;
                List<User> users = result.users;
                // Only a refresh clears the list; later pages leave earlier rows in place.
                if (refresh){
                    dataList.clear();
                    view.notifyDataSetChanged();
                }
                if (users != null) {
                    view.fillDataInSearchMode(keyword,users);
                }
            }
        };
        Observable.create((ObservableOnSubscribe<PublicUserPage>) emitter -> {
            // Runs the blocking search on the io thread and reads keyword when it runs, not when
            // the call was made.
            PublicUserPage res = UserManager.getInstance().queryPublicUser(keyword, page, pageSize, true);
            emitter.onNext(res);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void cancelQuery() {
        if (subscriber != null) {
            subscriber.dispose();
            // Resetting loading lets the next query start right away.
            loading = false;
        }
    }

    /**
     * 获取某部门下的用户数量
     *
     * @param position Department在list中的位置
     * @param org      要查找用户数量的部门
     * @return 用户数量
     */
    @Override
    public int getChildUserCount(int position, Department org) {
        // Root with no department: every row counts. Otherwise the loop scans forward from
        // position, counting Users whose department, compared as a string, equals
        // org.departmentId, and stops at the first User of org's parent or the first Department
        // sharing org's parent. Example: rows [A, u1(A), u2(A), B] where A and B share a parent;
        // starting at 1 gives 2. Started at org's own row, the loop stops there at once, because
        // org shares its own parent.
        if (position == 0 && org == null) return dataList.size();
        int count = 0;
        Object o;
        for (int i = position; i < dataList.size(); i++) {
            o = dataList.get(i);
            if (o instanceof User) {
                User user = (User) o;
                if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(org.departmentId)) {
                    count++;
                } else if ((user.getmDepartment() + StringUtils.getEmptyString()).equals(org.parentDepartmentId)) {
                    return count;
                }
            } else if (o instanceof Department) {
                Department department = (Department) o;
                if (department.getmParentId().equals(org.getmParentId())) return count;
            }
        }

        return count;
    }

    @Override
    public void destroy() {
        if (subscriber != null) subscriber.dispose();
    }

    /**
     * 获取加载的用户总数
     *
     * @return
     */
    private long countUsers() {
        // Counts only User rows, skipping Department rows, so the count can be compared with the
        // server's user total.
        if (dataList == null) return 0;
        long count = 0;
        for (Object user : dataList) {
            if (user instanceof User) count++;
        }
        return count;
    }

    /**
     * 获取某个部门的位置
     *
     * @param org 部门
     * @return 位置，-1表示未找到
     */
    @Override
    public int getOrgPosition(Department org) {
        // Tries object equality first, then falls back to matching getmId; returns -1 if neither
        // finds the department.
        int position = dataList.indexOf(org);
        if (position != -1) {
            return position;
        }
        for (Object o : dataList) {
            if (o instanceof Department) {
                Department department = (Department) o;
                if (department.getmId().equals(org.getmId())) {
                    return dataList.indexOf(o);
                }
            }
        }
        return position;
    }

    /**
     * 加载下一页数据
     *
     * @param departmentId 部门id
     * @param pageNumber   page index
     */
    @Override
    public void loadNextPage(final long departmentId, int pageNumber) {
        AppLogger.i(logTag, "total count is:" + totalUserCount + ",current size:"
                + dataList.size());
        // Paging stops once the User rows reach the server total: with a total of 45, holding 40
        // continues and holding 45 sends status 2 for this department.
        if (totalUserCount <= countUsers()) {
            AppLogger.w(logTag, "load all users do not need load more");
            view.setLoadStatus(2, null, departmentId);
            return;
        }
        if (loading) {
            AppLogger.w(logTag, "loading next page address book");
            return;
        }
        loading = true;
        if (subscriber != null) {
            subscriber.dispose();
        }
        final String key = departmentId + StringUtils.getEmptyString();
        subscriber = new SafeObserver<PublicUserDepartmentIQ>() {

            @Override
            public void onError(Throwable e) {
                loading = false;
                e.printStackTrace();
                view.showToast(R.string.load_err_try_later);
                view.dismissQueryingDialog();
                view.setLoadStatus(3, null, departmentId);
            }

            @Override
            public void onComplete() {
                view.dismissQueryingDialog();
                loading = false;
            }

            @Override
            public void onNext(PublicUserDepartmentIQ result) {
                loading = false;
                List<Object> userList = result.departments;
                view.dismissQueryingDialog();
                view.fillData(key, userList);
            }
        };
        // pageNumber is passed through unchanged, with pageSize rows and false as the last flag.
        UserManager.getInstance().queryDepartment(
                departmentId, pageNumber, pageSize, false)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * 返回用户总数
     *
     * @return 用户总数
     */
    @Override
    public long getTotalUserCount() {
        return totalUserCount;
    }

    /**
     * 返回没有部门的用户数量
     *
     * @return 数量
     */
    @Override
    public int getNoOrgUserCount() {
        if (dataList == null) return 0;
        int count = 0;
        // Walks back from the end, counting the trailing User rows until the first Department:
        // [Dept, u1, Dept, u2, u3] gives 2.
        for (int i = dataList.size() - 1; i >= 0; i--) {
            Object o = dataList.get(i);
            if (o instanceof User) count++;
            else if (o instanceof Department) break;
        }
        return count;
    }

}
