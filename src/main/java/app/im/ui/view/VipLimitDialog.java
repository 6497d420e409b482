/*
 * Shows a dialog without a title whose hint text and button depend on a limit code, which must be
 * set before the dialog is shown. onCreate inflates the stored layout, and then bindViews reads
 * the limit code to pick the text and the click action; for code 7 it also reads the stored
 * result. Codes 1 and 3 to 6 show one button that opens the VIP purchase screen. Code 2 only
 * dismisses, and so does code 7 unless its return code is 10101. The second button's layout is
 * hidden in every handled case.
 */
package app.im.ui.view;

import app.R;
import ak.im.ui.activity.viporder.BuyVipActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.chat.utils.AkeyChatUtils;

import com.asim.protobuf.Akeychat;

public class VipLimitDialog extends Dialog {
    private TextView hintTextView;
    private View closeIcon;
    private Button confirmButton;
    private Button secondButton;
    private View secondButtonLayout;
    private Context context;
    /**
     * -1 means unset; bindViews throws if it is still -1 when the dialog is created.
     */
    private int limitCode = -1;
    private int layoutId;
    /**
     * Read only when the limit code is 7; its return code and description decide the dialog text
     * and action.
     */
    private Akeychat.OpBaseResult getTokenResult;

    public void setmGetTokenResult(Akeychat.OpBaseResult mGetTokenResult) {
        this.getTokenResult = mGetTokenResult;
    }

    public void setmLimitCode(int mLimitCode) {
        this.limitCode = mLimitCode;
    }

    /**
     * layoutId is stored here and later inflated by onCreate as the content view.
     */
    public VipLimitDialog(Context context, int layoutId) {
        super(context);
        this.layoutId = layoutId;
        this.context = context;
    }

    /**
     * Delegates with layout 0, then swaps in the default layout before onCreate can inflate it.
     */
    public VipLimitDialog(Context context) {
        this(context, 0);
        layoutId = R.layout.vip_limit_dialog_layout;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes ahead
        // of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        bindViews();
    }

    private void bindViews() {
        // Fails fast because every branch below depends on a chosen limit code, so call
        // setmLimitCode before show.
        if (limitCode == -1) {
            throw new RuntimeException("you should set limit code");
        }
        hintTextView = (TextView) findViewById(R.id.vip_hint_txt_view);
        closeIcon = findViewById(R.id.vip_hint_dialog_close_icon);
        closeIcon.setOnClickListener(view -> dismiss());
        confirmButton = (Button) findViewById(R.id.btn_1);
        secondButton = (Button) findViewById(R.id.btn_2);
        secondButtonLayout = findViewById(R.id.btn2_layout);
        // Codes 3, 1, 4, 6 and 5 differ only in the hint string, and each offers the purchase
        // action. A code outside 1 to 7 keeps the layout's own text and puts no listener on the
        // confirm button.
        if (3 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            secondButtonLayout.setVisibility(View.GONE);
            hintTextView.setText(context.getString(R.string.no_shot_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (1 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            secondButtonLayout.setVisibility(View.GONE);
            hintTextView.setText(context.getString(R.string.normal_capacity_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (4 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            secondButtonLayout.setVisibility(View.GONE);
            hintTextView.setText(context.getString(R.string.voip_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (6 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            secondButtonLayout.setVisibility(View.GONE);
            hintTextView.setText(context.getString(R.string.unstable_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (5 == limitCode) {
            confirmButton.setText(context.getString(R.string.active_vip_member));
            secondButtonLayout.setVisibility(View.GONE);
            hintTextView.setText(context.getString(R.string.remote_destroy_limit_hint));
            confirmButton.setOnClickListener(view -> openBuyVipActivity());
        } else if (2 == limitCode) {
            confirmButton.setText(context.getString(R.string.ensure));
            secondButtonLayout.setVisibility(View.GONE);
            hintTextView.setText(context.getString(R.string.vip_capacity_limit_hint));
            confirmButton.setOnClickListener(view -> dismiss());
        } else if (7 == limitCode) {
            // For code 7 the result's description becomes the hint. Return code 10101 offers
            // purchase; 10102 and any other code just dismiss.
            int code = getTokenResult.getReturnCode();
            if (code == 10101) {
                confirmButton.setText(context.getString(R.string.active_vip_member));
                secondButtonLayout.setVisibility(View.GONE);
                hintTextView.setText(getTokenResult.getDescription());
                confirmButton.setOnClickListener(view -> openBuyVipActivity());
            } else if (code == 10102) {
                confirmButton.setText(context.getString(R.string.ensure));
                secondButtonLayout.setVisibility(View.GONE);
                hintTextView.setText(getTokenResult.getDescription());
                confirmButton.setOnClickListener(view -> dismiss());
            } else {
                confirmButton.setText(context.getString(R.string.ensure));
                secondButtonLayout.setVisibility(View.GONE);
                String message = getTokenResult.getDescription();
                // Only this fallback branch substitutes a local message when the description is
                // empty.
                if (TextUtils.isEmpty(message)) {
                    message = context.getString(R.string.attachment_can_not_upload);
                }
                hintTextView.setText(message);
                confirmButton.setOnClickListener(view -> dismiss());
            }
        }
    }

    /**
     * Builds an explicit intent with the purpose extra and also calls the chat utility with the
     * same purpose. The cast needs the dialog to have been created with an Activity context.
     */
    private void openBuyVipActivity() {
        Intent intent = new Intent(context, BuyVipActivity.class);
        intent.putExtra("purpose",
                "activate_vip_member");
        context.startActivity(intent);
        AkeyChatUtils.startBuyVipActivity((Activity) context,
                "activate_vip_member");
    }
}
