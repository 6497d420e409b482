/*
 * Keeps UserManager's selected-user list in step with selection callbacks, and lets the host
 * activity close with that list cleared.
 */
package ak.im.listener;

import app.im.sdk.manager.UserManager;

import android.app.Activity;

public abstract class UserSelectionCallback implements ContactSelectionListener {
    protected Activity activity;

    public UserSelectionCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void callback(Object user, boolean isSelected) {
        if (!isSelected) {
            UserManager.getInstance().removeSelectedUser(user);
        } else {
            // Checks membership first, so re-selecting a user does not add it twice.
            if (!UserManager.getInstance().isUserSelected(user))
                UserManager.getInstance().addSelectedUserIntoList(user);
        }
    }

    @Override
    public void finishActivityAndClearSelectedData() {
        if (activity != null) {
            // The list is cleared only when an activity exists; with a null activity, nothing
            // happens.
            activity.finish();
            UserManager.getInstance().clearSelectedUserList();
        }
    }
}
