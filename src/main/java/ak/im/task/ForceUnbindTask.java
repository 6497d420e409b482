/*
 * Asks AKeyManager to force-unbind the ABKey in the background while a progress dialog that cannot
 * be cancelled is shown. It then toasts whether the reset succeeded and forwards the Boolean to
 * the optional callback. The force flag goes to forceUnbindABKey unchanged.
 */
package ak.im.task;

import app.R;
import app.im.sdk.manager.AKeyManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import ak.handler.ResultCallback;

public class ForceUnbindTask extends BaseTask<Void, Void, Boolean> {
    private ProgressDialog progressDialog;
    /**
     * Defaults to false, but the constructor always sets it.
     */
    private boolean force = false;
    private Context context;
    private ResultCallback callback;



    public ForceUnbindTask(Context context,boolean force, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
        this.force = force;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.reset_akeying));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return AKeyManager.getInstance().forceUnbindABKey(force);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        String toastMsg = "";
        try {
            // Errors from cancelling the dialog are swallowed, so the toast and the callback still
            // run.
            progressDialog.cancel();
        } catch (Exception e) {
        }

        // The result is unboxed here, so forceUnbindABKey's value must not be null.
        if (result) {
            toastMsg = context.getResources().getString(R.string.reset_akey_succ);
        } else {
            toastMsg = context.getResources().getString(R.string.reset_akey_failure);
        }
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

        if(callback!=null){
            callback.onResult(result);
        }
    }
}
