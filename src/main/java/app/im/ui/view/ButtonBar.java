package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The button row of a CommonDialog: one button per label, in order, with the ids
 * CommonDialog.BTN1_ID, BTN2_ID and BTN3_ID, so a listener tells them apart.
 */
public class ButtonBar extends LinearLayout {

    private static final int[] IDS = {CommonDialog.BTN1_ID, CommonDialog.BTN2_ID, CommonDialog.BTN3_ID};

    public ButtonBar(Context context) {
        super(context);
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtons(String[] items, View.OnClickListener listener) {
        removeAllViews();
        for (int i = 0; i < items.length && i < IDS.length; i++) {
            Button b = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
            b.setId(IDS[i]);
            b.setText(items[i]);
            b.setOnClickListener(listener);
            addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
