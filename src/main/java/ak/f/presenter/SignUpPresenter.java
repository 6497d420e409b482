/*
 * Drives a phone-number sign-up screen: it validates what the view reports, obtains a request id
 * from the app server, verifies the SMS code and then posts the registration. getSmsVerifyCode
 * runs server discovery and a register_user GET on the io scheduler. It stores the returned id in
 * smsReqId and, when SMS service is supported, starts a once-per-second countdown whose ticks go
 * to the view. startSignUp checks the fields in a fixed order and hands off to submitSignUp, which
 * chains three steps: get the request id, record credentials and profile data, then verify the
 * code and post through doSignUp. doSignUp returns either one of the fixed result codes or the
 * server's description, and handleSignUpResult turns that string into a view update.
 */
package ak.f.presenter;

import app.util.Md5Util;
import ak.event.IntEvent;
import app.R;
import app.im.module.AKHttpException;
import app.im.module.Department;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.SignUpView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.StringUtils2;
import ak.presenter.IdNumberChecker;
import ak.rx.SafeObserver;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignUpPresenter implements ak.presenter.SignUpView {
    private String logTag="ISignUpPresenterImpl";
    private SignUpView view;
    /**
     * Starting value of the countdown: the loop emits 60, 59, … 0, so 61 ticks about one second
     * apart.
     */
    private int countDownSeconds=60;
    /**
     * Request id from the register_user GET. When SMS service is supported, startSignUp requires
     * it to be non-empty, and submitSignUp overwrites it with whatever its first stage emits.
     */
    private String smsReqId=null;
    /**
     * True from the moment a countdown is set up until its loop ends; while it is set,
     * getSmsVerifyCode refuses to request another code.
     */
    private volatile boolean smsWaiting;
    /**
     * Observer of the current countdown, replaced on each successful request so that
     * cancelCountDownTimer can dispose the latest one.
     */
    private SafeObserver countDownDisposable;
    /**
     * Optional organisation choice; when set, its group name is always used, and its department
     * and org id only when getmId() is non-empty.
     */
    private Department orgBean;
    private IdNumberChecker idnoChecker;
    /**
     * These four codes are what doSignUp can return besides a raw server description;
     * handleSignUpResult matches on them and toasts any other string as is.
     */
    private final String signUpSuccessCode="sign_up_success";
    private final String serverUnavailableCode="server_unavailable";
    private final String signUpUnknownCode="sign_up_unknow";
    /**
     * doSignUp never returns this itself, so it matches only when the server's description or SMS
     * verification text equals it.
     */
    private final String userExistCode="sign_up_user_exist";

    public SignUpPresenter(SignUpView view) {
        this.view = view;
        // checkIDNO delegates to this checker, which is built from the same view.
        this.idnoChecker=new IdNoValidator(view);
    }

    @Override
    public void setmOrgBean(Department orgBean){
        this.orgBean=orgBean;
    }

    /**
     * Synchronized because the flag is cleared on the countdown's io thread but read on the thread
     * that calls getSmsVerifyCode.
     */
    private synchronized void setSmsWaiting(boolean smsWaiting){
        this.smsWaiting=smsWaiting;
    }

    private synchronized boolean isSmsWaiting(){
        return smsWaiting;
    }

    @Override
    public boolean checkServer() {
        // Always true, so the server guards in getSmsVerifyCode and startSignUp never stop the
        // flow.
        return true;
    }

    @Override
    public boolean checkAccount() {
        // Only tests for a non-empty number; the length rule for the 86 country code is applied in
        // getSmsVerifyCode.
        if (!TextUtils.isEmpty(view.getPhoneNumber())) {
            return true;
        }

        return false;
    }

    @Override
    public boolean checkPassword() {
        // The password rule lives in AkeyChatUtils.checkAKPwd; on failure startSignUp only logs
        // and shows no toast.
        return AkeyChatUtils.checkAKPwd(view.getPassword());
    }

    @Override
    public boolean checkSmsVerifyCode() {
        if(!TextUtils.isEmpty(view.getSmsVerifyCode())){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean checkNickname() {
        if(!TextUtils.isEmpty(view.getNickname())){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void handleSelectCountry(String country, String code) {
        AppConfigManager.getInstance().setCountryCode(code);
        // The code is stored globally first, and then the label is built as country, the
        // left-bracket resource, the code and the right-bracket resource, so country "X" with code
        // "86" shows X(86) when the resources are parentheses.
        view.setCountry(country + StringUtils2.getStrByResId(R.string.left_bracket) + code + StringUtils2.getStrByResId(R.string.right_bracket));
    }

    @Override
    public void getSmsVerifyCode(final String username) {
        if(!checkServer()) {
            AppLogger.w(logTag,"check server failed");
            return;
        }
        if(isSmsWaiting()){
            AppLogger.w(logTag,"is waiting sms code pls wait");
            return;
        }
        if(!checkAccount()){
            view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }

        String countryCode=view.getCountryCode();
        // Only for 86 or +86 must the view's number be exactly 11 characters, so a 10-digit number
        // is rejected here; other country codes get no length check.
        if(("86".equals(countryCode)||"+86".equals(countryCode))&&view.getPhoneNumber().length()!=11){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_phone_number));
            return;
        }

        AppLogger.i(logTag,"will send sms to this phone:"+username);

        // The button is disabled before the async request and re-enabled in both onError and
        // onNext, so a quick second tap can't start a parallel request.
        view.disableGetSMSCodeView();

        getSmsVerifyCodeObservable(username).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>(){

                    @Override
                    public void onError(Throwable e) {
                        view.enableGetSMSCodeView();
                        // AKHttpException messages are already user-facing (a resource string or
                        // the server's description), so they are shown directly; any other error
                        // gets the generic network message.
                        if(e instanceof AKHttpException){
                            view.showToastView(e.getMessage());
                        }else{
                            view.showToastView(StringUtils2.getStrByResId(R.string.net_err_op_failed));
                        }
                        if(e!=null){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(String resId) {
                        view.enableGetSMSCodeView();
                        // An empty id counts as failure: it is not stored, and no countdown
                        // starts.
                        if(!TextUtils.isEmpty(resId)){
                            smsReqId=resId;
                        }else{
                            AppLogger.w(logTag,"some unknow exception happen");
                            view.showToastView(StringUtils2.getStrByResId(R.string.unkown_excp));
                            return;
                        }

                        // Without SMS service the id is kept, but no countdown runs and smsWaiting
                        // stays false.
                        if(!AppConfigManager.isSupportSmsService()){
                            AppLogger.w(logTag,"internal version return");
                            return;
                        }

                        // Set before the countdown subscribes, so any tap during the 61 seconds
                        // hits the isSmsWaiting guard.
                        setSmsWaiting(true);

                        countDownDisposable=new SafeObserver<Integer>() {
                            @Override
                            public void onError(Throwable e) {
                                if(e!=null){
                                    e.printStackTrace();
                                }
                                AppLogger.w(logTag,"count down exception");
                            }

                            @Override
                            public void onComplete() {
                                AppLogger.i(logTag,"on complete");
                            }

                            @Override
                            public void onNext(Integer integer) {
                                view.updateGetSmsCodeText(integer);
                            }

                        };

                        // emits the remaining seconds once per second until zero
                        Observable.create(new ObservableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                                // Blocking loop on an io thread. An interrupted sleep ends it
                                // early, but completion is still signalled and the waiting flag
                                // cleared afterwards.
                                for (int i = countDownSeconds; i >=0; i--) {
                                    emitter.onNext(i);
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                                emitter.onComplete();
                                // Cleared only after the loop finishes, which is what lets the
                                // user request a new code.
                                setSmsWaiting(false);
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(countDownDisposable);

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(String username) {
        // Getting a verification code and getting a request id are the same server call here, so
        // this simply returns getRequestId.
        return getRequestId(username);
    }

    @Override
    public Observable<String> getRequestId(final String name) {
        // A null result is delivered through the stream, so a subscriber's onError sees it.
        Observable observable = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true);
        if(observable==null){
            return Observable.error(new AKHttpException(StringUtils2.getStrByResId(R.string.net_err_op_failed)));
        }
        return observable.map(new Function<ServerConfig, String>() {
            @Override
            public String apply(ServerConfig serverConfig) {
                StringBuilder builder = new StringBuilder();
                builder.append("https://").append(serverConfig.getAppSrvHost()).append(":").append(serverConfig.getAppSrvPort()).append("/app/register_user");
                builder.append("?").append("username=").append("u").append(name);
                AppLogger.d(logTag,"get sms verf reqid url:"+builder.toString());
                byte[] byteArray = HttpsUtils.getBytesFromHttpsUrl(builder.toString(), 15000, null);
                String reqid=null;
                int returnCode=-1;
                String description=null;
                // A null body becomes an AKHttpException carrying the retry-later message, which
                // reaches the subscriber's onError.
                if (byteArray == null) {
                    AppLogger.d(logTag,"get user:u"+name+" 's sms verf reqid failed,bytes is null");
                    throw new AKHttpException(StringUtils2.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
                }

                String json = new String(byteArray);
                JSONTokener tokener = new JSONTokener(json);
                // A parse failure is only printed, leaving returnCode at -1, so the else branch
                // throws with whatever description was read, possibly null.
                try {
                    JSONObject jsonObj = (JSONObject) tokener.nextValue();
                    returnCode = jsonObj.getInt("return_code");
                    description = jsonObj.getString("description");
                    reqid = jsonObj.getString("reqid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only return_code 0 counts as success. The reqid is then returned, and any other
                // code throws with the server's description.
                if (returnCode == 0) {
                    AppLogger.i(logTag,"we get return code  0 in getting sms verification code,"
                            + "return code:" + returnCode + ",des:" + description + ",reqid:" + reqid);
                    return reqid;
                } else {
                    AppLogger.i(logTag,"we get return code not 0 in getting sms verification code,"
                            + "return code:" + returnCode + ",des:" + description + ",reqid:" + reqid);
                    throw new AKHttpException(description);
                }
            }
        });
    }


    @Override
    public String verifySmsCodeValidity(String reqId, String smsCode) {
        // Blocking POST to register_verify_smscode on the server already held by AppConfigManager,
        // not a fresh discovery. It returns "success", "failure_server_excp" for an empty
        // response, the server's description for a non-zero code, or "failure" when the body can't
        // be read.
        StringBuilder builder = new StringBuilder();
        builder.append("https://")
                .append(AppConfigManager.getInstance().getServer().getAppSrvHost())
                .append(":").append(AppConfigManager.getInstance().getServer().getAppSrvPort())
                .append("/app/register_verify_smscode");
        AppLogger.d(logTag,"get sms verification code verifying result url:"+builder.toString());
        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append("reqid=").append(reqId).append("&");
        dataBuilder.append("smscode=").append(smsCode);
        // The log repeats the post body but masks the SMS code.
        AppLogger.i(logTag,"before http post,its data is :reqid="+reqId+"&smscode=***");
        String response = HttpsUtils.sendHttpsPost(builder.toString(), dataBuilder.toString());

        JSONTokener tokener;
        if (response != null && !response.isEmpty()) {
            tokener = new JSONTokener(response);
        } else {
            AppLogger.d(logTag,"get verify result failed,bytes is null");
            return "failure_server_excp";
        }

        try {
            JSONObject jsonObj = (JSONObject) tokener.nextValue();
            int returnCode = jsonObj.getInt("return_code");
            String decription = jsonObj.getString("description");
            if (returnCode == 0) {
                AppLogger.d(logTag,"we get return code  0 in getting sms verification code,return code:"
                        + returnCode + ",des:" + decription);
                return "success";
            }else{
                AppLogger.d(logTag,"we get return code not 0 in getting sms verification code,return code:"
                        + returnCode + ",des:" + decription);
            }

            return decription;
        } catch (JSONException e) {
            e.printStackTrace();
            return "failure";
        } catch (Exception e) {
            e.printStackTrace();
            return "failure";
        }
    }

    @Override
    public void startSignUp() {
        // The guards run in order, and the first failure stops: nickname, phone, then with SMS
        // service a stored request id and a code of at least 4 characters ("123" is rejected),
        // then password, then physical network.
        if(!checkServer()) {
            AppLogger.w(logTag,"check server failed-start-sign-up");
            return;
        }

        if(!checkNickname()){
            view.showToastView(StringUtils2.getStrByResId(R.string.nickname_not_null));
            return;
        }

        if(!checkAccount()){
            view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }

        if(AppConfigManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(smsReqId)) {
                view.showToastView(StringUtils2.getStrByResId(R.string.pls_get_sms_ver_code));
                return;
            }

            if(!checkSmsVerifyCode()) {
                view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_not_null));
                return;
            }else if(view.getSmsVerifyCode().length()<4) {
                view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_is_illegal));
                return;
            }
        }

        if(!checkPassword()){
            AppLogger.w(logTag,"password check failed");
            return;
        }

        if (!AkeyChatUtils.isNetWorkAvailableInPhysical()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.have_not_accessiable_network));
            return;
        }

        // The view is disabled and animating until submitSignUp's observer either completes, which
        // re-enables it, or errors, which refreshes it for failure.
        view.disableSignUpView();
        view.startSignUpAnimation();
        ConnectionManager.Companion.setmLoginCode(200);
        submitSignUp();
    }

    private void submitSignUp(){
        final String nickname=view.getNickname();
        final String password=view.getPassword();
        // The account name is the phone number prefixed with "u", and the JID is derived from that
        // prefixed form.
        final String account="u"+view.getPhoneNumber();
        final String jid= StringUtils2.getJidByCellphone(account);
        Observable<String> observable;
        // With SMS service the id fetched earlier is reused; without it a fresh request id is
        // fetched now as the first stage.
        if(AppConfigManager.isSupportSmsService()) {
            observable = Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    emitter.onNext(smsReqId);
                    emitter.onComplete();
                }
            });
        }else{
            // Splitting on "u" recovers the phone number: "u123" splits into "" and "123", and
            // index 1 is taken.
            observable = getSmsVerifyCodeObservable(account.split("u")[1]);
        }

        observable.flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) {
                // The id is stored whichever way it was obtained, so the verify call and the
                // builder below both read the same value.
                smsReqId=s;

                // doSignUp reads the username and password back from AppConfigManager, so they must
                // be stored before the inner observable runs.
                AppConfigManager.getInstance().setUsername(account);
                AppConfigManager.getInstance().setPassword(password);

                // The current user's name, JID, gender, nickname and organisation are set before
                // the SMS code is checked, so they hold the new values even if verification fails.
                final User me = UserManager.getInstance().getUserMe();
                me.setName(account);
                me.setJID(jid);
                me.setGender(view.getGender());
                me.setNickName(nickname);
                if(orgBean!=null){
                    if(!StringUtils2.isEmptyString(orgBean.getmId())){
                        // Long.parseLong throws on a non-numeric departmentId; inside flatMap that
                        // exception reaches the subscriber's onError.
                        me.setmDepartment(Long.parseLong(orgBean.departmentId));
                    }
                    me.setmGroup(orgBean.groupName);
                }

                return Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        // Runs on the io thread. A failed verification is emitted as a normal
                        // result, not an error, so handleSignUpResult shows its text and
                        // onComplete re-enables the view.
                        String result=verifySmsCodeValidity(smsReqId,view.getSmsVerifyCode());
                        if(!"success".equals(result)){
                            AppLogger.w(logTag,"sms code verify failed:"+result);
                            emitter.onNext(result);
                            emitter.onComplete();
                            return;
                        }

                        // Called only once the SMS code has verified, before the builder reads the
                        // user's public key and binding id.
                        AKeyManager.getInstance().bingdingAkeyWhenSignUp();
                        // The builder collects the request id, profile and key data; doSignUp
                        // turns it into the POST body.
                        ak.presenter.SignUpView.SignUpBuilder builder = ak.presenter.SignUpView.SignUpBuilder.newBuilder()
                                .setReqid(smsReqId)
                                .setNickname(nickname)
                                .setSex(me.getGender().toLowerCase())
                                .setPasscode(AppConfigManager.getInstance().getPasscode())
                                .setKeydata(me.getPublicKey())
                                .setIDNO(view.getIDNO())
                                .setSN(me.getBindingID());
                        if(orgBean!=null){
                            if(!StringUtils2.isEmptyString(orgBean.getmId())){
                                builder.setOrgId(orgBean.getmId());
                            }
                            builder.setGroup(orgBean.groupName);
                        }
                        AppLogger.i(logTag,"start sign-up task,sign up builder:"+builder.toString());
                        emitter.onNext(doSignUp(builder));
                        emitter.onComplete();
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SafeObserver<String>(){
                    // Errors come from the request-id stage or from exceptions thrown inside the
                    // chain. RxJava does not call onComplete after onError, so
                    // refreshLoginViewAfterSignUpFailed is the only reset here.
                    @Override
                    public void onError(Throwable e) {
                        view.refreshLoginViewAfterSignUpFailed();
                        if(e!=null) {
                            e.printStackTrace();
                            view.showToastView(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Runs after handleSignUpResult for every normal result, success or
                        // failure, and re-enables the sign-up controls.
                        view.enableSignUpView();
                    }

                    @Override
                    public void onNext(String result) {
                        handleSignUpResult(result);
                    }
                });
    }

    @Override
    public String doSignUp(ak.presenter.SignUpView.SignUpBuilder builder) {
        String json;
        String username = AppConfigManager.getInstance().getUsername();
        String password = AppConfigManager.getInstance().getPassword();
        String version = AppConfigManager.getInstance().getVersion();
        String appSrvHost=AppConfigManager.getInstance().getServer().getAppSrvHost();
        int appSrvPort=AppConfigManager.getInstance().getServer().getAppSrvPort();

        StringBuilder sb = new StringBuilder();
        // Only the password and nickname are form-encoded. The passcode is sent as its MD5 string,
        // and the other values are appended as they are.
        sb.append("reqid=").append(builder.getReqId()).append("&")
                .append("password=").append(formEncode(password)).append("&")
                .append("name=").append(username).append("&")
                .append("app_plt=").append("Android").append("&")
                .append("app_ver=").append(version).append("&")
                .append("ver=2")
                .append("&nickname=").append(formEncode(builder.getNickname()))
                .append("&sex=").append(builder.getSex()).append("&")
                .append("sn=").append(builder.getSn())
                .append("&passcode=").append(Md5Util.MD5Encode(builder.getPasscode())).append("&")
                .append("keydata=").append(builder.getKeydata());

        String postContent = sb.toString();

        String appSrvUrl="https://"+appSrvHost+":"+appSrvPort;
        String register_url = appSrvUrl + "/app/register_user";
        json = HttpsUtils.sendHttpsPost(register_url, postContent);
        // A null or empty response maps to serverUnavailableCode without any parsing.
        if(!TextUtils.isEmpty(json)){
            AppLogger.i(logTag,"get verify result success:" + json);
        }else{
            AppLogger.i(logTag,"get verify result failed,bytes is null");
            return serverUnavailableCode;
        }

        int status=-1;
        String description=null;
        JSONTokener tokener = new JSONTokener(json);
        // A body that isn't a JSON object or lacks return_code or description maps to
        // signUpUnknownCode.
        try {
            JSONObject jsonObj = (JSONObject) tokener.nextValue();
            status = jsonObj.getInt("return_code");
            description = jsonObj.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
            AppLogger.w(logTag,"encounter excp,"+e.getMessage());
            return signUpUnknownCode;
        }catch(Exception e){
            e.printStackTrace();
            AppLogger.w(logTag,"unknow error,"+e.getMessage());
            return signUpUnknownCode;
        }
        // On status 0 the signed-up flag is set and the login config saved before the success code
        // is returned.
        if (status == 0){
            AppConfigManager.getInstance().setSignUp(true);
            AppConfigManager.getInstance().saveLoginConfig();
            return signUpSuccessCode;
        }
        AppLogger.w(logTag,"signup excp,description:"+description);
        // Any non-zero status returns the server's description unchanged, so handleSignUpResult
        // either matches it to userExistCode or shows it as a toast.
        return description;
    }

    /**
     * URL-encodes as UTF-8, so "a b&c" becomes "a+b%26c". A null value passes through, and the
     * catch can't fire in practice because UTF-8 is a required charset.
     */
    private static String formEncode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public void handleSignUpResult(String result) {
        AppLogger.i(logTag,"sign up result:"+result);

        // Success stops the countdown, refreshes the view for success and posts IntEvent(1) on the
        // event bus.
        if(signUpSuccessCode.equals(result)){
            cancelCountDownTimer();
            view.refreshLoginViewAfterSignUpSuccess();
            EventBusUtils.sendEvent(new IntEvent(1));
        }else if(serverUnavailableCode.equals(result)){
            view.showToastView(StringUtils2.getStrByResId(R.string.message_server_unavailable));
            view.refreshLoginViewAfterSignUpFailed();
        }else if(signUpUnknownCode.equals(result)){
            view.showToastView(StringUtils2.getStrByResId(R.string.unrecoverable_error));
        }else if(userExistCode.equals(result)){
            view.refreshLoginViewAfterSignUpFailed();
            view.showToastView(StringUtils2.getStrByResId(R.string.message_existed_username));
        }else{
            view.refreshLoginViewAfterSignUpFailed();
            view.showToastView(result);
        }
    }

    @Override
    public void cancelCountDownTimer() {
        // Does nothing when no countdown has started yet or the current one is already disposed.
        if(countDownDisposable!=null){
            if(!countDownDisposable.isDisposed()) {
                countDownDisposable.dispose();
            }
        }
    }

    @Override
    public void destroy() {
        // Stopping the countdown on teardown keeps its ticks from reaching the view after the
        // screen is gone.
        cancelCountDownTimer();
    }

    @Override
    public short checkIDNO() {
        // Returns the checker's short result unchanged.
        return idnoChecker.checkIDNO();
    }
}
