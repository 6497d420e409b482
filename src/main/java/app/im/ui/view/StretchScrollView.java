package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scroll view that reports pulls past its top: onScroll(true) for each move while pulled
 * down at the top, onScroll(false) when the finger lifts (for a header image that stretches).
 */
public class StretchScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScroll(boolean onTop);
    }

    private OnScrollListener listener;
    private float lastY = -1;

    public StretchScrollView(Context context) {
        super(context);
    }

    public StretchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY >= 0 && getScrollY() == 0 && ev.getY() > lastY && listener != null) {
                    listener.onScroll(true);
                }
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (listener != null) {
                    listener.onScroll(false);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
