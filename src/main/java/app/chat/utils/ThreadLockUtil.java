/*
 * Static helpers that lock the caller's Lock, wait on or signal its Condition, and unlock in
 * finally in each case.
 */
package app.chat.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Waiting on and signalling a caller's lock and condition.
 */
public class ThreadLockUtil {

    /**
     * Waits until signalled; a signal sent before this call is not remembered, so it cannot end
     * this wait.
     */
    public static void waitThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.await();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the caller returns normally but can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    public static void waitThread(Lock lock, Condition condition, long ms) {
        lock.lock();
        try {
            // Whether the wait timed out is discarded.
            condition.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    public static void notifyThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
