/*
 * Declares a sign-up screen. It has boolean input checks, a short-valued ID-number check, SMS code
 * retrieval with a cancellable countdown, country and organization selection, and submission.
 * doSignUp takes a SignUpBuilder and returns a String that handleSignUpResult consumes.
 */
package ak.presenter;

import app.im.module.Department;

import android.text.TextUtils;

import io.reactivex.Observable;

public interface SignUpView{

    /**
     * Same short-returning signature as IdNumberChecker, but this interface does not extend it, so
     * the two are not interchangeable types.
     */
    short checkIDNO();

    boolean checkAccount();

    boolean checkPassword();

    boolean checkNickname();

    boolean checkSmsVerifyCode();

    String verifySmsCodeValidity(String phoneCert, String smsCode);

    void getSmsVerifyCode(String phoneCert);

    Observable<String> getSmsVerifyCodeObservable(final String phoneCert);

    void cancelCountDownTimer();

    /**
     * Returns an Observable yet is still declared to throw Throwable, so callers must handle both
     * a checked throw and the stream's own errors.
     */
    Observable<String> getRequestId(final String phoneNumber) throws Throwable;

    boolean checkServer();

    void handleSelectCountry(String countryName, String countryCode);

    void destroy();

    void startSignUp();

    String doSignUp(SignUpBuilder builder);

    void handleSignUpResult(String ret);

    void setmOrgBean(final Department org);

    /**
     * Gathers sign-up values through chainable setters; only newBuilder can create it because the
     * constructor is private.
     */
    class SignUpBuilder{

        private String reqId;

        private String nickname;

        private String sex;

        private String sn;

        private String passcode;

        private String keydata;

        /**
         * orgId, like the other plain fields, stays null until set; only group and idNO start as
         * "".
         */
        private String orgId;

        private String group = "";

        private String idNO = "";

        private SignUpBuilder() {
        }

        public static SignUpBuilder newBuilder() {
            return new SignUpBuilder();
        }

        public SignUpBuilder setReqid(String reqid) {
            this.reqId = reqid;
            return this;
        }

        public SignUpBuilder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public SignUpBuilder setSex(String sex) {
            this.sex = sex;
            return this;
        }

        public SignUpBuilder setSN(String sn) {
            this.sn = sn;
            return this;
        }

        public SignUpBuilder setPasscode(String passcode) {
            this.passcode = passcode;
            return this;
        }

        /**
         * Assigns without checking, so null replaces the "" default.
         */
        public SignUpBuilder setIDNO(String idNO) {
            this.idNO = idNO;
            return this;
        }

        public SignUpBuilder setKeydata(String keydata) {
            this.keydata = keydata;
            return this;
        }

        public String getOrgId() {
            return orgId;
        }

        public SignUpBuilder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public String getGroup() {
            return group;
        }

        public SignUpBuilder setGroup(String group) {
            // Null or empty input keeps the previous value, so group stays "" or the last
            // non-empty string: setGroup("x") then setGroup(null) leaves "x".
            if (!TextUtils.isEmpty(group)){
                this.group = group;
            }
            return this;
        }

        public String getIdNO() {
            return idNO;
        }

        public String getNickname() {
            return nickname;
        }

        public String getSex() {
            return sex;
        }

        public String getSn() {
            return sn;
        }

        public String getPasscode() {
            return passcode;
        }

        public String getKeydata() {
            return keydata;
        }

        public String getReqId() {
            return reqId;
        }

        @Override
        public String toString() {
            // Renders reqId, nickname, sex, sn, passcode and keydata; orgId, group and idNO are
            // left out.
            return "SignUpBuilder{" +
                    "reqId='" + reqId + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", sex='" + sex + '\'' +
                    ", sn='" + sn + '\'' +
                    ", passcode='" + passcode + '\'' +
                    ", keydata='" + keydata + '\'' +
                    '}';
        }
    }
}
