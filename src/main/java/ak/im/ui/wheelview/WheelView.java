/*
 * Turns a ListView into a picker: setViewAdapter wraps an AbstractWheelAdapter in a list adapter
 * whose positions map back to item indexes modulo the item count, repeated CYCLES times when
 * cyclic. onMeasure sizes the view to visibleItems rows and pads top and bottom so the first and
 * last items can reach the middle; setCurrentItem scrolls an index into that middle row, and the
 * idle scroll state calls snapToMiddle to make whatever row covers the middle current. The row
 * height comes from the first laid-out child, or 40dp before one exists.
 */
package ak.im.ui.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A picker wheel: a list of visibleItems rows whose middle row is the current item. Scrolling
 * stops with a row in the middle; with cyclic on, the rows repeat endlessly. The foreground
 * drawable marks the middle row.
 */
public class WheelView extends ListView {

    public interface OnWheelClickedListener {
        void onItemClicked(WheelView wheel, int itemIndex);
    }

    /** Rows of a cyclic wheel: the adapter's rows over and over. */
    private static final int CYCLES = 1000;

    private AbstractWheelAdapter viewAdapter;
    private int visibleItems = 5;
    private boolean cyclic;
    private int currentItem;
    private Drawable foreground;
    private OnWheelClickedListener clickingListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setVerticalScrollBarEnabled(false);
        // The rows are drawn in the padding that onMeasure sets, above the first row and below the last.
        setClipToPadding(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Snapping only once scrolling has stopped leaves a fling free to run to its end.
                if (scrollState == SCROLL_STATE_IDLE) {
                    snapToMiddle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            if (clickingListener != null) {
                // Positions of a cyclic wheel run past the item count; index maps them back, so
                // position 12 on a 5-item wheel reports item 2.
                clickingListener.onItemClicked(this, index(position));
            }
        });
    }

    private int count() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int index(int position) {
        int n = count();
        // With no adapter or no items this gives 0 rather than dividing by zero.
        return n == 0 ? 0 : position % n;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        viewAdapter = adapter;
        // The wrapper is rebuilt on each call, so its count follows the cyclic flag as set at that
        // moment; setCyclic calls back here for that reason.
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cyclic ? count() * CYCLES : count();
            }

            @Override
            public Object getItem(int position) {
                return viewAdapter.getItem(index(position));
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return viewAdapter.getItem(index(position), convertView, parent);
            }
        });
        // Restores the kept current item, which setCurrentItem stored unchanged while there were
        // no items.
        setCurrentItem(currentItem);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        if (viewAdapter != null) {
            setViewAdapter(viewAdapter);
        }
    }

    private int rowHeight() {
        View first = getChildAt(0);
        // Before the first layout there is no child, or it has height 0, so a fixed 40dp is used
        // until rows are measured.
        return first != null && first.getHeight() > 0 ? first.getHeight()
                : (int) (40 * getResources().getDisplayMetrics().density);
    }

    /** Puts item index in the middle row. */
    public void setCurrentItem(int index) {
        int n = count();
        if (n == 0) {
            currentItem = index;
            return;
        }
        // Brings any index, even a negative one, into 0..n-1: for n = 5, -1 gives ((-1 % 5) + 5) %
        // 5 = 4 and 7 gives 2.
        currentItem = ((index % n) + n) % n;
        // A cyclic wheel starts in the middle copy so it can be scrolled far both ways: n = 5 and
        // item 4 give position 500 * 5 + 4 = 2504.
        int position = cyclic ? (CYCLES / 2) * n + currentItem : currentItem;
        // The offset puts the row's top visibleItems / 2 rows down, at the middle row; the list
        // padding is subtracted because setSelectionFromTop measures from below it.
        setSelectionFromTop(position, rowHeight() * (visibleItems / 2) - getListPaddingTop());
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private void snapToMiddle() {
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The child covering the view's vertical centre becomes current; if a padding gap
            // covers it, nothing changes.
            if (child.getTop() <= middle && child.getBottom() >= middle) {
                setCurrentItem(index(getFirstVisiblePosition() + i));
                return;
            }
        }
    }

    public void setWheelBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setWheelForeground(int resId) {
        foreground = getResources().getDrawable(resId);
        invalidate();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A gap of the rows above the middle one before the first row and after the last lets them reach the middle.
        int gap = rowHeight() * (visibleItems / 2);
        setPadding(getPaddingLeft(), gap, getPaddingRight(), gap);
        // With 40px rows and five visible rows the gap is 2 * 40 = 80px above and below, and the
        // height comes to exactly 200px, whatever the parent offers.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(rowHeight() * visibleItems, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (foreground != null) {
            int h = rowHeight();
            // Drawn after the children so it lies over them, centred on the middle row: a 200px
            // view with 40px rows gives a top of 80.
            int top = (getHeight() - h) / 2;
            foreground.setBounds(0, top, getWidth(), top + h);
            foreground.draw(canvas);
        }
    }
}
