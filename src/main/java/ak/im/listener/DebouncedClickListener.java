/*
 * Base click handler that passes a click on to onNoDoubleClick only when more than one second has
 * passed since the last click it passed on.
 */
package ak.im.listener;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0L;

    public DebouncedClickListener() {
    }

    @Override
    public void onClick(View v) {
        long nowClickTime = Calendar.getInstance().getTimeInMillis();
        // lastClickTime starts at 0, so the first click passes; rejected clicks do not update it,
        // so the one-second window counts from the last accepted click.
        if(nowClickTime - this.lastClickTime > 1000L) {
            this.lastClickTime = nowClickTime;
            this.onNoDoubleClick(v);
        }

    }

    public abstract void onNoDoubleClick(View v);
}
