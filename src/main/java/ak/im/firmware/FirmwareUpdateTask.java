/*
 * Runs a firmware update on an ABKey device through BaseTask, and shows a non-cancelable progress
 * dialog while it runs. onPreExecute shows the dialog, and doInBackground passes the FirmwareInfo
 * to abKey.firmwareUpdate. onPostExecute dismisses the dialog and passes the Boolean result to the
 * ResultCallback.
 */
package ak.im.firmware;

import ak.handler.ResultCallback;
import app.R;
import ak.im.task.BaseTask;
import app.im.module.ABKey;
import app.im.module.BaseABKey;
import app.im.module.FirmwareInfo;

import android.app.ProgressDialog;
import android.content.Context;


/**
 * 固件升级task
 */

public class FirmwareUpdateTask extends BaseTask {
    private ResultCallback listener;
    private ABKey abKey;
    private Context context;
    private ProgressDialog progressDialog;
    public FirmwareUpdateTask(Context ctx, ABKey akey, ResultCallback onCompleteListener) {
        context = ctx;
        abKey = akey;
        this.listener = onCompleteListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    protected Boolean updateFirmware(FirmwareInfo... params) {
        // Returns false without calling the key when abKey or the first FirmwareInfo is null; an
        // empty parameter array throws at params[0].
        if(abKey != null && params[0] != null) {
            try {
                return abKey.firmwareUpdate(params[0]);
            } catch (BaseABKey.NotAccessException e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    protected void onFirmwareUpdated(Boolean updateSuccess) {
        super.onPostExecute(updateSuccess);
        try {
            // Dismiss failures are swallowed so that the callback is still delivered.
            progressDialog.dismiss();
        }catch (Exception ignore){}
        if (this.listener != null)
            listener.onResult(updateSuccess);
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // The cast needs the parameter array itself to be a FirmwareInfo[]; an Object[] holding
        // FirmwareInfo values fails with ClassCastException.
        return updateFirmware((FirmwareInfo[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onFirmwareUpdated((Boolean)o);
    }

    private void showProgressDialog() {
        // Cancel and outside-touch are both disabled, so the dialog stays until onFirmwareUpdated
        // dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.abkey_updateing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        try {
            // If show() throws, the task still runs without a visible dialog.
            progressDialog.show();
        }catch (Exception e){

        }
    }
}
