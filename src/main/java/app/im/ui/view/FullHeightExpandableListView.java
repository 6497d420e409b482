/*
 * Expandable list that measures its height against a very large AT_MOST bound, so it takes the
 * full height of all its rows and can sit inside another scrolling list. The constructors only
 * pass their arguments through.
 */
package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class FullHeightExpandableListView extends ExpandableListView {
    public FullHeightExpandableListView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }


    public FullHeightExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullHeightExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大高度测量，使列表完整展开而不在内部滚动
        int expandSpec = MeasureSpec.makeMeasureSpec
                (Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // Shifting by 2 keeps the value within the 30 bits a MeasureSpec gives to size, because
        // the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
