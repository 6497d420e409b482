/*
 * Shows a progress dialog with its own layout on a transparent window background, plus an optional
 * hint line. Text from setMessage or setHintText is kept in a field, and onCreate shows the hint
 * view only if that text is non-empty when the dialog is built.
 */
package app.view;

import app.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class HintProgressDialog extends ProgressDialog {
    private Context context;
    private String hintText;
    private TextView hintView;

    public HintProgressDialog(Context ctx) {
        super(ctx);
        context = ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.akey_progress_dialog_layout);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.color.transparent_total);
        }
        if (!TextUtils.isEmpty(hintText)) {
            hintView = (TextView) findViewById(R.id.progress_diloag_hint_txt);
            hintView.setText(hintText);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public void setHintText(String text) {
        // Until onCreate has looked up the hint view, the text is only stored and is applied when
        // the dialog is built.
        this.hintText = text;
        if (hintView != null) {
            hintView.setText(hintText);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setMessage(CharSequence message) {
        // A null message is ignored and any earlier hint stays; the text never reaches the
        // parent's own message view.
        if (message != null) setHintText(message.toString());
    }

    @Override
    public void show() {
        super.show();
    }
}
