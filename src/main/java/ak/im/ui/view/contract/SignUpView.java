/*
 * Contract for the sign-up screen. The presenter reads form fields from the view and drives the
 * SMS code button and its countdown text. It toggles the organization, enterprise, ID number,
 * country and SMS sections, and reports the sign-up success or failure on the login view.
 */
package ak.im.ui.view.contract;

import app.im.module.Department;

public interface SignUpView extends BaseView {
    void enableSignUpView();

    void disableSignUpView();

    void startSignUpAnimation();

    void stopSignUpAnimation();

    void updateGetSmsCodeText(int time);

    void enableGetSMSCodeView();

    void disableGetSMSCodeView();

    void refreshLoginViewAfterSignUpSuccess();

    void refreshLoginViewAfterSignUpFailed();

    /**
     * Redeclares BaseView's toast method with the same signature.
     */
    @Override
    void showToastView(String toast);

    void displayOrganizationView();

    void hideOrganizationView();

    void hideEnterpriseView();

    void displayEnterpriseView();

    void inflateOrgView(Department department);

    String getNickname();

    String getCountryCode();

    String getGender();

    String getPassword();

    String getPhoneNumber();

    String getSimplePhoneNumber();

    String getSmsVerifyCode();

    void displayIDNOView();

    void hideIDNOView();

    void setCountry(String country);

    void displayCountryView();

    void hideCountryView();

    void hideSMSView();

    String getContentFormView();
}
