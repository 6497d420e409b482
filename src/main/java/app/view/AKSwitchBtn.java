package app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * An on/off switch whose state can also be set without telling the listener, for showing a
 * stored setting.
 */
public class AKSwitchBtn extends Switch {

    private OnCheckedChangeListener listener;

    public AKSwitchBtn(Context context) {
        super(context);
    }

    public AKSwitchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /** Sets the state at once (no animation) and without calling the listener. */
    public void setCheckedImmediatelyNoEvent(boolean checked) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        jumpDrawablesToCurrentState();
        super.setOnCheckedChangeListener(listener);
    }
}
