/*
 * Turns a login result into feedback on a LoginResultView. handleLoginResult maps the status code
 * of a LoginResult to a result dialog, an upgrade hint dialog or, for code 901, a launch of
 * UserConflictActivity, and falls back to string resources for some codes when the server
 * description is empty. checkLoginStatusAndHintIfNecessary reads the login code kept by
 * ConnectionManager and shows the conflict hint for 901, and destroy dismisses the result dialog.
 * All output goes through the view given to the constructor.
 */
package ak.f.presenter;

import app.AppContext;
import app.R;
import app.im.sdk.manager.ConnectionManager;
import app.smack.LoginResult;
import app.chat.utils.StringUtils2;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.view.contract.LoginResultView;
import ak.presenter.LoginView;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class BaseLoginPresenter extends BasePresenter implements LoginView {
    private String TAG = "ILoginPresenterImpl";
    /**
     * Receives every dialog this presenter shows; for code 901 it is also cast to Context, so that
     * path needs a view that is a Context.
     */
    private LoginResultView view;

    public BaseLoginPresenter(LoginResultView view) {
        this.view = view;
    }

    @Override
    public boolean handleLoginResult(LoginResult loginResult) {
        int statusCode = loginResult.code;
        String description = loginResult.description;
        // For 403 (account lock) and 12 (app too old) an empty server description is replaced by a
        // local string, so the dialog never shows blank text.
        if (403 == statusCode) {
            if (!TextUtils.isEmpty(description)) view.showLoginResultDialog(description);
            else view.showLoginResultDialog(StringUtils2.getStrByResId(R.string.account_lock));
        } else if (12 == statusCode) {
            if (!TextUtils.isEmpty(description)) view.showUpgradeHintDialog(description);
            else view.showUpgradeHintDialog(StringUtils2.getStrByResId(R.string.app_too_old));
        } else if (902 == statusCode) {
            // Codes 902, 900 and 903 show the server description as is, even when it is empty.
            view.showLoginResultDialog(description);
        } else if (900 == statusCode) {
            view.showLoginResultDialog(description);
        } else if (903 == statusCode) {
            view.showLoginResultDialog(description);
        } else if (904 == statusCode) {
            // For 904 the local deleted-user text fills an empty description before the dialog is
            // shown.
            if (TextUtils.isEmpty(description))
                description = StringUtils2.getStrByResId(R.string.deleted_user);
            view.showLoginResultDialog(description);
        } else if (901 == statusCode) {
            Intent intent = new Intent();
            // The cast means the view must be a Context here; otherwise this line throws
            // ClassCastException.
            intent.setClass((Context) view, UserConflictActivity.class);
            intent.putExtra("reason", com.asim.protobuf.Akeychat.SessionEndReason.forNumber(statusCode));
            intent.putExtra("description", description);
            // NEW_TASK is needed because the activity is started from the application context on
            // the next line rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.get().startActivity(intent);
        } else if (401 == statusCode) {
            // For 401 nothing is shown when the description is empty; codes 441 and 814 to 816
            // below show it unconditionally.
            if (!TextUtils.isEmpty(description)) view.showLoginResultDialog(description);
        } else if ((441 == statusCode)
                | (814 == statusCode)
                | (815 == statusCode)
                | 816 == statusCode)
                view.showLoginResultDialog(description);
        // Returns true for every code, including codes no branch matches, which produce no
        // feedback at all.
        return true;
    }

    @Override
    public void destroy() {
        view.dismissLoginResultDialog();
    }

    @Override
    public void checkLoginStatusAndHintIfNecessary() {
        // Only code 901 leads to a hint; any other stored login code leaves the view untouched.
        int loginCode = ConnectionManager.getLoginCode();

        if (901 == loginCode) {
            String description = ConnectionManager.Companion.getInstance().getConflictHint();
            // An empty conflict hint from the connection manager falls back to the
            // logged-in-on-another-device text.
            if (TextUtils.isEmpty(description))
                description = StringUtils2.getStrByResId(R.string.your_account_is_logged_in_other_device);
            view.showLoginResultDialog(description);
        }
    }
}
