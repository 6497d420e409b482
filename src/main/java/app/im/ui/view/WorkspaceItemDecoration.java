/*
 * Puts half the space on every side of each item, so neighbours end up a full 8 dp apart and the
 * grid's outer edge gets 4 dp.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing (8 dp) around the app icons of a workspace category grid.
 */
public class WorkspaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public WorkspaceItemDecoration(Context context) {
        // 8 dp in pixels, for example 24 at density 3.
        space = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }
}
