/*
 * Base listener that turns raw touches on a message view into a click or a long click, and feeds
 * every event to a FlingFinishListener. ACTION_DOWN schedules a delayed long press. ACTION_UP
 * performs a click unless that long press already fired. ACTION_CANCEL only clears state. isFling
 * and isIgnoreClick let subclasses suppress click handling after a fling has finished the
 * activity.
 */
package ak.im.listener;

import app.chat.utils.AppLogger;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class MessageClickListener implements View.OnClickListener, View.OnTouchListener {
    private boolean pressed;
    private View currentView;
    private Activity activity;
    boolean longPressed;
    private String TAG = "MessageClickListener";
    private GestureDetector gestureDetector;

    public MessageClickListener(Activity activity) {
        this.activity = activity;
        // Assigns the field declared further down, before the GestureDetector is built around it.
        flingListener = new FlingFinishListener(activity);
        gestureDetector = new GestureDetector(activity, flingListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppLogger.w(TAG, "on touch in message click listener");
        // Every event reaches the gesture detector first, so flings are seen even though this
        // method consumes all touches.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            currentView = v;
            pressed = true;
            // The long press fires after 300 ms if the view is still pressed. UP or CANCEL clears
            // pressed and removes the pending runnable.
            v.postDelayed(longPressRunnable, 300);
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_UP) {
                if (!longPressed) {
                    clickView(v);
                }
            }
            v.removeCallbacks(longPressRunnable);
            // Cleared on both UP and CANCEL so the next gesture starts without a stale long-press
            // state.
            longPressed = false;
            pressed = false;
        }
        // Always consumes the event, so the view's click and long-click listeners run only through
        // performClick and performLongClick here.
        return true;
    }

    /**
     * 判断是否忽略点击事件,在某些用户状态下应该忽略点击事件
     */
    public boolean isIgnoreClick() {
        return isFling();
    }

    private void clickView(View v) {
        v.performClick();
    }

    /**
     * 是否发生了关闭页面的快速滑动
     */

    public boolean isFling() {
        if (flingListener == null) {
            return false;
        } else {
            return flingListener.isFling();
        }
    }

    private FlingFinishListener flingListener;
    private Runnable longPressRunnable = new Runnable() {
        public void run() {
            // Checking pressed stops a runnable from firing after UP or CANCEL has already ended
            // the gesture. Setting longPressed makes the following UP skip the click.
            if (pressed && currentView != null) {
                AppLogger.i(TAG, "perform long click");
                currentView.performLongClick();
                pressed = false;
                longPressed = true;
                currentView = null;
            }
        }
    };
}
