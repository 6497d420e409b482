/*
 * A themed dialog showing a wheel view between confirm and cancel buttons, all inflated from one
 * layout. The constructor builds the content, so callers can attach button listeners and read the
 * wheel right after construction. The buttons do nothing beyond what the given listeners do.
 */
package app.im.ui.view;

import app.R;
import ak.im.ui.wheelview.WheelView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class WheelDialog extends Dialog{
    private Button confirmButton;
    private Button cancelButton;
    private WheelView wheelView;
   
    public WheelDialog(Context context, int theme) { 
        super(context, theme); 
        CustomDialog();
    }
    
    /**
     * Called from the constructor. Calling it again inflates a new layout, replacing the buttons
     * and the wheel and dropping listeners set earlier.
     */
    public void CustomDialog() { 
        LayoutInflater inflater =LayoutInflater.from(this.getContext()); 
        View layout = inflater.inflate(R.layout.secondsview, null); 
        cancelButton = (Button) layout.findViewById(R.id.cancel_t); 
        confirmButton = (Button) layout.findViewById(R.id.confirm_t); 
        setWheelView((WheelView) layout.findViewById(R.id.seconds));
        super.setContentView(layout); 
    }
    
    /**
     * The dialog closes on confirm only if the listener dismisses it.
     */
    public void setOnPositiveListener(android.view.View.OnClickListener listener) { 
        confirmButton.setOnClickListener(listener); 
    }

    public void setOnNegativeListener(android.view.View.OnClickListener listener) { 
        cancelButton.setOnClickListener(listener); 
    }

    public WheelView getWheelView() {
        return wheelView;
    }

    /**
     * Changes only the stored reference, not the wheel that is displayed.
     */
    public void setWheelView(WheelView wheelView) {
        this.wheelView = wheelView;
    }

}
