/*
 * Draws a CharSequence through a cached StaticLayout whose width matches the drawable's bounds,
 * centred vertically in them. Setting the text, size or alignment drops the cached layout and
 * invalidates, so the next draw rebuilds it. Setting the colour only changes the shared paint,
 * which the kept layout draws with. Intrinsic width is the unwrapped text width and intrinsic
 * height is one line of font metrics, so a host that sizes from these gets a single line.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A drawable that draws a line of text (e.g. an "@name" label put into the input as an image
 * span). Its minimum width is the text's width.
 */
public class TextDrawable extends Drawable {

    private final Context context;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.context = context;
        // The default of 15 sp goes through setTextSize so that the paint gets pixels for this
        // display.
        setTextSize(15);
    }

    public void setText(CharSequence text) {
        // A null becomes empty, so getDesiredWidth and the layout never receive null.
        this.text = text == null ? "" : text;
        layout = null;
        invalidateSelf();
    }

    /** Size in sp. */
    public void setTextSize(float sp) {
        // Converts sp to pixels with the display's scaled density: 15 sp at density 2 and font
        // scale 1 gives 30 px.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        layout = null;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        layout = null;
        invalidateSelf();
    }

    @Override
    public int getMinimumWidth() {
        // Rounds the unwrapped width up, so a width of 42.3 px reports 43 and the text fits on one
        // line.
        return (int) Math.ceil(StaticLayout.getDesiredWidth(text, paint));
    }

    @Override
    public int getIntrinsicWidth() {
        return getMinimumWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The full line height, because top is negative: top -28 and bottom 7 give 35.
        return fm.bottom - fm.top;
    }

    @Override
    public void draw(Canvas canvas) {
        // Keeps the layout width positive even when the bounds are still empty.
        int width = Math.max(1, getBounds().width());
        // Rebuilt when a setter cleared it or when the bounds width no longer matches the one it
        // was built for.
        if (layout == null || layout.getWidth() != width) {
            layout = new StaticLayout(text, paint, width, alignment, 1f, 0f, false);
        }
        canvas.save();
        // Offsets by half the spare height: bounds 40 high with a layout 30 high start the text 5
        // px below the top.
        canvas.translate(getBounds().left, getBounds().top + (getBounds().height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
