/*
 * Changes the account password on the current XMPP connection in the background. On success it
 * saves the password locally and closes the calling screen. The progress dialog is shown and
 * dismissed through the IBaseActivity, while the toasts and finish go through the ActivitySupport.
 * changePassword turns the outcome into an integer code, and onPostExecute maps that code to a
 * toast.
 */
package ak.im.task;

import app.AppContext;
import app.R;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.IBaseActivity;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;

public class PasswordModifyTask extends AsyncTask<String, Integer, Integer> {
    private IBaseActivity activity;
    private ActivitySupport activitySupport;
    /**
     * The application context, used only for the strings of the progress dialog.
     */
    private Context context;
    private String password;

    public PasswordModifyTask(ActivitySupport activitySupport, String password, IBaseActivity activity) {
        this.activity = activity;
        this.activitySupport = activitySupport;
        this.context = AppContext.get();
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        String title = context.getResources().getString(R.string.please_wait);
        String hint = context.getResources().getString(R.string.in_modify_pwd);
        activity.showPGDialog(title,hint);
        super.onPreExecute();
    }

    /**
     * Any params passed to execute are ignored; the password comes from the constructor.
     */
    @Override
    protected Integer doInBackground(String... params) {
        return changePassword();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // Dismissed first, so every code closes the dialog, including codes that show no toast.
        activity.dismissPGDialog();
        AppLogger.i("PasswordModifyTask","modify pwd result:"+errorCode);
        // changePassword returns 0 on success, 6 for XMPPException and 7 for any other exception.
        // Code 5 shows the same message as 6. Any other code shows no toast.
        switch (errorCode) {
            case 0:
                Toast.makeText(activitySupport, activitySupport.getResources()
                                .getString(R.string.password_alter_success),
                        Toast.LENGTH_SHORT).show();
                if (activitySupport != null)
                    activitySupport.finish();

                break;

            case 5:
            // XMPPException
            case 6:
                Toast.makeText(activitySupport, activitySupport.getResources()
                                .getString(R.string.message_server_unavailable),
                        Toast.LENGTH_SHORT).show();
                break;

            case 7:
                Toast.makeText(activitySupport, activitySupport.getResources()
                                .getString(R.string.unrecoverable_error),
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
        super.onPostExecute(errorCode);
    }

    private Integer changePassword() {
        // Smack's AccountManager from the in-band registration extension, bound to the connection
        // that ConnectionManager currently holds.
        try {
            AccountManager accountManager =
                    AccountManager.getInstance(ConnectionManager.Companion.getInstance().getConnection());
            accountManager.changePassword(password);
            // Saved locally only after the server accepted the change, so a failed change leaves
            // the stored password as it was.
            AppConfigManager.getInstance().savePassword(password);
            return 0;
        } catch (Exception e) {
            // An XMPPException or any subclass of it gives 6 and the "server unavailable" toast;
            // any other exception, such as a runtime failure, gives 7.
            if (e instanceof XMPPException)
                return 6;
            return 7;
        }
    }
}
