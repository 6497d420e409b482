/*
 * Runs the screen for buying one or more VIP activation codes, or for activating or renewing a
 * membership, chosen by the "purpose" intent extra. initViews reads the purpose, inflates one of
 * two view stubs and wires its buy button to showPayPopup. The payment popup is built on first use
 * and then kept in popupWindow and popupView; each time it is shown, its sections, prices and
 * button actions are reset to match the purpose and the current purchaseCount. Payment actions go
 * to the PaymentView presenter, and both PayView callbacks close the popup and end the activity. A
 * global layout listener keeps the popup height in step with the window and is removed in
 * onDestroy.
 */
package ak.im.ui.activity.viporder;

import ak.presenter.PaymentView;
import ak.f.presenter.PayPresenterImpl;
import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.view.contract.PayView;
import app.chat.utils.ScreenUtils;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

public class BuyVipActivity extends SwipeBackActivity implements PayView {
    private TextView titleTextView;

    private ViewStub activationCodeStub;
    private ViewStub activeVipStub;

    private Button buyButton;

    private View popupView = null;
    private PopupWindow popupWindow = null;
    private PaymentView payPresenter;

    /**
     * Set once in initViews from the intent; a missing or empty value ends the activity before any
     * view is wired.
     */
    private String purpose;
    private Intent intent;
    /**
     * Starts at 1; the minus handler never takes it below 1 and the plus handler stops at
     * maxCodeBuyCount. showPayPopup and the pay action read it at the moment they run.
     */
    private int purchaseCount = 1;

    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a popup left open when the user comes back to this screen, for example after the
        // activation screen returns without a result.
        dismissPopup();
        updateTitleBarStyle();
    }

    private void initViews() {
        intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
        }
        // finish() alone does not stop this method, so the return is needed to keep the rest of
        // initViews from running without a purpose.
        if (TextUtils.isEmpty(purpose)) {
            showToast("Illegal params:mPurpose");
            finish();
            return;
        }
        titleTextView = findViewById(R.id.title_back_tv);
        // Only these three purpose strings inflate a stub. Both membership purposes share one
        // layout and differ only in the button label.
        if ("buy_activation_code".equals(purpose)) {//购买激活码
            titleTextView.setText(getString(R.string.buy_for_friend));
            setupActivationCodeView();
        } else if ("activate_vip_member".equals(purpose) || "vip_renew".equals(purpose)) {//开通会员&&会员续费
            titleTextView.setText(getString(R.string.akey_vip_member));
            setupActiveVipView();
        }
        // Registered on the content view so the popup height can follow layout changes; onDestroy
        // removes the same listener instance.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        titleTextView.setOnClickListener(v -> finish());

        // The presenter is given this activity, which implements PayView.
        payPresenter = new PayPresenterImpl(this);
    }

    private void setupActivationCodeView() {
        activationCodeStub = findViewById(R.id.buy_activation_code_stub);
        // inflate() replaces the stub with its layout, so the ids looked up below only exist after
        // this call.
        activationCodeStub.inflate();
        buyButton = findViewById(R.id.buy_right_now);
        buyButton.setOnClickListener(v -> showPayPopup());
        countView = findViewById(R.id.count_view);
        countView.setText(purchaseCount + "");

        TextView addIconTextView = findViewById(R.id.plus);
        addIconTextView.setOnClickListener(v -> {
            // Read on each tap, so the limit always comes from the license info as it is at that
            // moment.
            long leftLicenseCnt = VipModelManager.getInstance().getmLicenseInfo().maxCodeBuyCount;
            // The plus button stops at maxCodeBuyCount. With a limit of 5 and a count of 5, it shows the
            // limit toast instead of going to 6.
            if (leftLicenseCnt == purchaseCount) {
                this.showToast(String.format(getString(R.string.buy_code_limit), leftLicenseCnt));
                return;
            }
            purchaseCount++;
            countView.setText(purchaseCount + "");
        });

        TextView reduceIconTextView = findViewById(R.id.minus);
        reduceIconTextView.setOnClickListener(v -> {
            if (purchaseCount <= 1) {
                return;
            }
            purchaseCount--;
            countView.setText(purchaseCount + "");
        });
    }

    private void setupActiveVipView() {
        activeVipStub = findViewById(R.id.active_vip_stub);
        activeVipStub.inflate();
        buyButton = findViewById(R.id.ensure_active_btn);
        // Renewal reuses the activation layout and changes only the button text.
        if ("vip_renew".equals(purpose)) {
            buyButton.setText(getString(R.string.member_renew));
        }
        TextView moneyText = findViewById(R.id.member_money_tv);
        // oneYearVipPrice is in hundredths of the display unit: 1990 shows as "19.90".
        moneyText.setText(String.format("%.2f", VipModelManager.getInstance().getmLicenseInfo().oneYearVipPrice * 1.0f / 100) + getString(R.string.order_item_pay_amount_monetary_unit));
        buyButton.setOnClickListener(v -> showPayPopup());
    }

    private void showPayPopup() {
        if (popupWindow == null) {
            // The popup fills the space below the title bar. For example, a 1920 px screen with a
            // 144 px head and a 72 px status bar gives a 1704 px popup. The size is fixed when the
            // popup is created, and the layout listener adjusts it afterwards.
            int phoneHeight = ScreenUtils.screenHeight();
            int headViewHeight = findViewById(R.id.main_head).getHeight();
            int barHeight = ScreenUtils.getStatusBarHeight();

            if (popupView == null) {
                popupView = getLayoutInflater().inflate(R.layout.popup_pay, null);
            }
            // The fourth argument makes the popup focusable, so it takes key input such as Back.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, phoneHeight - headViewHeight - barHeight, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable is set together with outside touchability; on older platform
            // versions, a touch outside closes the popup only when a background is present.
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            popupView.findViewById(R.id.empty_area).setOnClickListener(v -> dismissPopup());
        }


        // popupView is reused across shows, so the visibility of every section and each click
        // action are set again on every call to match the purpose.
        if ("activate_vip_member".equals(purpose) || "vip_renew".equals(purpose)) {
            popupView.findViewById(R.id.activation_code_active_layout).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.activation_code_layout).setVisibility(View.GONE);
            popupView.findViewById(R.id.pay_count_layout).setVisibility(View.GONE);
            popupView.findViewById(R.id.buy_member_layout).setVisibility(View.VISIBLE);

            TextView payMoneyViewMember = popupView.findViewById(R.id.buy_member_pay_count);
            payMoneyViewMember.setText(String.format("%.2f", VipModelManager.getInstance().getmLicenseInfo().oneYearVipPrice * 1.0f / 100) + getString(R.string.order_item_pay_amount_monetary_unit));
            popupView.findViewById(R.id.alipay_pay_btn).setOnClickListener(v -> {
                payPresenter.buyVipMember();
            });
            popupView.findViewById(R.id.activation_code_active_btn).setOnClickListener(v -> {
                payPresenter.intentToActivateUI();
            });
        } else if ("buy_activation_code".equals(purpose)) {
            popupView.findViewById(R.id.activation_code_active_layout).setVisibility(View.GONE);
            popupView.findViewById(R.id.activation_code_layout).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.pay_count_layout).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.buy_member_layout).setVisibility(View.GONE);

            TextView payMoneyView = popupView.findViewById(R.id.pay_count);
            TextView payCountView = popupView.findViewById(R.id.activation_code_count);
            payCountView.setText(purchaseCount + getString(R.string.order_item_pay_count_unit));
            // The total is oneYearVipCodePrice times purchaseCount, in hundredths: 500 each for 3 codes
            // shows "15.00".
            payMoneyView.setText(String.format("%.2f", VipModelManager.getInstance().getmLicenseInfo().oneYearVipCodePrice * purchaseCount * 1.0f / 100) + getString(R.string.order_item_pay_amount_monetary_unit));
            popupView.findViewById(R.id.alipay_pay_btn).setOnClickListener(v -> {
                // The lambda reads the field when the button is tapped, not when it is created.
                payPresenter.buyActivationCode(purchaseCount);
            });
        }
        // Runs after both branches, so this action is set for every purpose.
        popupView.findViewById(R.id.activation_code_active_btn).setOnClickListener(v -> {
            payPresenter.intentToActivateUI();
        });

        popupWindow.setAnimationStyle(R.style.pay_popwindow_anim_style);
        // Anchored to the bottom of the content view's window, below the title bar, using the
        // height computed above.
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the popup as the activity is destroyed, so it does not stay attached to a
        // finished window.
        dismissPopup();
        findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    private void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Picks the head colour and title selector from AKeyManager.isSecurity(). It is called from
     * onResume, so a mode change made elsewhere shows on return.
     */
    private void updateTitleBarStyle() {
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleTextView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleTextView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void refreshUIAfterPaySucccess() {
        dismissPopup();
        finish();
    }

    @Override
    public void refreshUIAfterPayFailed() {
        dismissPopup();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from any activity started here ends this screen. Other results keep it open,
        // and the onResume that follows still closes the popup.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Only resizes a popup that already exists. Here the height is taken from the root view rather
     * than ScreenUtils.screenHeight, on every layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
            int screenHeight = findViewById(android.R.id.content).getRootView().getHeight();
            //r.bottom is the position above soft keypad or device button.
            //if keypad is shown, the r.bottom is smaller than that before.
            if (popupWindow != null) {
                int statusBarHeight = ScreenUtils.getStatusBarHeight();
                int headViewHeight = findViewById(R.id.main_head).getHeight();
                popupWindow.setHeight(screenHeight - headViewHeight - statusBarHeight);
            }
        }
    };
}
