/*
 * Verifies an AKey passcode in the background and, if it is accepted, switches security mode on,
 * then reports an integer code to a ResultCallback. The passcode type given at construction sets
 * the progress message and decides whether a passcode is checked at all: for
 * "akey.passcode.secmode_2" the check is skipped. doInBackground hands its work to activate, and
 * onPostExecute passes the integer to notifyResult, which closes the dialog and calls the
 * listener. The codes are 1 for a rejected passcode while the connection is effective, 2 for an
 * exception or an ineffective connection, and 3 when security mode was switched on.
 */
package ak.im.task;

import app.R;
import ak.im.listener.ResultCallback;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.AppLogger;

import android.app.ProgressDialog;
import android.content.Context;

public class ActivateAkeyPasscodeTask extends BaseTask {
    private Context context;
    private ResultCallback listener;
    private ProgressDialog progressDialog;
    private String passcodeType;


    public ActivateAkeyPasscodeTask(Context context, String type,
                                    ResultCallback listener) {
        this.context = context;
        this.listener = listener;
        this.passcodeType = type;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        // Any type other than the three tested here leaves the dialog without a message.
        if (passcodeType.equals("akey.passcode.secmode_2")) {
            progressDialog.setMessage(context.getText(R.string.waiting_open_secmode));
        } else if (passcodeType.equals("akey.passcode.secmode")
                || passcodeType.equals("akey.passcode.binding")
                ) {
            progressDialog
                    .setMessage(context.getText(R.string.waiting_verify_passcode));
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is always created but is shown only when plain mode is supported;
        // notifyResult cancels it in either case.
        if(AppConfigManager.getInstance().isSupportPlainMode())
            progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The first parameter must be the passcode string, except for secmode_2, where no
        // parameter is read.
        return activate((String[]) objects);
    }


    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Integer) result);
    }

    protected Integer activate(String... objects) {
        boolean passcodeSwitch = true;
        // passcodeSwitch starts as true, so secmode_2 goes straight to enableSecMode without
        // calling active.
        if (!passcodeType.equals("akey.passcode.secmode_2")) {
            try {
                String passcode = objects[0];
                passcodeSwitch = AKeyManager.getInstance().active(passcode);
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }
        if (!passcodeSwitch) {
            // A rejected passcode is blamed on the network when the connection is not effective
            // (code 2), and on the passcode itself otherwise (code 1).
            if (!ConnectionManager.Companion.getInstance().isEffective()) {
                AppLogger.w("ActivateAKeyPasscodeTask",
                        "activate passcodeSwitch failed for newwork failed");
                return 2;
            } else {
                AppLogger.w("ActivateAKeyPasscodeTask",
                        "activate passcodeSwitch failed for error passcode ");
                return 1;
            }
        } else {
            return enableSecMode();
        }
    }


    protected void notifyResult(Integer result) {
        super.onPostExecute(result);
        try {
            // An exception while cancelling is only printed, so the listener is still called.
            progressDialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * Asks AKeyManager to set security mode to "running_switch_on" and returns 3 every time.
     */
    private Integer enableSecMode() {
        AKeyManager.getInstance().setSecMode(context, "running_switch_on");
        return 3;
    }
}
