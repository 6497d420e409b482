/*
 * Acts as the SignUpView of a SignUpPresenter. The presenter reads the form through the getter
 * methods and drives the screen through the show, hide, enable and animation callbacks. Input
 * reaches the presenter three ways: button clicks, the country result in onActivityResult, and the
 * chosen department through EventBus. EventBus is registered in onCreate and unregistered in
 * onDestroy together with presenter.destroy(). Success finishes the screen; failure stops the
 * progress view and re-enables the button.
 */
package ak.im.ui.activity;

import ak.event.MessageTypeEvent;
import ak.f.presenter.SignUpPresenter;
import ak.im.ui.view.contract.SignUpView;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.im.module.Department;
import app.im.module.EnterpriseInfo;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.OrganizationManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

/**
 * Signs up a new account on the chosen server: nickname, phone number (with its country and,
 * where the server sends SMS, a verification code), password, gender, optional ID card number and
 * department. The presenter checks and submits the form; on success this screen closes and the
 * login screen logs the new account in.
 */
public class SignUpActivity extends SwipeBackActivity implements SignUpView {
    /** Request code of the country list (as AccountApplyActivity uses it). */
    private static final int REQUEST_COUNTRY = 25;

    /**
     * Created in onCreate with this view and destroyed in onDestroy; every click handler goes
     * through it.
     */
    private SignUpPresenter presenter;
    private EditText nicknameEdit, phoneEdit, smsCodeEdit, pwdEdit, idNoEdit;
    private TextView countryTxt, getSmsCodeTxt, orgTxt, enterpriseTxt;
    private View smsLayout, progressView;
    private RadioGroup genderGroup;
    private Button signUpBtn;
    /**
     * The SMS button's own label, captured once in onCreate before any countdown text replaces it,
     * so enableGetSMSCodeView can put it back.
     */
    private CharSequence getSmsCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        presenter = new SignUpPresenter(this);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        nicknameEdit = findViewById(R.id.nickname_edit);
        phoneEdit = findViewById(R.id.account_txt);
        smsCodeEdit = findViewById(R.id.verify_code_edit_text);
        pwdEdit = findViewById(R.id.pwd_edit);
        idNoEdit = findViewById(R.id.id_no_edit);
        countryTxt = findViewById(R.id.country_name_txt);
        getSmsCodeTxt = findViewById(R.id.get_sms_code_txt);
        orgTxt = findViewById(R.id.org_txt);
        enterpriseTxt = findViewById(R.id.enterprise_name_txt);
        smsLayout = findViewById(R.id.sms_layout);
        progressView = findViewById(R.id.sign_up_progress);
        genderGroup = findViewById(R.id.rg_gender);
        signUpBtn = findViewById(R.id.sign_up_btn);
        getSmsCodeText = getSmsCodeTxt.getText();

        // The chosen country comes back through onActivityResult, which only acts on
        // REQUEST_COUNTRY with RESULT_OK and data present.
        countryTxt.setOnClickListener(v -> AkeyChatUtils.startSelectCountry(this));
        // The presenter gets the number in the form getPhoneNumber builds, with the international
        // prefix where it applies.
        getSmsCodeTxt.setOnClickListener(v -> presenter.getSmsVerifyCode(getPhoneNumber()));
        // Started without a result request; the picked department arrives instead as an EventBus
        // event in onEventMainThread.
        orgTxt.setOnClickListener(v -> startActivity(new Intent(this, OrganizationSelectActivity.class)));
        signUpBtn.setOnClickListener(v -> {
            // closeInput runs before startSignUp, which then reads the fields through the getters.
            getIBaseActivity().closeInput();
            presenter.startSignUp();
        });
        // Nothing on this screen shows the SMS row again, so when SMS is not supported it stays
        // hidden.
        if (!AppConfigManager.isSupportSmsService()) {
            hideSMSView();
        }
        EnterpriseInfo enterprise = OrganizationManager.getInstance().getCurrentEnterpriseInfo();
        // An enterprise with an empty name is treated as none, and its label is hidden.
        if (enterprise != null && !TextUtils.isEmpty(enterprise.name)) {
            enterpriseTxt.setText(enterprise.name);
            displayEnterpriseView();
        } else {
            hideEnterpriseView();
        }
        // Registered last, after every view that onEventMainThread touches has been found.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, leaves the country as it was.
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null) {
            presenter.handleSelectCountry(data.getStringExtra("countryName"), data.getStringExtra("countryNumber"));
        }
    }

    /** The department picked in OrganizationSelectActivity. */
    public void onEventMainThread(MessageTypeEvent event) {
        // Other event types, or an event without a department, are ignored.
        if (event.info != null && event.status == MessageTypeEvent.typeOne) {
            // The presenter keeps the department for the submission while the label shows its
            // display name.
            presenter.setmOrgBean(event.info);
            inflateOrgView(event.info);
        }
    }

    @Override
    public void enableSignUpView() {
        signUpBtn.setEnabled(true);
    }

    @Override
    public void disableSignUpView() {
        signUpBtn.setEnabled(false);
    }

    @Override
    public void startSignUpAnimation() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopSignUpAnimation() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void updateGetSmsCodeText(int time) {
        // Called with the remaining seconds, so 59 shows as "59s".
        getSmsCodeTxt.setText(time + "s");
    }

    @Override
    public void enableGetSMSCodeView() {
        getSmsCodeTxt.setEnabled(true);
        getSmsCodeTxt.setText(getSmsCodeText);
    }

    @Override
    public void disableGetSMSCodeView() {
        getSmsCodeTxt.setEnabled(false);
    }

    /**
     * Success stops the progress view and closes this screen; no result is set for the caller.
     */
    @Override
    public void refreshLoginViewAfterSignUpSuccess() {
        stopSignUpAnimation();
        finish();
    }

    @Override
    public void refreshLoginViewAfterSignUpFailed() {
        // The button comes back enabled so the user can correct the form and try again.
        stopSignUpAnimation();
        enableSignUpView();
    }

    @Override
    public void showToastView(String toast) {
        getIBaseActivity().showToast(toast);
    }

    @Override
    public void displayOrganizationView() {
        orgTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOrganizationView() {
        orgTxt.setVisibility(View.GONE);
    }

    @Override
    public void hideEnterpriseView() {
        enterpriseTxt.setVisibility(View.GONE);
    }

    @Override
    public void displayEnterpriseView() {
        enterpriseTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public void inflateOrgView(Department department) {
        orgTxt.setText(department.getDisplayName());
    }

    @Override
    public String getNickname() {
        return nicknameEdit.getText().toString().trim();
    }

    @Override
    public String getCountryCode() {
        // Read from AppConfigManager, not from the country label; the text that setCountry puts
        // there is never read back by this screen.
        return AppConfigManager.getInstance().getCountryCode();
    }

    @Override
    public String getGender() {
        // Anything but the male choice, including no choice at all (-1), counts as "female".
        return genderGroup.getCheckedRadioButtonId() == R.id.rb_male ? "male" : "female";
    }

    @Override
    public String getPassword() {
        return pwdEdit.getText().toString().trim();
    }

    /**
     * The number to sign up with: as typed for China ("86"), else "00" + country code + number.
     */
    @Override
    public String getPhoneNumber() {
        String code = getCountryCode();
        // An empty code is treated like China, giving the number exactly as typed.
        if (TextUtils.isEmpty(code) || "86".equals(code) || "+86".equals(code)) {
            return getSimplePhoneNumber();
        }
        // The "+" is dropped, so code "+44" and number "7700900123" give "00447700900123".
        return "00" + code.replace("+", "") + getSimplePhoneNumber();
    }

    @Override
    public String getSimplePhoneNumber() {
        return phoneEdit.getText().toString().trim();
    }

    @Override
    public String getSmsVerifyCode() {
        return smsCodeEdit.getText().toString().trim();
    }

    @Override
    public String getIDNO() {
        return idNoEdit.getText().toString().trim();
    }

    @Override
    public void displayIDNOView() {
        idNoEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideIDNOView() {
        idNoEdit.setVisibility(View.GONE);
    }

    @Override
    public void setCountry(String country) {
        countryTxt.setText(country);
    }

    @Override
    public void displayCountryView() {
        countryTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCountryView() {
        countryTxt.setVisibility(View.GONE);
    }

    @Override
    public void hideSMSView() {
        smsLayout.setVisibility(View.GONE);
    }

    /** The text of the input field that has the focus ("" when none has). */
    @Override
    public String getContentFormView() {
        View focused = getCurrentFocus();
        // Every EditText is a TextView, so a focused field yields its text, while a focused
        // non-text view yields "".
        return focused instanceof TextView ? ((TextView) focused).getText().toString() : "";
    }
}
