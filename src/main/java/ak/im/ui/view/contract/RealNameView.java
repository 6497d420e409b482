/*
 * Contract for a real-name verification form. The presenter reads the typed fields from the view,
 * such as organization, name, password, SMS code, phone, country code, gender and remark. It
 * pushes back ID and certificate images, commit dialog state, and the success or failure outcome.
 */
package ak.im.ui.view.contract;

import android.graphics.Bitmap;

public interface RealNameView extends BaseView {
    void setIDBackImage(Bitmap idBackImage);

    void setIDFrontImage(Bitmap idFrontImage);

    void setOrgCertifyImage(Bitmap orgCertifyImage);

    String getOrgName();

    String getName();

    String getPassword();

    String getSmsVerifyCode();

    void disableSMSCodeView();

    void enableSMSCodeView();

    /**
     * Receives an int seconds value used for the get-SMS-code button text.
     */
    void updateGetSmsCodeText(int second);

    String getPhoneNumber();

    /**
     * Redeclares BaseView's method with an identical signature, so implementations provide one
     * method.
     */
    @Override
    void showToastView(String toast);

    void showCommitDialog();

    void intentToQueryActivity(String realName, String realIDNO);

    void dismissCommitDialog();

    String getCountryCode();

    void setCountryTxt(String txt);

    void refreshViewAfterSuccess();

    void refreshViewAfterFailed();

    void finishActivity();

    String getGender();

    String getRemark();
}
