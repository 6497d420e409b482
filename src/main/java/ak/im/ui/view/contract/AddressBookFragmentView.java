package ak.im.ui.view.contract;

import app.im.module.User;

import java.util.List;
import java.util.Set;

/**
 * The address book page as its presenter sees it: the user list, the paging state and the picks
 * of select mode.
 */
public interface AddressBookFragmentView {
    void showQueryingDialog();

    void dismissQueryingDialog();

    void initAdapter(List<User> userList, Set<String> restrictedJids);

    void notifyDataSetChanged();

    void setLoadStatus(int status, long totalUsers, String query);

    void setTotalUser(long totalUser);

    void refreshViewAfterClickItem(int position, int prePosition);

    void doSomethingAfterClickUserInDisplayMode(User user);

    void updateConfirmBtnStatus(int userCount);
}
