package app.im.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import app.R;

/**
 * Tells the user that the cloud storage refused a file (limit codes with bit 0x10), with the
 * server's description. The limit code is kept for the caller's record. Built like VipLimitDialog on
 * the given layout (dialog_content, dialog_btn1).
 */
public class AkcloudHintDialog extends Dialog {

    private final int layoutId;
    private int limitCode = -1;
    private Akeychat.OpBaseResult getTokenResult;

    public AkcloudHintDialog(Context context, int layoutId) {
        super(context);
        this.layoutId = layoutId;
    }

    public void setmLimitCode(int limitCode) {
        this.limitCode = limitCode;
    }

    public void setmGetTokenResult(Akeychat.OpBaseResult result) {
        this.getTokenResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        TextView hint = (TextView) findViewById(R.id.dialog_content);
        String description = getTokenResult == null ? null : getTokenResult.getDescription();
        hint.setText(description != null && !description.isEmpty() ? description
                : getContext().getString(R.string.normal_capacity_limit_hint));
        Button confirm = (Button) findViewById(R.id.dialog_btn1);
        confirm.setText(getContext().getString(R.string.ensure));
        confirm.setOnClickListener(v -> dismiss());
    }
}
