/*
 * Runs a Job off the UI thread while the given activity shows a progress dialog. Its title is the
 * "please wait" string and its message comes from messageResId. After the job the dialog is
 * dismissed, and if finishOnDone is set the activity is finished unless it is the MainActivity.
 * The class extends AsyncTask directly rather than BaseTask, so the exec helper is not available.
 */
package ak.im.task;

import app.R;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.IBaseActivity;

import android.os.AsyncTask;

import ak.handler.Job;

public class ActivityProgressTask extends AsyncTask<String, Integer, Void> {
    private Job task;
    private int messageResId;
    private boolean finishOnDone;
    private IBaseActivity activity;

    public ActivityProgressTask(Job task, int messageResId, boolean finishOnDone,IBaseActivity activity) {
        this.task = task;
        this.messageResId = messageResId;
        this.finishOnDone = finishOnDone;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.showPGDialog(activity.getString(R.string.please_wait), activity.getString(messageResId));
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        task.execute();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // A failure to dismiss is only printed, so the finish check below still runs.
            activity.dismissPGDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!(activity.getActivity() instanceof MainActivity) && finishOnDone)
            activity.getActivity().finish();
    }
}
