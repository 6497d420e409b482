package app.chat.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets an activity (an incoming call) show over the lock screen and turn the screen on, and
 * gives that back.
 */
public class ActivityLock {

    private static final int FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    private final Activity activity;

    private ActivityLock(Activity activity) {
        this.activity = activity;
    }

    public static ActivityLock getKeyguardManager(Activity activity) {
        return new ActivityLock(activity);
    }

    public void unlock() {
        activity.getWindow().addFlags(FLAGS);
    }

    public void lock() {
        activity.getWindow().clearFlags(FLAGS);
    }
}
