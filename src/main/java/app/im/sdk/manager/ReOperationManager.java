/*
 * Collects jobs to be run again and hands them all to a ReOperationWorker when asked. Jobs are
 * kept in a SparseArray keyed by their hash code; startReOperationList passes every stored job to
 * the worker and then empties the array. destory shuts the worker down and drops the array, and
 * later calls to addToReOperationList or startReOperationList recreate whichever piece they need.
 */
package app.im.sdk.manager;

import ak.handler.Job;
import ak.handler.ReOperationWorker;
import app.chat.utils.AppLogger;

import android.util.SparseArray;

/**
 * Keeps operations that are to be run again and hands them to a worker.
 */
public class ReOperationManager {
    /**
     * Holds the instance returned by getIntance, built when the holder class is first loaded; the
     * constructor is public, so other instances can also exist.
     */
    static class ReOperationManagerHolder {
        private static ReOperationManager instance = new ReOperationManager();
    }

    // pending operations, keyed by their hash code
    private SparseArray<Job> reOperationList = null;

    private ReOperationWorker reOperationWorker = null;

    /**
     * Starts the worker at construction, so jobs can be handed off right away.
     */
    public ReOperationManager() {
        reOperationList = new SparseArray<Job>();
        reOperationWorker = new ReOperationWorker();
        reOperationWorker.initilize("ReOperationManager");
    }

    public static ReOperationManager getIntance() {
        return ReOperationManagerHolder.instance;
    }

    /**
     * Destroys the worker before clearing and dropping the list; afterwards the manager is empty
     * but still usable, since the add and start methods rebuild what they need.
     */
    public void destory() {
        AppLogger.i("ReOperationManager", "destroy");
        if (reOperationWorker != null) {
            reOperationWorker.destroy();
            reOperationWorker = null;
        }

        if (reOperationList != null) {
            synchronized (reOperationList) {
                reOperationList.clear();
                reOperationList = null;
            }
        }
    }

    /**
     * Keying by hash code means adding the same job twice stores it once, and two distinct jobs
     * with equal hash codes keep only the later one.
     */
    public synchronized void addToReOperationList(Job operation) {
        SparseArray<Job> list = reOperationList;
        if (list != null) {
            synchronized (list) {
                AppLogger.i("ReOperationManager",
                        "addToReOperationList");
                list.put(operation.hashCode(), operation);
            }
        } else {
            AppLogger.i("ReOperationManager",
                    "addToReOperationList mReOperationList is null");
            // After recreating the list, the recursive call takes the branch above; it re-enters
            // this method's lock on the manager, which Java monitors allow.
            reOperationList = new SparseArray<Job>();
            addToReOperationList(operation);
        }

    }

    /**
     * SparseArray keeps its keys sorted, so jobs reach the worker in ascending hash-code order,
     * not in the order they were added.
     */
    public void startReOperationList() {
        Job operation = null;
        if (reOperationList != null) {
            synchronized (reOperationList) {
                for (int i = 0; i < reOperationList.size(); i++) {
                    operation = reOperationList.valueAt(i);
                    if (operation != null) {
                        AppLogger.i("ReOperationManager",
                                    "startReOperationList");
                        if (reOperationWorker != null) {
                            reOperationWorker.addHandler(operation);
                        } else {
                            AppLogger.i("ReOperationManager",
                                        "startReOperationList mReOperationWorker is null");
                            // Recreates the worker when destory has cleared it, so stored jobs are
                            // still dispatched.
                            reOperationWorker = new ReOperationWorker();
                            reOperationWorker
                                    .initilize("ReOperationManager");
                            reOperationWorker.addHandler(operation);
                        }
                    }
                }
                // Emptying the list after the hand-off means each added job is dispatched once;
                // resetReOperationList takes the same list lock again, which is reentrant.
                resetReOperationList();
            }
        } else {
            AppLogger.i("ReOperationManager",
                    "startReOperationList mReOperationList is null");
        }
    }

    private void resetReOperationList() {
        if (reOperationList != null) {
            synchronized (reOperationList) {
                AppLogger.i("ReOperationManager",
                        "reSetReOperationList");
                reOperationList.clear();
            }
        } else {
            AppLogger.i("ReOperationManager",
                    "reSetReOperationList mReOperationList is null");
        }

    }
}
