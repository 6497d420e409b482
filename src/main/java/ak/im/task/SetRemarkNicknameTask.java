/*
 * Sets a remark nickname for a user in the background behind a non-cancellable progress dialog,
 * then hands the outcome to the subclass through onRemarkDone. The dialog is closed from
 * onProgressUpdate, which is published right after the update call and before the result is
 * returned.
 */
package ak.im.task;

import app.R;
import app.im.sdk.manager.UserManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class SetRemarkNicknameTask extends AsyncTask<Void, Boolean, Boolean> {
    private Context context;
    private String remarkNickname;
    private String userJid;
    private ProgressDialog progressDialog;


    public SetRemarkNicknameTask(Context context, String userJid, String remarkNickname) {
        this.context = context;
        this.userJid = userJid;
        this.remarkNickname = remarkNickname;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.nickname_remark_update));
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = UserManager.getInstance().setUserRemarkNickName(userJid, remarkNickname);
        // Publishing here means the dialog is already dismissed by the time onRemarkDone runs from
        // onPostExecute.
        publishProgress(true);
        return result;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        progressDialog.dismiss();
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onRemarkDone(success);
    }

    protected abstract void onRemarkDone(Boolean success);


}
