/*
 * Checks in the background whether a URL can be opened, behind a cancellable progress dialog, and
 * leaves the handling of the result to subclasses through onPostExecute. A timer started inside
 * doInBackground sets timedOut after 60 seconds, and a check that returns after that point is
 * reported as false. Cancelling the dialog also sets timedOut and cancels the task. The dialog is
 * dismissed in onProgressUpdate, which is published just before doInBackground returns.
 */
package ak.im.task;

import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.HttpsUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CheckNetworkTask extends AsyncTask<Void, Boolean, Boolean> {

    private ProgressDialog progressDialog;
    private Context context;
    private boolean timedOut;
    private Timer timer;

    /**
     * Because the dialog is cancellable, the back key ends up here: the task is marked as timed
     * out, cancelled with interruption, and the dialog is closed.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            Toast.makeText(context, R.string.cancel, Toast.LENGTH_LONG).show();
            timedOut = true;
            CheckNetworkTask.this.cancel(true);
            progressDialog.dismiss();
        }
    };

    public CheckNetworkTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.checknet_ing));
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean canAccess = false;
        try {
            startTimeout();
            if (timedOut && (!isCancelled())) {
                AppLogger.d("CHECK NET", "check net is cancel in backgroud:" + isCancelled());
                cancel(true);
            }
            canAccess = HttpsUtils.canOpenUrl();
            // If the 60-second timer fired while canOpenUrl was running and the task was not
            // cancelled, the result is forced to false.
            if (timedOut && (!isCancelled())) {
                AppLogger.d("CHECK NET", "check net is cancel in backgroud:" + isCancelled());
                canAccess = false;
            }

        } catch (Exception ex) {

        }
        // The timer is stopped whether or not the check threw, because exceptions are swallowed
        // above.
        timer.cancel();
        // Publishing progress here closes the dialog before onPostExecute runs.
        publishProgress(true);

        return canAccess;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        try {
            if (timedOut && (!isCancelled())) {
                AppLogger.d("CHECK NET", "check net is cancel in update:" + isCancelled());
            }
            progressDialog.dismiss();
        } catch (Exception ex) {
            AppLogger.e("CHECK NET", "check net update error");

        }
        super.onProgressUpdate(values);
    }

    /**
     * Receives true only when canOpenUrl succeeded before the 60-second limit.
     */
    @Override
    protected abstract void onPostExecute(Boolean result);

    // marks the check as timed out after one minute
    private void startTimeout() {
        // Creates a new Timer on each run; the timer.cancel call in doInBackground stops its
        // thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timedOut = true;
            }
        }, 60 * 1000);
    }

}
