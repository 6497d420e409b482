/*
 * Adds exec, which starts a subclass on AsyncTask's shared, parallel thread pool.
 */
package ak.im.task;

import android.os.AsyncTask;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public void exec(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
