package ak.handler;

import app.chat.utils.AppLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued Jobs one after another on its own named thread (initilize starts it). A job that
 * throws is logged and the next one runs; destroy stops the thread and drops what is queued.
 */
public class ReOperationWorker {

    private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<>();
    private volatile Thread thread;
    private String name;

    public synchronized void initilize(String name) {
        this.name = name;
        if (thread != null) {
            return;
        }
        Thread t = new Thread(this::loop, name);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void loop() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            Job job;
            try {
                job = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                job.execute();
            } catch (Throwable t) {
                AppLogger.w("ReOperationWorker", name + " job failed:" + t);
            }
        }
    }

    public void addHandler(Job job) {
        if (job == null) {
            return;
        }
        if (thread == null) {
            AppLogger.w("ReOperationWorker", name + " not started, job dropped:" + job);
            return;
        }
        queue.offer(job);
    }

    /**
     * True when nothing is queued; a running job may queue the next one behind itself.
     */
    public boolean isWorkerEmpty() {
        return queue.isEmpty();
    }

    public synchronized void destroy() {
        Thread t = thread;
        thread = null;
        queue.clear();
        if (t != null) {
            t.interrupt();
        }
    }
}
