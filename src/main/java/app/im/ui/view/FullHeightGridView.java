package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView that shows all its rows inside a scrolling screen, as FullHeightExpandableListView does for its list. */
public class FullHeightGridView extends GridView {
    public FullHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
