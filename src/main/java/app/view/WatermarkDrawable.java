/*
 * Draws a bitmap with rows of repeated text over it, tilted by 30 degrees. The constructor
 * measures the text once and builds one long line from it, along with the row count, from the
 * bitmap's size. Draw then paints the bitmap at the origin and then that line once per row, one
 * row height apart.
 */
package app.view;

import app.chat.utils.DensityUtils;
import app.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;

public class WatermarkDrawable extends Drawable{
    int defaultRowCount=8;
    int rowCount=defaultRowCount;
    TextPaint textPaint;
    Context context;
    String repeatedText;
    Bitmap bitmap,sourceBitmap;
    private int rowHeight;

    public WatermarkDrawable(Context ctx,Bitmap sourceBitmap,String text) {
    	this.context=ctx;
    	this.sourceBitmap=sourceBitmap;

		buildText(text);
	}

	private void buildText(String t) {
		textPaint=new TextPaint();
		// Size and color come from app resources; the same paint is also passed when drawing the
		// bitmap.
		textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.watermark_default_size));
		textPaint.setColor(context.getResources().getColor(R.color.watermark));

		   bitmap=sourceBitmap;
		   int w=bitmap.getWidth();
	       int h=bitmap.getHeight();

		// rows and repeated text must cover the bitmap's diagonal once rotated
		int diagonal= (int) Math.sqrt(w*w+h*h);
		 rowHeight= DensityUtils.dipToPx(context,82.6f);
		// Integer division truncates: a 300x400 bitmap has diagonal 500, and with a 100 px row
		// height that gives 5 rows.
		rowCount=diagonal/rowHeight;
		Rect textBound=new Rect();
		// The text must measure wider than zero pixels, or the repeat count is invalid.
		int len=t.length();
		textPaint.getTextBounds(t, 0, len, textBound);
		int textLen=textBound.right-textBound.left;

		// For example, diagonal 500 and text 120 px wide give ceil(4.17) = 5 copies; the spaces
		// appended after each copy only add extra length.
		int repeat=(int)Math.ceil((double)diagonal/textLen);
		Log.i("WatermarkDrawable","check text len:"+textLen+",repeat:"+repeat);
		textPaint.getTextBounds("    ",0,4,textBound);
		// The space widths measured here feed only the log lines and do not change the built text.
		int spaceLen=textBound.right-textBound.left;
		Log.i("WatermarkDrawable","check 4 space:"+spaceLen);
		textPaint.getTextBounds(" ",0,1,textBound);
		spaceLen=textBound.right-textBound.left;
		Log.i("WatermarkDrawable","check a space:"+spaceLen);
		StringBuilder sb=new StringBuilder();
		for (int i = 0; i < repeat; i++) {
			sb.append(t);
			sb.append("               ");
		}
		repeatedText=sb.toString();
	 }

	@Override
	public void draw(Canvas canvas) {

        canvas.drawBitmap(bitmap,0,0,textPaint);
		canvas.save();

		// Rotates counterclockwise about the canvas origin; the translate that follows works in
		// the rotated frame, so each line starts left of the image and the tilted rows reach
		// across it.
		canvas.rotate(-30);

		canvas.translate(-bitmap.getWidth(), 0);

		// Starting at 1 puts the first baseline one row height below the origin rather than on it,
		// where the text would sit above the top edge.
		for (int i = 1; i <=rowCount; i++) {
			int y=rowHeight*i;

			canvas.drawText(repeatedText,0,y,textPaint);

		}
		// Undoes the rotate and translate, so the caller's canvas is left as it was.
		canvas.restore();


	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
