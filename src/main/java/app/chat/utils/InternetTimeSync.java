package app.chat.utils;

import android.os.SystemClock;

/**
 * Keeps the internet time once it is known and runs it forward on the monotonic clock, so a
 * change of the device clock does not move it.
 */
public class InternetTimeSync {

    private static final InternetTimeSync INSTANCE = new InternetTimeSync();

    private volatile boolean synced;
    private volatile long internetTime;
    private volatile long elapsedAtSync;

    public static InternetTimeSync getInstance() {
        return INSTANCE;
    }

    public void initInternetTime(long internetTime) {
        this.elapsedAtSync = SystemClock.elapsedRealtime();
        this.internetTime = internetTime;
        this.synced = true;
    }

    public long getRightTime() {
        if (!synced) {
            return System.currentTimeMillis();
        }
        return internetTime + (SystemClock.elapsedRealtime() - elapsedAtSync);
    }

    public boolean isInternetTimeRight() {
        return synced;
    }
}
