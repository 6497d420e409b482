/*
 * A text field that shows the right-hand compound drawable from its layout as a clear icon while
 * it holds text, and empties itself when a touch is released over that icon. A text watcher and a
 * focus listener both call setClearDrawableVisible, which swaps the right slot between the saved
 * drawable and null and keeps the other three. Every text change also reapplies emoji spans
 * through EmojiconHandler, using the size, alignment and system-default flag read from the
 * Emojicon styleable attributes.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.DensityUtils;
import io.github.rockerhieu.emojicon.EmojiconHandler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText {
    private Context context;
    /**
     * Captured at construction; the right slot is later set to null, so this field is the only
     * lasting reference to the icon.
     */
    private Drawable clearDrawable;
    private boolean hasFocus;
    private String TAG = "ClearEditText";
    private int emojiconSize;
    private int textSize;
    private int emojiconAlignment;
    private boolean useSystemDefault = false;
    
    public ClearEditText(Context context) {
        super(context);
        this.context = context;
        initAttributes(null);
    }
    
    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(attrs);
    }
    
    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAttributes(attrs);
    }
    
    private void initAttributes(AttributeSet attrs){
        // Index 2 is the right drawable, and it must be read before setClearDrawableVisible(false)
        // empties that slot.
        clearDrawable = getCompoundDrawables()[2];
        setOnFocusChangeListener(new FocusChangeListener());
        addTextChangedListener(new ClearTextWatcher());
        setClearDrawableVisible(false);
        if(attrs!=null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);

            // Without attributes, or when emojiconSize is unset, emoji are drawn at the current
            // text size; alignment defaults to 1.
            emojiconSize = (int)a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, 1);
            useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);

            a.recycle();
        } else{
            emojiconSize = (int)getTextSize();
        }
        textSize = (int)getTextSize();

        // Setting the current text again triggers onTextChanged, so emoji spans are applied with
        // the values just read.
        setText(getText());
    }
    private class ClearTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
            // Shows the icon whenever the text is non-empty, whatever the focus.
            boolean isVisible = ClearEditText.this.getText().toString().length() >= 1;
            setClearDrawableVisible(isVisible);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    /**
     * 设置清除图标的显示和隐藏，调用setCompoundDrawables为EditText绘制上去
     */
    public void setClearDrawableVisible(boolean isVisible) {
        Drawable rightDrawable = null;
        if (isVisible) {
            rightDrawable = clearDrawable;
        } else {
            rightDrawable = null;
        }
        // 使用代码设置该控件left, top, right, and bottom处的图标
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                rightDrawable, getCompoundDrawables()[3]);
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    private class FocusChangeListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ClearEditText.this.hasFocus = hasFocus;
            // Gaining focus shows the icon only when there is text; losing focus always hides it.
            if (ClearEditText.this.hasFocus) {
                boolean isVisible = ClearEditText.this.getText().toString()
                        .length() >= 1;
                setClearDrawableVisible(isVisible);
            } else {
                setClearDrawableVisible(false);
            }

        }

    }

    /**
     * 设置水平偏移量
     */
   int iconPadding = DensityUtils.dip2px(5.0F);
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	float x = event.getX();
        	// The hit area is the icon band widened by iconPadding on each side. Example: width
        	// 300, paddingRight 10, totalPaddingRight 50 and iconPadding 10 px; a release at any x
        	// between 240 and 300 clears the text while the clear icon is shown.
        	boolean isInnerWidth = (x + iconPadding > getWidth() - getTotalPaddingRight())
        			&& (x - iconPadding < getWidth() - getPaddingRight());
            // A non-null right drawable means the icon is shown, so a tap in the band does nothing
            // while the field is empty; super is still called so normal cursor handling runs.
            if (isInnerWidth && getCompoundDrawables()[2] != null) {
                this.setText("");
            }
        }
        return super.onTouchEvent(event);
    }

	/**
	 * 文本变化时重新处理表情
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
		updateEmojicons();
	}

	/**
	 * Applies the new size to the current text straight away.
	 */
	public void setEmojiconSize(int emojiconSize){
		this.emojiconSize = emojiconSize;
		updateEmojicons();
	}

	private void updateEmojicons(){
		EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize, emojiconAlignment, textSize, useSystemDefault);
	}

	/**
	 * Unlike setEmojiconSize, this does not redraw, so the flag takes effect at the next text
	 * change.
	 */
	public void setUseSystemDefault(boolean useSystemDefault){
		this.useSystemDefault = useSystemDefault;
	}
}
