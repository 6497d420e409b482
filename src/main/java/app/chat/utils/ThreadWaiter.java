package app.chat.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One thread waits, another wakes it. A wake that comes before the wait is kept, so it is
 * not lost.
 */
public class ThreadWaiter {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private boolean signalled;

    public void threadWait() {
        threadWait(0);
    }

    /** Waits up to ms milliseconds (0: without limit) for a wake. */
    public void threadWait(long ms) {
        lock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(ms);
            while (!signalled) {
                if (ms <= 0) {
                    condition.await();
                } else {
                    if (nanos <= 0) {
                        break;
                    }
                    nanos = condition.awaitNanos(nanos);
                }
            }
            signalled = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    public void notifyThread() {
        lock.lock();
        try {
            signalled = true;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    public void notifyAllThread() {
        lock.lock();
        try {
            signalled = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
