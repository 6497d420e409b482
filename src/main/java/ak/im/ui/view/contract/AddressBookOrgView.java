package ak.im.ui.view.contract;

import app.im.module.User;

import java.util.List;

/**
 * The organisation tree page of the address book as its presenter sees it: departments and
 * users by department, or the users found by a search.
 */
public interface AddressBookOrgView extends ToastView {
    void showQueryingDialog();

    void dismissQueryingDialog();

    void initAdapter(List<Object> datas);

    void notifyDataSetChanged();

    void setLoadStatus(int status, String loadMoreText, long departmentId);

    void setTotalUser(long count);

    void fillData(String departmentId, List<Object> data);

    void fillDataInSearchMode(String query, List<User> users);
}
