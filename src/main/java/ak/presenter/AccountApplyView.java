/*
 * Declares what an account-application screen must offer. It has boolean checks for each input,
 * SMS code retrieval with a cancellable countdown, and selection of ID-card front, back and
 * organization images. Submission goes through doAccountApply, which returns an Observable of
 * ReturnResult that handleApplyResult takes. The ID-number check comes from IdNumberChecker and
 * reports a short rather than a boolean.
 */
package ak.presenter;

import app.im.module.ReturnResult;

import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Observable;

import java.io.File;

public interface AccountApplyView extends IdNumberChecker{

    boolean checkAccount();

    boolean checkName();

    boolean checkOrgName();

    boolean checkSmsVerifyCode();

    boolean checkPassword();

    String verifySmsCodeValidity(String phoneCert, String smsCode);

    void getSmsVerifyCode(String phoneCert);

    Observable<String> getSmsVerifyCodeObservable(final String phoneCert);

    void cancelCountDownTimer();

    /**
     * Declared to throw Throwable, so every caller must catch or rethrow it; the SignUpView
     * counterpart returns an Observable instead.
     */
    String getRequestId(final String phoneNumber) throws Throwable;

    boolean checkGander();

    void destroy();

    void startCommit();

    Observable<ReturnResult> doAccountApply(AccountApplyBuilder builder);

    void handleApplyResult(ReturnResult ret);

    /**
     * Two overloads take the chosen image either as a Uri or as a file path string.
     */
    void handleSomethingAfterChooseImage(Uri selectedImage);

    void handleSomethingAfterChooseImage(final String filePath);

    short getCurrentSetImageType();

    void setCurrentSetImageType(short imageType);

    File getCurrentSetImageFile();

    File getIDFrontFile();

    String getIDFrontFileName();

    File getIDBackFile();

    String getIDBackFileName();

    File getOrgNameFile();

    String getOrgNameFileName();

    void handleSelectCountry(String countryName, String countryCode);

    /**
     * Gathers the values passed to doAccountApply through setters that each return the builder, so
     * calls chain; the constructor is private, so newBuilder is the only way to create one.
     */
    class AccountApplyBuilder {

        private String reqId;

        private String nickname;

        private String gander;

        private String password;

        private String smsCode;

        /**
         * group, idNO and remark start as empty strings, so their getters return "" when never
         * set; reqId, nickname, gander, password and smsCode stay null until set.
         */
        private String group = "";

        private String idNO = "";   //身份证号

        private String remark = ""; //备注

        private AccountApplyBuilder() {

        }

        public static AccountApplyBuilder newBuilder() {
            return new AccountApplyBuilder();
        }

        public AccountApplyBuilder setReqid(String reqid) {
            this.reqId = reqid;
            return this;
        }

        public AccountApplyBuilder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public AccountApplyBuilder setGander(String gander) {
            this.gander = gander;
            return this;
        }

        public AccountApplyBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountApplyBuilder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        /**
         * Unlike setGroup, this assigns without checking, so setIDNO(null) replaces the "" default
         * with null.
         */
        public AccountApplyBuilder setIDNO(String idNO) {
            this.idNO = idNO;
            return this;
        }

        public AccountApplyBuilder setSMSCode(String smsCode) {
            this.smsCode = smsCode;
            return this;
        }

        public String getGroup() {
            return group;
        }

        public AccountApplyBuilder setGroup(String group) {
            // Null or empty input is ignored and the old value kept, so group never becomes null:
            // setGroup(null) on a new builder leaves "", and setGroup("a") then setGroup("")
            // leaves "a".
            if (!TextUtils.isEmpty(group)) {
                this.group = group;
            }
            return this;
        }

        public String getNickname() {
            return nickname;
        }

        public String getGander() {
            return gander;
        }

        public String getPassword() {
            return password;
        }

        public String getSMSCode() {
            return smsCode;
        }

        public String getReqId() {
            return reqId;
        }

        public String getIDNO() {
            return idNO;
        }

        public String getRemark() {
            return remark;
        }

        @Override
        public String toString() {
            // Renders only reqId, nickname, gander and password, the last under the label
            // passcode; smsCode, group, idNO and remark are left out, and the text starts with
            // SignUpBuilder.
            return "SignUpBuilder{" +
                    "reqId='" + reqId + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", gander='" + gander + '\'' +
                    ", passcode='" + password + '\'' +
                    '}';
        }
    }
}
