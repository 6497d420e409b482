/*
 * Runs a Job's execute on the AsyncTask background thread. Progress and completion are routed to
 * onActionProgress and onActionDone, both empty hooks that subclasses can override.
 */
package ak.im.task;

import ak.handler.Job;

import android.os.AsyncTask;

public class ExecuteTask extends AsyncTask<String, Integer, String> {
    private Job action;
    private String name;

    public ExecuteTask(String tag, Job action) {
        this.name = tag;
        this.action = action;
    }

    @Override
    protected String doInBackground(String... strings) {
        return runAction(strings);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onActionProgress(values);
    }

    @Override
    protected void onPostExecute(String result) {
        onActionDone(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns null after the job has run, so onActionDone receives null unless a subclass
     * overrides this method.
     */
    protected String runAction(String... strings) {
        action.execute();
        return null;
    }

    protected void onActionProgress(Integer... values) {
    }

    protected void onActionDone(String result) {
        super.onPostExecute(result);
        boolean success = "success".equals(result);
    }
}
