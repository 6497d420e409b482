/*
 * Declares address-book lookups by text, by department id and by page. It also declares
 * per-department paging, user counts for a department, for users without an organization and for
 * the whole book, and cancelQuery and destroy to stop work.
 */
package ak.presenter;

import app.im.module.Department;

public interface AddressBookView {

    void queryAddressBook(String queryText, boolean mFirstTimeBinding);

    void queryDepartment(long departmentId, boolean mFirstTimeBinding);

    void loadAddressPage(int pageNum, boolean mFirstTimeBinding, boolean isSearching);

    void loadNextPage(long departmentId, int pageNum);

    int getOrgPosition(Department department);

    int getChildUserCount(int selectedGroupIndex, Department department);

    int getNoOrgUserCount();

    long getTotalUserCount();

    void cancelQuery();

    void destroy();
}
