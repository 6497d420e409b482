package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round floating button that shows one drawable (the key's state in the chat).
 */
public class FloatActionButton extends ImageView {

    public FloatActionButton(Context context) {
        super(context);
    }

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(int resId) {
        setImageResource(resId);
    }
}
