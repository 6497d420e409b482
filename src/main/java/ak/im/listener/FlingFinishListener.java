/*
 * Gesture listener that finishes the given activity on a fast rightward fling and records that it
 * did so.
 */
package ak.im.listener;

import app.chat.utils.AppLogger;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingFinishListener extends GestureDetector.SimpleOnGestureListener {
    private boolean flung;
    private Activity activity;
    private String TAG = "FinishActvityGesture";

    public FlingFinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AppLogger.w(TAG, "on fling in gesture destector");
        // Only a positive X velocity above 2666 pixels per second counts. The flag, once set, is
        // never cleared.
        if (velocityX > 2666) {
            flung = true;
            activity.finish();
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    public boolean isFling() {
        return flung;
    }

}
