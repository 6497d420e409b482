/*
 * Shows the organization address book as a RecyclerView tree of department, user and load-status
 * rows, and switches to a flat user list while the search box holds text. Search text, Enter
 * presses and row clicks all go to the presenter, which is built with this fragment as its view
 * and reports back through initAdapter, fillData, setLoadStatus and the dialog and count hooks.
 * The static queryMode, set by the search observer, decides whether a load-more click pages
 * through a department or through search results. initAdapter must run before fillData,
 * fillDataInSearchMode and setLoadStatus, because they use the adapter without a null check.
 */
package ak.im.ui.activity;

import app.R;
import app.im.module.Department;
import app.im.module.LoadStatusItem;
import app.im.module.User;
import app.im.sdk.manager.OrganizationManager;
import app.im.ui.view.AddressOrgAdapter;
import app.im.ui.view.LoadingDialog;
import ak.im.ui.view.contract.AddressBookOrgView;
import app.chat.utils.AppLogger;
import ak.presenter.AddressBookView;
import ak.f.presenter.AddressBookOrgPresenterImpl;
import ak.rx.SafeObserver;
import app.util.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AddressBookOrgArchFragment extends BaseFragment implements AddressBookOrgView {
    private View rootView;
    private Activity hostActivity;
    private RecyclerView recyclerView = null;
    private EditText searchEditText;

    private AddressOrgAdapter adapter;
    private SafeObserver<CharSequence> searchObserver;
    private LoadingDialog queryingDialog;
    private AddressBookView presenter;
    // 3: browsing the organization tree, 7: search results
    public static int queryMode = 3;
    public String currentQuery;
    public String mode;
    /**
     * Time in ms of the last accepted row click. It starts at 0, so the first click always passes
     * the 500 ms check.
     */
    long lastClickTime;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The host activity is captured once here and later used for the dialog, the adapter and
        // the intents that start activities.
        hostActivity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_address_book_org_arch, container, false);
        initViews(rootView);
        return rootView;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.address_book_listview);

        searchEditText = rootView.findViewById(R.id.search_enterprise_address_book);
        searchObserver = new SafeObserver<CharSequence>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            // A non-blank trimmed string starts a name search and switches to search mode.
            // Clearing the box returns to tree mode and reloads department 0, the id that the
            // click and fillData code treat as the top-level list.
            @Override
            public void onNext(CharSequence sequence) {
                String str = null;
                if (sequence != null) {
                    // Trimming makes text that holds only spaces count as empty, which leads back
                    // to tree mode.
                    str = sequence.toString().trim();
                }
                if (!TextUtils.isEmpty(str)) {
                    presenter.queryAddressBook(str,false);
                    // Later load-more clicks read this value and call loadAddressPage instead of
                    // loadNextPage.
                    queryMode = 7;
                } else {
                    queryMode = 3;
                    presenter.queryDepartment(0,false);
                }
            }
        };
        // skipInitialValue keeps the box's current text from firing a reload when the subscription
        // starts. throttleLast passes only the latest text in each 737 ms window, so several
        // keystrokes inside one window produce one query. Results are delivered on the main thread
        // because the observer ends up updating views.
        RxTextView.textChanges(searchEditText).skipInitialValue().throttleLast(737, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(searchObserver);
        // Enter runs a search at once, without waiting for the throttle, but only when the trimmed
        // text has at least 2 characters. Unlike the text observer, it leaves queryMode unchanged.
        searchEditText.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                String query = searchEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(query) && query.length() >= 2) {
                    presenter.queryAddressBook(query,false);
                }
            }
            // Returning false lets the EditText go on handling the key as usual.
            return false;
        });
        // The presenter is created after both listeners are attached. This works because the
        // listeners only touch it when an event fires after initViews returns.
        presenter = new AddressBookOrgPresenterImpl(this);
        presenter.queryDepartment(0,false);
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }


    @Override
    public void showQueryingDialog() {
        // Without a host activity, no dialog can be built, so the request is only logged.
        if (hostActivity == null) {
            AppLogger.w("AddressBookFragment", "host activity is null");
            return;
        }
        // The dialog is built once and then reused. Cancelling it, for example with back, asks the
        // presenter to stop the running query.
        if (queryingDialog == null) {
            queryingDialog = new LoadingDialog(hostActivity);
            queryingDialog.setOnCancelListener(dialog -> {
                AppLogger.i("AddressBookFragment", "cancel querying address book");
                presenter.cancelQuery();
            });
            queryingDialog.setTitle(getString(R.string.querying_pls_wait));
        }
        queryingDialog.show();
    }

    @Override
    public void dismissQueryingDialog() {
        if (queryingDialog != null && queryingDialog.isShowing()) {
            queryingDialog.dismiss();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Does nothing until initAdapter has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter and its click handling are created only on the first call. A later call does not
     * use its datas list and only attaches the existing adapter if the RecyclerView has none.
     */
    @Override
    public void initAdapter(List<Object> datas) {
        if (adapter == null) {
            adapter = new AddressOrgAdapter(hostActivity, datas, false);
            adapter.setOnClickListener(v -> {
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastClickTime < 500) {//不足0.5秒一次的点击，舍弃
                    return;
                }
                // Only accepted clicks move the timestamp. For taps at 0, 300 and 600 ms, the
                // first is accepted, the second is dropped (300 < 500) and the third is accepted
                // (600 since the first).
                lastClickTime = nowTime;
                // The row's data object is read from the tag of the first of three known child ids
                // that the row layout contains. A row that has none of them is ignored.
                View childView = v.findViewById(R.id.contact_name_txt);
                if (childView == null) {
                    childView = v.findViewById(R.id.name);
                }
                if (childView == null) {
                    childView = v.findViewById(R.id.tv_status);
                }
                if (childView == null) {
                    AppLogger.w("AddressBookFragment", "child view still is null do not continue");
                    return;
                }
                Object obj = childView.getTag();
                Intent intent = new Intent();
                // A user row opens UserInfoActivity, passing the user's JID under "aim_user".
                if (obj instanceof User) {
                    intent.putExtra("aim_user", ((User) obj).getJID());
                    intent.setClass(hostActivity, UserInfoActivity.class);
                    hostActivity.startActivity(intent);
                } else if (obj instanceof Department) {
                    Department org = (Department) obj;
                    // An expanded department is collapsed: its flag is cleared and the adapter
                    // closes the node.
                    if (org.isExpanded()) {
                        org.setExpanded(!org.isExpanded());
                        adapter.closeOrgNode(org.departmentId);
                    } else {
                        // A position of -1 means the department was not found, so the click stops
                        // before any state changes.
                        int p = presenter.getOrgPosition(org);
                        if (p == -1) {
                            AppLogger.w("AddressBookFragment", "illegal p");
                            return;
                        }
                        org.setExpanded(true);
                        adapter.notifyItemChanged(p);
                        // The child departments are inserted as collapsed rows right after the
                        // clicked row. For example, a department at p=4 with two children puts
                        // them at 5 and 6. The presenter is then asked for its users, which arrive
                        // in fillData.
                        List<String> ids = org.getChildIds();
                        List<Object> adds = new ArrayList<>(ids.size());
                        for (String id : ids) {
                            Department o = OrganizationManager.getInstance().getOrganizationById(id);
                            o.setExpanded(false);
                            adds.add(o);
                        }
                        adapter.insertData(adds, p + 1);
                        // departmentId is a String, so a non-numeric id makes Long.parseLong throw
                        // NumberFormatException.
                        presenter.queryDepartment(Long.parseLong(org.departmentId),false);
                    }
                } else if (obj instanceof LoadStatusItem) {
                    LoadStatusItem statusInfo = (LoadStatusItem) obj;
                    // Only statuses 0 and 3 start a further load. Any other status is logged and
                    // ignored.
                    if (statusInfo.getStatus() != 0 && statusInfo.getStatus() != 3) {
                        AppLogger.w("AddressBookFragment", "other status do not load more" + statusInfo.getStatus());
                        return;
                    }
                    int shownUserCount;
                    // Id "0" uses the presenter's count of users with no department. Any other id
                    // counts the user rows that follow its department's row. The next page starts
                    // one past what is shown: with 20 users shown, the request starts at 21.
                    String id = statusInfo.getId();
                    if ("0".equals(id)) {
                        shownUserCount = presenter.getNoOrgUserCount();
                    } else {
                        Department department = OrganizationManager.getInstance().getOrganizationById(id);
                        int p = presenter.getOrgPosition(department);
                        shownUserCount = presenter.getChildUserCount(p + 1, department);
                    }
                    if (queryMode == 3) {
                        presenter.loadNextPage(Long.parseLong(statusInfo.getId()), shownUserCount + 1);
                    } else if (queryMode == 7) {
                        presenter.loadAddressPage(shownUserCount + 1, false,false);
                    }
                }
            });
        }
        // The adapter and a vertical LinearLayoutManager are attached once, on the first call that
        // finds the RecyclerView without an adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
        }
    }

    /**
     * A positive departmentId selects that department's status row, keyed by its mId at level + 1.
     * Zero or a negative id selects the top-level "0" row at level 0. The adapter then applies the
     * new status.
     */
    @Override
    public void setLoadStatus(int status, String load_more_text, long departmentId) {
        LoadStatusItem statusInfo;
        Department org = null;
        if (departmentId > 0) {
            org = OrganizationManager.getInstance().getOrganizationById(departmentId + StringUtils.getEmptyString());
            statusInfo = LoadStatusItem.getLoadStatus(org.getmId(), org.getLevel() + 1);
        } else {
            statusInfo = LoadStatusItem.getLoadStatus("0", 0);
        }
        statusInfo.setStatus(status);
        adapter.updateLoadStatus(statusInfo, org);
    }

    /**
     * Disposing the observer stops throttled text from still reaching the presenter after it has
     * been destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
        if (searchObserver != null && !searchObserver.isDisposed()) {
            searchObserver.dispose();
        }
    }


    /**
     * The cast assumes the host is an AddressBookActivity and throws ClassCastException otherwise.
     * The title is refreshed only while that activity's current index is 0.
     */
    @Override
    public void setTotalUser(long count) {

        //update the total count
        AddressBookActivity addressBookActivity =
                (AddressBookActivity) getActivity();
        if (addressBookActivity == null) {
            return;
        }
        addressBookActivity.setmTotalUsers(count);
        if (addressBookActivity.getmCurrentIndex() == 0) {
            addressBookActivity.setTitleByCurentFragment(0);
        }
    }

    /**
     * Department "0" appends to the flat list. When the list is empty, a status-0 row is added
     * after the data and everything is inserted at 0. Otherwise, a trailing status row gets 2 for
     * an empty page or 0 for a non-empty one, and the new rows go in before it at c - 1.
     */
    @Override
    public void fillData(String departmentId, List<Object> data) {
        if ("0".equals(departmentId)) {
            int c = adapter.getItemCount();
            if (c == 0) {
                LoadStatusItem statusInfo = LoadStatusItem.getLoadStatus("0", 0);
                statusInfo.setStatus(0);
                data.add(statusInfo);
                adapter.insertData(data, c);
            } else {
                Object lv = adapter.getObject(c - 1);
                if (lv instanceof LoadStatusItem) {
                    if (data.size() == 0) {
                        ((LoadStatusItem) lv).setStatus(2);
                    } else {
                        ((LoadStatusItem) lv).setStatus(0);
                    }
                    adapter.notifyItemChanged(c - 1);
                }
                adapter.insertData(data, c - 1);

            }
            // Both branches count user rows without the one status row. With c = 21 (20 users plus
            // status) and 5 new users, 21 + 5 - 1 = 25, so a total of 25 marks the last row with
            // status 2.
            if (presenter.getTotalUserCount() == c + data.size() - 1) {
                Object lv = adapter.getObject(adapter.getItemCount() - 1);
                if (lv instanceof LoadStatusItem) {
                    ((LoadStatusItem) lv).setStatus(2);
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                }
            }
        } else {
            // For a department, its row is located and counted: c is its direct child rows, uc its
            // user rows, oc its child departments, and pc the manager's count excluding direct
            // children. index = p + (c - oc); for example, p=4, c=7, oc=2 gives 9. The row at that
            // index is checked for a status row.
            Department organization = OrganizationManager.getInstance().getOrganizationById(departmentId);
            organization.setExpanded(true);
            int p = adapter.getOrgPosition(organization);
            adapter.notifyItemChanged(p);
            int c = adapter.getOrgNodeDirectChildCount(p + 1, organization);
            int uc = presenter.getChildUserCount(p + 1, organization);
            int oc = organization.getChildIds().size();
            int pc = OrganizationManager.getInstance().getOrgNodeChildCountExceptForDirectChild(organization);
            int index = p + (c - oc);
            Object obj = adapter.getObject(index);
            boolean isObj = obj instanceof LoadStatusItem;
            AppLogger.i("AddressBookFragment", "check some count,c-c:" + c + ",c-u-c:" + uc + ",c-o-c:" + oc +
                    ",pure count:" + pc + ",org-c:" + organization.count + ",data-s:" + data.size() +
                    ",is status:" + isObj);
            // A status row found there is removed. It comes back with status 0 after the new data
            // only while organization.count still exceeds pc + uc + new rows: a count of 50
            // against 10 + 20 + 15 = 45 keeps a load-more row, while 50 drops it.
            if (isObj) {
                adapter.remove(index);
                index--;
                if (organization.count != pc + uc + data.size()) {
                    ((LoadStatusItem) obj).setStatus(0);
                    data.add(obj);
                }
            } else {
                if (organization.count != pc + uc + data.size()) {
                    LoadStatusItem status = LoadStatusItem.getLoadStatus(departmentId, organization.getLevel() + 1);
                    status.setStatus(0);
                    data.add(status);
                }
            }
            adapter.insertData(data, index + 1);
        }
    }

    /**
     * Search results switch the adapter to mode 1 and reuse the "0" path, so each page is appended
     * to the flat list with its trailing status row.
     */
    @Override
    public void fillDataInSearchMode(String query, List<User> users) {
        adapter.setMode(1);
        List<Object> data = new ArrayList<>(users);
        fillData("0", data);
    }
}
