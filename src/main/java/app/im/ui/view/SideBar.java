/*
 * Vertical index bar that draws a fixed list of letters in equal rows and turns touches into
 * letter selections. dispatchTouchEvent maps the touch's y coordinate to a row and records it in
 * currentIndex. It reports each change to the listener and mirrors the letter in an optional
 * overlay TextView. Lifting or cancelling clears the highlight, background and overlay. onDraw
 * reads currentIndex to choose the highlight colour, so each change is followed by invalidate().
 */
package app.im.ui.view;

import app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SideBar extends View {

	/**
	 * Public, static and not final, so a change here alters the rows and reported letters of every
	 * bar.
	 */
	public static String[] letters = { "@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z", "#" };

	/**
	 * -1 means no row is highlighted.
	 */
	private int currentIndex = -1;
	private Paint paint = new Paint();
	private TextView textView;
	/**
	 * True while a touch gesture is in progress; read through isShow().
	 */
	private boolean shown = false;
	private OnTouchingLetterChangedListener listener;

	private int normalColor;
	private int chooseColor;
	private float textSize;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public SideBar(Context context) {
		// Passes null attributes, which initAttributes rejects with IllegalArgumentException
		// outside the layout editor.
		this(context, null);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		if (isInEditMode()) {
			return;
		}
		if (attrs == null) {
			throw new IllegalArgumentException("Attributes should be provided  to this view");
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SideBar);
		normalColor = a.getColor(R.styleable.SideBar_normal_color, 0xffc0c0c0);
		chooseColor = a.getColor(R.styleable.SideBar_choose_color, 0xff3399ff);
		textSize = a.getDimension(R.styleable.SideBar_text_size, 20.0f);
		
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int height = getHeight();
		int width = getWidth();
		// Integer division, so leftover pixels end up below the last row.
		int singleHeight = height / letters.length;

		for (int i = 0; i < letters.length; i++) {
			paint.setColor(normalColor);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			if (i == currentIndex) {
				paint.setColor(chooseColor);
				paint.setFakeBoldText(true);
			}
			// Centres the letter horizontally; textY is the row's bottom edge, used as the text
			// baseline.
			float textX = width / 2 - paint.measureText(letters[i]) / 2;
			float textY = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], textX, textY, paint);
			// Reset clears the fake-bold flag set for the highlighted row, which is why every
			// setting is reapplied on each pass.
			paint.reset();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldIndex = currentIndex;
		final OnTouchingLetterChangedListener listener = this.listener;
		// Row under the finger. For example, y = 100 on a 560 px bar gives 100 / 560 × 28 = 5, the
		// letter E. Touches above or below the bar give an index outside 0..27, which the bound
		// check below ignores.
		int index = (int) (y / getHeight() * letters.length);

		// Every action other than UP or CANCEL shows the background and reports a letter only when the
		// touched row changes.
		switch (action) {
		default:
			if (action != MotionEvent.ACTION_UP) {
				setBackgroundResource(R.drawable.sidebar_background);
				if (oldIndex != index) {
					if (index >= 0 && index < letters.length) {
						if (listener != null) {
							listener.onTouchingLetterChanged(letters[index]);
						}
						if (textView != null) {
							textView.setText(letters[index]);
							textView.setVisibility(View.VISIBLE);
						}

						currentIndex = index;
						invalidate();
					}
				}
			}
			shown = true;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			currentIndex = -1;
			invalidate();
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			shown = false;
			break;
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}


	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	/**
	 * Same visual reset as lifting the finger, but the shown flag is left as it was.
	 */
	public void resetSideBar() {
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		currentIndex = -1;
		invalidate(); 
		if (textView != null) {
			textView.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isShow() {
		return shown;
	}
}
