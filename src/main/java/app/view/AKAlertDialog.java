/*
 * Builds a Dialog whose content is a vertical LinearLayout made in code, holding a title, a tip, a
 * frame for a custom view and a button bar. Every section starts GONE, and a setter shows its
 * section once given content, so an unused part takes no space. The setters only change these
 * views, so they can run before or after show(). Cancel, dismiss and show go straight to the
 * wrapped Dialog.
 */
package app.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's alert dialog: an optional title, a tip or message, an optional content view and up
 * to two buttons (negative left, positive right). Setters return the dialog so calls chain;
 * a button does not close the dialog by itself, its listener does.
 */
public class AKAlertDialog {

    private final Context context;
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView tipView;
    private final FrameLayout contentFrame;
    private final LinearLayout buttonBar;
    private final Button negativeButton;
    private final Button positiveButton;
    /**
     * Kept as a field so setViewWidth can resize the whole dialog after construction.
     */
    private final LinearLayout root;

    public AKAlertDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The sides and top get 16dp but the bottom only 8dp, below the button bar.
        root.setPadding(pad, pad, pad, dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        tipView = new TextView(context);
        tipView.setTextColor(Color.DKGRAY);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tipView.setPadding(0, dp(8), 0, dp(8));
        tipView.setVisibility(View.GONE);
        root.addView(tipView);

        contentFrame = new FrameLayout(context);
        contentFrame.setVisibility(View.GONE);
        root.addView(contentFrame);

        buttonBar = new LinearLayout(context);
        // With END gravity the buttons sit at the right, and because negative is added first it
        // lands left of positive.
        buttonBar.setGravity(Gravity.END);
        buttonBar.setVisibility(View.GONE);
        negativeButton = button();
        positiveButton = button();
        buttonBar.addView(negativeButton);
        buttonBar.addView(positiveButton);
        root.addView(buttonBar);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // Replaces the theme's window background with a drawable that has no colour set, so
            // only the rounded white root is drawn.
            dialog.getWindow().setBackgroundDrawable(new GradientDrawable());
        }
    }

    private Button button() {
        // The third argument applies the platform's borderless button style as the default style.
        Button b = new Button(context, null, android.R.attr.borderlessButtonStyle);
        b.setVisibility(View.GONE);
        return b;
    }

    private int dp(float v) {
        // Converts dp to pixels, rounding to nearest: 16dp at density 1.33 is 21.28, plus 0.5 is
        // 21.78, truncated to 21px.
        return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public AKAlertDialog setTitle(String title) {
        titleView.setText(title);
        // Only null hides the title; an empty string leaves an empty but visible line.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public AKAlertDialog setTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(tip == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public AKAlertDialog setTip(int resId) {
        // Resolves the id through the context, so an unknown id throws
        // Resources.NotFoundException.
        return setTip(context.getString(resId));
    }

    public AKAlertDialog setMessage(String message) {
        return setTip(message);
    }

    /** Shows view under the tip, in place of an earlier one. */
    public AKAlertDialog setView(View view) {
        // Clears any earlier content view, so the frame only ever holds one child.
        contentFrame.removeAllViews();
        // A view can have only one parent, and addView would throw IllegalStateException if it
        // were still attached elsewhere.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentFrame.addView(view);
        contentFrame.setVisibility(View.VISIBLE);
        return this;
    }

    public AKAlertDialog setContentView(View view) {
        return setView(view);
    }

    /** The dialog's width in dp. */
    public AKAlertDialog setViewWidth(int widthDp) {
        // The same pixel count is set as both the minimum and the exact width, while the height
        // still wraps its content.
        root.setMinimumWidth(dp(widthDp));
        root.setLayoutParams(new FrameLayout.LayoutParams(dp(widthDp), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    private AKAlertDialog setButton(Button b, String text, View.OnClickListener listener) {
        b.setText(text);
        // The click only reaches this listener; the dialog stays open unless the listener calls
        // dismiss().
        b.setOnClickListener(listener);
        b.setVisibility(View.VISIBLE);
        // The bar appears with the first button set, and a button never set stays GONE inside it.
        buttonBar.setVisibility(View.VISIBLE);
        return this;
    }

    public AKAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    public AKAlertDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(context.getString(textRes), listener);
    }

    public AKAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    public AKAlertDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setNegativeButton(context.getString(textRes), listener);
    }

    public AKAlertDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public AKAlertDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public AKAlertDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing, so calling it twice is harmless.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
