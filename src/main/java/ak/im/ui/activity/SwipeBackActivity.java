package ak.im.ui.activity;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Base of the app's ordinary screens: an ActivitySupport that closes when the user swipes right
 * from the left edge of the screen. Screens turn the gesture off while it would get in the way
 * (recording a voice message, a full-screen video) with setSwipeBackEnable(false).
 */
public class SwipeBackActivity extends ActivitySupport {
    /** A swipe must start within this many dp of the left edge. */
    private static final int EDGE_DP = 24;
    /** Part of the screen width that the finger must travel to the right to close the screen. */
    private static final float CLOSE_FRACTION = 0.3f;

    private boolean mSwipeBackEnable = true;
    private boolean mTracking;
    private float mDownX;
    private float mDownY;

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
        if (!enable) {
            mTracking = false;
        }
    }

    public void showToast(String content) {
        getIBaseActivity().showToast(content);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSwipeBackEnable && trackSwipe(ev)) {
            finish();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Follows one gesture; true when it has become a swipe back: it began at the left edge,
     * went right by CLOSE_FRACTION of the width and more sideways than up or down.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float edge = EDGE_DP * getResources().getDisplayMetrics().density;
                mTracking = ev.getX() <= edge;
                mDownX = ev.getX();
                mDownY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!mTracking) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                float dy = Math.abs(ev.getY() - mDownY);
                int width = getResources().getDisplayMetrics().widthPixels;
                if (dy > ViewConfiguration.get(this).getScaledTouchSlop() && dy > dx) {
                    mTracking = false;
                    return false;
                }
                if (dx >= width * CLOSE_FRACTION) {
                    mTracking = false;
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mTracking = false;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                mTracking = false;
                return false;
            default:
                return false;
        }
    }
}
