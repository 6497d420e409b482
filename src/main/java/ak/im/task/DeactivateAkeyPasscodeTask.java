/*
 * Turns security mode off as a task, optionally behind a non-cancellable progress dialog, and
 * reports the result to a ResultCallback. Security mode is stopped only when the app config
 * supports plain mode; otherwise it stays on and only a warning is logged. The result is true in
 * both cases.
 */
package ak.im.task;

import ak.handler.ResultCallback;
import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;

import android.app.ProgressDialog;
import android.content.Context;

public class DeactivateAkeyPasscodeTask extends BaseTask {
    private Context context;
    private ResultCallback listener;
    private ProgressDialog progressDialog;
    private boolean showProgress;

    public DeactivateAkeyPasscodeTask(Context context, ResultCallback listener,
                                      boolean isShowProgress) {
        this.context = context;
        this.listener = listener;
        this.showProgress = isShowProgress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog exists only when showProgress is true, and onDeactivated checks the same flag
        // before cancelling it.
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.akey_status);
            progressDialog.setMessage(context.getText(R.string.waiting_close_secmode));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deactivate();
    }

    @Override
    protected void onPostExecute(Object result) {
        onDeactivated((Boolean) result);
    }

    protected Boolean deactivate(Void... b) {
        return disableSecMode();
    }


    protected void onDeactivated(Boolean result) {
        super.onPostExecute(result);
        if (showProgress) {
            progressDialog.cancel();
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private boolean disableSecMode() {
        if(AppConfigManager.getInstance().isSupportPlainMode()){
            AKeyManager.getInstance().setSecMode(context, "stop");
        }else{
            AppLogger.w("DeactivateAKeyPasscodeTask", "gov ver do not close it");
        }
        // Both branches return true.
        return true;
    }
}
