/*
 * A dialog in the CommonDialog theme whose content is inflated into a LinearLayout themed with
 * DialogLayout. initViews finds the content text, the title text, the title container and the
 * ButtonBar by fixed ids, so a custom layout passed to the second constructor must use those ids
 * for each feature it needs. The content setters do nothing when the layout has no content view.
 * Button labels come from strings or string resource ids.
 */
package app.im.ui.view;

import app.R;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonDialog extends Dialog {
    public static final int BTN1_ID = R.id.dialog_btn1;
    public static final int BTN2_ID = R.id.dialog_btn2;
    public static final int BTN3_ID = R.id.dialog_btn3;

    protected TextView contentView;
    protected TextView titleView;
    private View titleLayout;
    protected ButtonBar buttons;

    public CommonDialog(Context context) {
        super(context, R.style.CommonDialog);
        // The themed wrapper gives the inflated layout a parent, so DialogLayout styling and the
        // layout's root parameters apply.
        View root = new LinearLayout(new ContextThemeWrapper(context, R.style.DialogLayout));
        // Inflating with a root attaches the layout to it and returns that root, so root stays the
        // wrapper LinearLayout.
        root = LayoutInflater.from(context).inflate(R.layout.dialog_tip, (ViewGroup) root);
        initViews(context, root);
    }

    public CommonDialog(Context context, int layoutId) {
        super(context, R.style.CommonDialog);
        View root = new LinearLayout(new ContextThemeWrapper(context, R.style.DialogLayout));
        root = LayoutInflater.from(context).inflate(layoutId, (ViewGroup) root);
        initViews(context, root);
    }

    private void initViews(Context context, View root) {
        setContentView(root);
        contentView = (TextView) root.findViewById(R.id.dialog_content);
        titleView = (TextView) root.findViewById(R.id.dialog_title);
        titleLayout = root.findViewById(R.id.dialog_titles);
        // setButtons requires the layout to contain dialog_buttons.
        buttons = (ButtonBar) root.findViewById(R.id.dialog_buttons);
    }

    /**
     * 设置按钮的显示内容、点击事件处理
     *
     * @param items    按钮名字集合
     * @param listener 监听事件
     */
    public void setButtons(String[] items, View.OnClickListener listener) {
        buttons.setButtons(items, listener);
    }

    /**
     * 设置按钮的显示内容、点击事件处理
     */
    public void setButtons(int[] ids, View.OnClickListener listener) {
        // Each resource id is resolved in order, so the labels keep the order of ids.
        String[] items = new String[ids.length];
        Resources r = getContext().getResources();
        for (int i = 0; i < items.length; i++) {
            items[i] = r.getString(ids[i]);
        }
        buttons.setButtons(items, listener);
    }

    public void setContent(CharSequence s) {
        if (contentView != null) {
            contentView.setText(s);
        }
    }

    public void setContent(int resId) {
        if (contentView != null) {
            contentView.setText(resId);
        }
    }

    @Override
    public void setTitle(CharSequence s) {
        if (titleView != null) {
            titleView.setText(s);
            // The title container shows only when a title view exists.
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(resId);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // Any exception from dismiss is dropped, such as one thrown when the host window is
        // already gone.
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

}
