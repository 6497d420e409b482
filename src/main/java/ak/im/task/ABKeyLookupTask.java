/*
 * Searches for an ABKey in the background while a loading dialog that cannot be cancelled is
 * shown. It then shows a success or failure toast and passes the result to the optional callback.
 * showProgressDialog, called from onPreExecute, sets the dialog field that onPostExecute
 * dismisses, so the task must run through the normal AsyncTask lifecycle.
 */
package ak.im.task;

import app.R;
import app.im.module.ABKey;
import app.im.ui.view.LoadingDialog;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.widget.Toast;

import ak.handler.ResultCallback;

public class ABKeyLookupTask extends BaseTask<Void, Void, Boolean> {
    private LoadingDialog progressDialog;
    private Context context;
    private ABKey abKey;
    private ResultCallback callback;

    public ABKeyLookupTask(Context context, ABKey abKey, ResultCallback callback) {
        this.context = context;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Starts as false, so a null key and an exception from lookForABKey both report failure.
        Boolean result = false;

        if (abKey == null) {
            return result;
        }

        // Any exception is only printed, and the lookup then counts as not found.
        try {
            result = abKey.lookForABKey();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        AppLogger.e("OpenConnectionTask", "mProgressDialog.dismiss()!");
        String toastMsg = "";

        if (result) {
            toastMsg = context.getResources()
                    .getString(R.string.abkey_lookfor_successful);
        } else {
            toastMsg = context.getResources()
                    .getString(R.string.abkey_lookfor_failure);
        }

        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
        progressDialog.dismiss();

        if(callback!=null){
            callback.onResult(result);
        }
    }

    /**
     * Both cancel options are off, so the user cannot close the dialog before the lookup ends.
     */
    private void showProgressDialog() {
        progressDialog = new LoadingDialog(context,R.style.CommonDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
