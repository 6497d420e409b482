/*
 * Connects an ABKey in the background while a loading dialog that cannot be cancelled blocks the
 * screen. When the work ends it shows a success or failure toast and passes the Boolean to the
 * optional callback. onPreExecute creates the dialog that onPostExecute cancels, so the task must
 * go through the normal AsyncTask lifecycle on the UI thread. BaseTask.exec starts it on the
 * shared thread pool.
 */
package ak.im.task;

import app.R;
import app.im.module.ABKey;
import app.im.ui.view.LoadingDialog;

import android.content.Context;
import android.widget.Toast;

import ak.handler.ResultCallback;

public class ABKeyConnectTask extends BaseTask<Void, Void, Boolean> {
    private LoadingDialog progressDialog;
    private Context context;
    private ABKey abKey;
    private ResultCallback callback;

    public ABKeyConnectTask(Context context, ABKey abkey, ResultCallback callback) {
        this.context = context;
        this.abKey = abkey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new LoadingDialog(context,R.style.CommonDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Toast.makeText(context,
                context.getResources().getString(R.string.abkey_connectioning),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null key counts as failure and the device is never touched; otherwise the result of
        // bindingBeforeInit is returned as it is.
        return abKey != null && abKey.bindingBeforeInit();

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        progressDialog.cancel();
        String toastMsg;
        if (result) {
            toastMsg = context.getResources()
                    .getString(R.string.abkey_connection_successful);
        } else {
            toastMsg = context.getResources()
                    .getString(R.string.abkey_connection_failure);
        }
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

        // The callback is optional and receives the same result that chose the toast.
        if(callback!=null){
            callback.onResult(result);
        }

    }

}
