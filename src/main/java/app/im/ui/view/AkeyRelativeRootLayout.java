/*
 * RelativeLayout root that can be switched to swallow touches reaching its own onTouchEvent. The
 * measure, layout and draw overrides only delegate to the superclass.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class AkeyRelativeRootLayout extends RelativeLayout {
    /**
     * Set through consumeTouchEvent; false by default, so normal RelativeLayout touch handling
     * applies.
     */
    private boolean consumeTouches;
    private String logTag="AkeyRelativeRootLayout";

    public AkeyRelativeRootLayout(Context context) {
        this(context,null);
    }

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Affects only touches that fall through to this layout; children still get their events
     * first, because interception is not changed.
     */
    public void consumeTouchEvent(boolean consume){
        this.consumeTouches = consume;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(consumeTouches){
            // Returning true claims the whole gesture, so later move and up events come here and
            // are dropped.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
