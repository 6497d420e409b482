package ak.presenter;

import app.im.module.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the address book page: queries users by name or department a page at a time,
 * and keeps the users picked in select mode.
 */
public interface AddressBookPresenter {

    void queryAddressBook(String name, boolean dialog);

    void queryDepartment(long departmentId, boolean dialog);

    void loadNextPage();

    void cancelQuery();

    void handleItemClickWhenSelectMode(int position);

    void handleItemClickWhenDisplayMode(int position);

    void handleUserClickWhenSelectMode(User user);

    void handleSelectedItemClick(int position);

    int indexOfUser(User user);

    void removeSelectedUser(User user);

    /**
     * The picked users (the list holds User objects).
     */
    List getSelectedUser();

    ArrayList<String> getSelectedUserJidList();

    void destroy();
}
