/*
 * Lays out every adapter view in one row and scrolls them by shifting their layout positions, not
 * by recycling views. Any adapter change rebuilds all children through reset(), which then jumps
 * to the end of the row. The gesture detector turns drags into scrollBy calls, which clamp the
 * offset and request layout; onLayout places the children at that offset and records the total
 * content width that the next clamp uses.
 */
package app.im.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views that scrolls sideways (the chosen users above a picker). A tap
 * on a view is an item click. The rows are few, so every view is kept laid out.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int scrollOffset;
    private int contentWidth;
    private final GestureDetector gestures;
    /**
     * Both a change and an invalidation rebuild the whole row.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the scroll and tap that
                // follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is positive when the finger moves left, which raises the offset and moves the
                // content left.
                scrollBy((int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        // A child's index equals its adapter position, since reset adds one child
                        // per position, in order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached so its changes stop rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        View child = getChildAt(position);
        if (child != null) {
            // Scrolling by the child's current left edge brings it to the view's left edge, within
            // the clamp.
            scrollBy(child.getLeft());
        }
    }

    private void reset() {
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // A new view is made for each position; none is reused.
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, lp, true);
            }
        }
        requestLayout();
        // The newest entry is at the end, so show the end.
        post(() -> scrollBy(Integer.MAX_VALUE / 2));
    }

    private void scrollBy(int dx) {
        // The offset is clamped between 0 and the content overhang. Example: content 900 and width
        // 600 give max 300, so an offset of 250 scrolled by 100 stops at 300. Content narrower
        // than the view gives max 0, so it never scrolls.
        int max = Math.max(0, contentWidth - getWidth());
        scrollOffset = Math.max(0, Math.min(max, scrollOffset + dx));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            // Children take their natural width and at most this view's height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: widths 100 and 150 at offset 50 are placed at -50..50 and 50..200, and
        // contentWidth becomes 250.
        int x = -scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + scrollOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
