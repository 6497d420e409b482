/*
 * Reports the scroll direction and the visible range to one listener on each scroll step. Nothing
 * is reported without a listener, or for a purely sideways move.
 */
package app.im.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The chat's message list. While the user scrolls, the drag listener hears the first and last
 * visible positions: upDrag when the list moves toward newer messages, downDrag toward older.
 */
public class PullDownList extends RecyclerView {

    public interface DragListener {
        void upDrag(int first, int last);

        void downDrag(int first, int last);
    }

    private DragListener dragListener;

    public PullDownList(Context context) {
        this(context, null);
    }

    public PullDownList(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is 0 for horizontal-only scrolls.
                if (dragListener == null || dy == 0) {
                    return;
                }
                // A positive dy means the content moved up, revealing items further down the
                // adapter.
                if (dy > 0) {
                    dragListener.upDrag(getFirstVisiblePosition(), getLastVisiblePosition());
                } else {
                    dragListener.downDrag(getFirstVisiblePosition(), getLastVisiblePosition());
                }
            }
        });
    }

    public void setOnPDListen(DragListener listener) {
        this.dragListener = listener;
    }

    public int getFirstVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        // Gives -1 (NO_POSITION) without a LinearLayoutManager, or when no item is visible.
        return lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition() : NO_POSITION;
    }

    public int getLastVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        return lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).findLastVisibleItemPosition() : NO_POSITION;
    }
}
