/*
 * Base popup that opens anchored to a view and dismisses itself when the user touches outside it.
 * The main constructor stores the anchor, its context and any non-null items, and passes extra
 * arguments to initArgs. It then calls initViews, initEvents and init in that order, so subclasses
 * build their content inside those hooks.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/*
 * 基础功能
 */
public abstract class BasePopupWindow<T> extends PopupWindow {

    protected Context context;
    protected List<T> items;

    protected View anchorView;

    public BasePopupWindow(View anchor, int width, int height, boolean isFocus) {
        this(anchor, width, height, isFocus, null);
    }

    public BasePopupWindow(View anchor, int width, int height, boolean isFocus, List<T> items) {
        // Passes an empty array, so initArgs is skipped on this path.
        this(anchor, width, height, isFocus, items, new Object[0]);
    }

    /**
     * The abstract hooks run inside this super constructor, before any subclass field initializers
     * have run.
     */
    public BasePopupWindow(View anchor, int width, int height, boolean isFocus, List<T> items, Object... initParas) {
        super(anchor, width, height, isFocus);
        this.anchorView = anchor;
        this.context = anchor.getContext();

        if (items != null) {
            this.items = items;
        }

        if (initParas != null && initParas.length > 0) {
            initArgs(initParas);
        }

        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setOutsideTouchable(true);
        // 设置点击窗口外边窗口消失
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 如果是外部触摸，关闭窗口
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }

                return false;
            }
        });
        // 初始化组件
        initViews();
        // 初始化组件事件
        initEvents();
        // 初始化
        init();
    }

    /**
     * Searches the anchor's view hierarchy, not the popup's content.
     */
    public View findViewById(int id) {
        return anchorView.findViewById(id);
    }

    protected abstract void initArgs(Object... initParas);

    public abstract void initViews();

    public abstract void initEvents();

    public abstract void init();
}
