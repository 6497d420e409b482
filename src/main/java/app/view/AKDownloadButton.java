package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A download button: in state 0 it shows its text (e.g. "open"); in state 1 it fills from the
 * left with the download's progress and shows the percentage.
 */
public class AKDownloadButton extends TextView {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NORMAL;
    private int progress;

    public AKDownloadButton(Context context) {
        this(context, null);
    }

    public AKDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        progressPaint.setColor(Color.argb(0x60, 0x2E, 0x7D, 0x32));
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setCurrentText(String text) {
        setText(text);
    }

    /** Progress 0..100; the text is prefix + "progress%". */
    public void setProgressText(String prefix, int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        setText(prefix + this.progress + "%");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_DOWNLOADING) {
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
