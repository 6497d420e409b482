/*
 * Runs the password reset screen for a phone-number account in two stages. Tapping the send-code
 * text checks the number, builds the account name from the selected country code, and starts
 * RequestIdTask. That task gets a request id from the app server, then posts it with the account
 * name so the server sends an SMS code; on success a countdown locks the resend text. Submitting
 * checks the number, the code and that both passwords match, then ModifyPasswordTask posts the
 * request id, SMS code and URL-encoded new password. The request id, account name and last reply
 * code are shared fields that the first task writes and submit reads.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ToastEvent;
import app.R;
import ak.im.listener.DebouncedClickListener;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.ui.view.ClearEditText;
import app.im.ui.view.CountryRelativeLayout;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EditTextUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;


import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResetPasswordActivity extends SwipeBackActivity {
    /**
     * onCreate replaces this with the full class name, so log lines use that rather than this
     * literal.
     */
    private String TAG = "ResetPasswordActivity";
    private Context mContext;
    private ClearEditText userNameEdit;
    private ClearEditText verifyCodeEdit;
    private ClearEditText newPasswordEdit;
    private ClearEditText confirmPasswordEdit;
    private TextView sendCodeText;
    private CountryRelativeLayout countrySelectLayout;
    private AKAlertDialog progressDialog;
    private View progressView;
    private TextView progressTitleText;
    private View dialogView;
    private ImageView dialogImage;
    private TextView dialogTotalText;
    private Button submitButton = null;
    /**
     * Account name built in requestSmsCode from the country code and number. requestReqId sets it
     * again, and after a successful reset it is saved to AppConfigManager.
     */
    private String userName = null;
    /**
     * Request id from the first reply of RequestIdTask. While it is empty isSmsCodeValid rejects
     * submit, and submit sends it as reqid.
     */
    private String reqId = null;
    /**
     * Start value of the resend countdown. startCountdown emits this value down to 0, so 60 gives
     * 61 ticks one second apart.
     */
    private int countdownSeconds = 60;
    /**
     * return_code of the last SMS request reply, or -1 when it could not be parsed; isSmsCodeValid
     * checks it before allowing submit.
     */
    private int lastReturnCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.reset_password_layout);
        TAG = this.getClass().getName();
        initViews();
    }

    protected void initViews() {
        initDialogs();
        userNameEdit = (ClearEditText) findViewById(R.id.reset_user_name);
        verifyCodeEdit = (ClearEditText) findViewById(R.id.verify_code_edit_text);
        newPasswordEdit = (ClearEditText) findViewById(R.id.pwd_txt);
        confirmPasswordEdit = (ClearEditText) findViewById(R.id.pwd_txt_again);
        submitButton = (Button) findViewById(R.id.ensure_reset_psd_btn);
        sendCodeText = (TextView) findViewById(R.id.get_sms_code_txt);
        countrySelectLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        String userNameStr = null;
        // The field is prefilled only when both a stored user name and a country code exist;
        // otherwise userNameStr stays null and the field starts empty.
        if (AppConfigManager.getInstance().getUsername() != null && AppConfigManager.getInstance().getCountryCode() != null) {
            if ("86".equals(AppConfigManager.getInstance().getCountryCode())) {
                userNameStr = StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername());
            } else {
                // For codes other than 86, the stored name carries "00" plus the code, which is
                // removed first; e.g. code "44" and name "00447700900123" leave "7700900123"
                // before the conversion.
                userNameStr = StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername().replace("00" + AppConfigManager.getInstance().getCountryCode(), ""));
            }
            String code = AppConfigManager.getInstance().getCountryCode();
            if (code != null) {
                String realCode = AKApplication.getCountryName(code);
                countrySelectLayout.setmCountryCurrentText(realCode + "(+" + code + ")");
            }
        }
        userNameEdit.setText(userNameStr);
        sendCodeText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                verifyCodeEdit.requestFocus();
                requestSmsCode();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three checks run left to right and stop at the first failure, and each one
                // puts its error on its own field.
                if (isPhoneValid() && isSmsCodeValid() && isPasswordValid()) {
                    StringBuilder data = new StringBuilder();
                    data.append("reqid=");
                    data.append(reqId);
                    data.append("&");
                    data.append("smscode=");
                    // The SMS code is trimmed and appended as is; only the password is
                    // URL-encoded, so a password containing & or = stays one form field.
                    data.append(verifyCodeEdit.getText().toString().trim());
                    data.append("&");
                    try {
                        data.append("password=" + URLEncoder.encode(newPasswordEdit.getText().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    AppLogger.i(TAG, "modify password data");
                    String serverAddr = AppConfigManager.getInstance().getServer().getAppSrvHost();
                    int serverPort = AppConfigManager.getInstance().getServer().getAppSrvPort();
                    // Unlike getReqIdUrl, this URL takes its scheme from the server config's
                    // getSvrUrltype.
                    String url = AppConfigManager.getInstance().getServer().getSvrUrltype() + serverAddr + ":" + serverPort + "/app/reset_pwd_submit";
                    // The URL and body reach sendModifyRequest as params[0] and params[1].
                    new ModifyPasswordTask().execute(new String[]{url, data.toString()});
                }
            }
        });
        // The chosen country comes back through onActivityResult with requestCode 25.
        countrySelectLayout.setOnClickListener(v -> AkeyChatUtils.startSelectCountry(ResetPasswordActivity.this));
        findViewById(R.id.title_back_btn).setOnClickListener(view -> finish());
    }

    private void initDialogs() {
        progressDialog = new AKAlertDialog(this);
        // 设置进度条  false的话  点击别的地方无法取消  只能点击取消按钮关闭取消
        progressDialog.setCanceledOnTouchOutside(true);
        progressView = LayoutInflater.from(this).inflate(
                R.layout.dialog_progressbar_hor, null);
        progressTitleText = (TextView) progressView.findViewById(R.id.progressbar_title);
        // Inflates from the context field, while the progress view above uses this.
        dialogView = LayoutInflater.from(context).inflate(
                R.layout.dialog_clearcache, null);
        dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_img);
        dialogTotalText = (TextView) dialogView.findViewById(R.id.dialog_total);
    }

    // 验证手机号是否合格
    private boolean isPhoneValid() {
        String regionCode = countrySelectLayout.getCountryCode();
        // Country code 86 is checked with EditTextUtils.isMobileNumber; every other code uses
        // isCountryMobileNumber.
        if ("86".equals(regionCode)) {
            return EditTextUtils.isMobileNumber(userNameEdit);
        } else {
            return EditTextUtils.isCountryMobileNumber(userNameEdit);
        }
    }

    // 验证验证码是否合格
    private boolean isSmsCodeValid() {
        // When the SMS service is not supported, this returns false, so submit never sends.
        if (AppConfigManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(reqId)) {
                showCodeError(StringUtils2.getStrByResId(R.string.pls_get_sms_ver_code));
                return false;
            } else if (lastReturnCode == 0x00010008) {
                userNameEdit.setFocusable(true);
                userNameEdit.requestFocus();
                userNameEdit.setError(StringUtils2.getStrByResId(R.string.pls_check_your_username));
                return false;
            } else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
                showCodeError(StringUtils2.getStrByResId(R.string.sms_ver_code_not_null));
                return false;
            } else if (verifyCodeEdit.getText().toString().length() < 4) {
                showCodeError(StringUtils2.getStrByResId(R.string.sms_ver_code_is_illegal));
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void showCodeError(String hint) {
        verifyCodeEdit.setFocusable(true);
        verifyCodeEdit.requestFocus();
        verifyCodeEdit.setError(hint);
    }

    // 验证密码是否合格
    private boolean isPasswordValid() {
        String pwd = newPasswordEdit.getText().toString();
        String reBackpsw = confirmPasswordEdit.getText().toString();
        // A mismatch is reported on the confirm field. Only when both entries match does
        // AkeyChatUtils.checkAKPwd decide.
        if (!pwd.equals(reBackpsw)) {
            confirmPasswordEdit.setFocusable(true);
            confirmPasswordEdit.requestFocus();
            confirmPasswordEdit.setError(getResources().getString(R.string.twice_password_is_different));
            return false;
        } else {
            return AkeyChatUtils.checkAKPwd(pwd);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Raw AsyncTask built on the UI thread. It shows the progress dialog with progressView, posts
     * in the background and hands the String result to showModifyResult.
     */
    private class ModifyPasswordTask extends AsyncTask {
        ModifyPasswordTask() {
            getProgressDialog().setView(progressView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getProgressDialog().show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendModifyRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showModifyResult((String) o);
        }

        /**
         * Returns "ok" when return_code is 0, the connection text for a "conn_excp" reply, and
         * otherwise the server description. Any exception, including a null reply reaching the
         * tokener, leaves description as "", which showModifyResult turns into the server error
         * text.
         */
        protected String sendModifyRequest(String... params) {
            int return_code = -1;
            String description = "";
            String result = null;
            try {
                AppLogger.i(TAG, "before send modify step 3");
                result = HttpsUtils.sendHttpsPost(params[0], params[1]);
                AppLogger.i(TAG, "after send modify step 3,result:" + result);
                if (result != null && result.equals("conn_excp")) {
                    return getString(R.string.check_connection);
                } else {
                    JSONTokener jsonParser = new JSONTokener(result);
                    JSONObject resultObj = (JSONObject) jsonParser.nextValue();
                    return_code = resultObj.getInt("return_code");
                    description = resultObj.getString("description");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (return_code == 0) {
                return "ok";
            } else {
                return description;
            }
        }

        protected void showModifyResult(String result) {
            super.onPostExecute(result);
            // A null or empty result becomes the generic server error text, so the toast is never
            // blank.
            if (result == null || result.equals("")) {
                result = getString(R.string.server_error_try_later);
            }
            AppLogger.i(TAG, "reset password result:");
            if (result.equals("ok")) {
                getProgressDialog().setView(dialogView);
                showToast(getString(R.string.password_reset_success));
                // Marking the server config not effective makes the next requestReqId start server
                // discovery before it builds its URL.
                AppConfigManager.getInstance().getServer().setEffective(false);
                getProgressDialog().dismiss();
                finish();
                // This still runs after finish(), because finish only schedules the close.
                AppConfigManager.getInstance().setUsername(userName);
            } else {
                getProgressDialog().dismiss();
                showToast(result);
            }
        }
    }

    /**
     * Needs a valid number and a current enterprise; otherwise it sends a toast event and returns
     * without starting the task.
     */
    private void requestSmsCode() {
        if (isPhoneValid()) {
            if (AppConfigManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo() == null) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.pls_choose_a_server)));
                return;
            }
            String code = countrySelectLayout.getCountryCode();
            if ("86".equals(code)) {
                userName = StringUtils2.getNameByCellphone(userNameEdit.getText().toString().trim());
            } else {
                // Non-86 codes get "00" plus the code in front of the number; e.g. code "44" and
                // "7700900123" become "00447700900123" before getNameByCellphone.
                userName = StringUtils2.getNameByCellphone("00" + code + userNameEdit.getText().toString().trim());
            }
            new RequestIdTask().execute(new String[]{userName});
            // Submit and the user name field stay locked until showRequestResult re-enables them.
            submitButton.setBackgroundResource(R.drawable.btn_positive_pressed);
            submitButton.setClickable(false);
            userNameEdit.setEnabled(false);
            userNameEdit.setClearDrawableVisible(false);
        }
    }

    /**
     * The scheme is fixed to https, so the https branch in requestReqId is always taken. The later
     * POST uses the same path without the "?".
     */
    public String getReqIdUrl() {
        String urltype = "https://";
        String addr = AppConfigManager.getInstance().getServer().getAppSrvHost();
        int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
        return urltype + addr + ":" + port + "/app/reset_pwd_req?";
    }

    private class RequestIdTask extends AsyncTask {
        /**
         * Last server description or local error text; showRequestResult reads it to choose the
         * toast.
         */
        String lastDescription = null;

        private RequestIdTask() {
            progressTitleText.setText(getString(R.string.load_group_ing));
            getProgressDialog().setView(progressView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getProgressDialog().show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestReqId((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRequestResult((Integer) o);
        }

        // 返回0表示发送验证码成功
        // 返回1表示发送验证码失败或者用户没有注册
        // 返回2表示连接服务器失败
        // 返回3表示验证失败
        protected Integer requestReqId(String... params) {
            // After the JSON step, the value returned is lastReturnCode: the return_code of
            // whichever reply was parsed last, or -1.
            String returnStr = null;
            int return_code = -1;
            ServerConfig sc = AppConfigManager.getInstance().getServer();
            // A missing or not-effective config starts discovery. The observer ignores the values
            // and only prints errors, and the code below reads the server config again.
            if (sc == null || !sc.isEffective()) {
                Observable<ServerConfig> observable = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true);
                if (observable == null) {
                    lastDescription = context.getString(R.string.server_cant_access);
                    return return_code;
                } else {
                    observable.subscribe(new SafeObserver<ServerConfig>() {
                        @Override
                        public void onNext(ServerConfig o) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            }
            String url = getReqIdUrl();
            AppLogger.i(TAG, "send http resqust socket:" + url + ",params[0]:" + params[0]);
            if (url.startsWith("https")) {
                // GET with a 5000 timeout and the access token. Null bytes give -1 with the
                // cannot-access text.
                byte[] bytes = HttpsUtils.getBytesFromHttpsUrl(url, 5000, AppConfigManager.getInstance().getAccessToken());
                if (bytes == null) {
                    lastDescription = context.getString(R.string.server_cant_access);
                    return return_code;
                }
                // new String(bytes) decodes with the platform default charset.
                returnStr = new String(bytes);
            }
            AppLogger.i(TAG, "get request id result:" + returnStr);
            JSONTokener jsonParser = new JSONTokener(returnStr);
            JSONObject resultObj;
            try {
                resultObj = (JSONObject) jsonParser.nextValue();
                return_code = resultObj.getInt("return_code");
                // return_code is read before reqid and description. A reply without return_code
                // therefore keeps -1 and skips the second request.
                reqId = resultObj.getString("reqid");
                lastDescription = resultObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a first reply of 0 triggers the second POST of reqid and username, and its
            // reply replaces returnStr.
            if (return_code == 0) {
                StringBuilder data = new StringBuilder();
                data.append("reqid=");
                data.append(reqId);
                data.append("&");
                data.append("username=");
                userName = params[0];
                data.append(userName);
                String server = AppConfigManager.getInstance().getServer().getAppSrvHost();
                int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
                String urlStr = AppConfigManager.getInstance().getServer().getSvrUrltype() + server + ":" + port + "/app/reset_pwd_req";
                try {
                    AppLogger.i(TAG, "send request id and user name:" + data.toString() + " url :" + urlStr);
                    returnStr = HttpsUtils.sendHttpsPost(urlStr, data.toString());
                    if (TextUtils.isEmpty(returnStr)) {
                        // An empty reply returns 3 and a "conn_excp" reply returns 2 directly,
                        // without touching lastReturnCode.
                        return 3;
                    }
                    if (returnStr.equals("conn_excp")) {
                        return 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After an exception returnStr is "exception". It fails to parse below, so
                    // lastReturnCode stays at -1.
                    returnStr = "exception";
                }
                AppLogger.i(TAG, "send request id and user name, result:" + returnStr);
            } else if (return_code == 1) {
                // a toast needs the UI thread
                runOnUiThread(() -> Toast.makeText(mContext, getString(R.string.server_error_try_later), Toast.LENGTH_SHORT).show());
            }
            // When the first reply was not 0, returnStr still holds that first reply, so its
            // return_code and description are read again here.
            JSONTokener resetReplyParser = new JSONTokener(returnStr);
            // Reset to -1 so that a failed parse does not leave an older code for isSmsCodeValid.
            lastReturnCode = -1;
            JSONObject resetReplyObj;
            try {
                resetReplyObj = (JSONObject) resetReplyParser.nextValue();
                lastReturnCode = resetReplyObj.getInt("return_code");
                lastDescription = resetReplyObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lastReturnCode;
        }

        protected void showRequestResult(Integer result) {
            // For 0, the dialog stays open with the success text, and startCountdown dismisses it
            // on its second tick.
            if (result == 0) {
                dialogTotalText.setText(getString(R.string.sms_verification_code_send_success));
                getProgressDialog().setView(dialogView);
                startCountdown();
            } else {
                getProgressDialog().dismiss();
                if (result == 1) {
                    if (lastDescription == null) {
                        AppLogger.i(TAG, "send fail,description is null");
                        showToast(getString(R.string.server_error_try_later));
                        return;
                    } else {
                        AppLogger.i(TAG, "send fail,description is:" + lastDescription);
                        if (lastDescription.contains("user is not registered")) {
                            showToast(getString(R.string.user_do_not_register));
                        } else {
                            showToast(lastDescription);
                        }
                    }
                } else if (result == 2) {
                    showToast(getString(R.string.check_connection));
                } else if (result == 3) {
                    showToast(getString(R.string.varified_verf_code_fail));
                } else if (lastDescription != null && lastDescription.equals("")) {
                    showToast(getString(R.string.server_error_try_later));
                } else if (lastDescription != null && lastDescription.contains("user is not registered")) {
                    showToast(getString(R.string.user_do_not_register));
                } else if (TextUtils.isEmpty(lastDescription)) {
                    showToast("短信验证码发送失败,请检查手机号码是否正确");
                } else {
                    showToast(lastDescription);
                }
            }
            AppLogger.i(TAG, "send request id result:" + result);
            // Runs on every path except result 1 with a null description; that path returns early
            // and leaves submit and the user name field locked.
            submitButton.setBackgroundResource(R.drawable.btn_positive_unpress);
            submitButton.setClickable(true);
            userNameEdit.setEnabled(true);
            super.onPostExecute(result);
        }
    }

    /**
     * If the dialog is null, initDialogs recreates it together with its inflated views.
     */
    private AKAlertDialog getProgressDialog() {
        if (progressDialog == null) {
            initDialogs();
        }
        return progressDialog;
    }

    // start count down
    private void startCountdown() {
        SafeObserver<Integer> observer = new SafeObserver<Integer>() {
            @Override
            public void onNext(Integer second) {
                // The first value emitted is countdownSeconds, so countdownSeconds - 1 is the
                // second tick, about one second after the start.
                if (second == countdownSeconds - 1) {
                    // when countdown start, dismiss the dialog
                    getProgressDialog().dismiss();
                }
                // update the resend text
                updateCountdownText(second);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

        // Emits countdownSeconds down to 0 with a one-second sleep after each value, on an io
        // thread, and delivers to the observer on the main thread; with 60 this takes about 61
        // seconds.
        Observable.<Integer>create(emitter -> {
            for (int i = countdownSeconds; i >= 0; i--) {
                emitter.onNext(i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Positive seconds show the x_s_resend text, disabled at 0.6 alpha. 0 restores the get-code
     * text, enabled at full alpha.
     */
    private void updateCountdownText(int second) {
        if (second > 0) {
            sendCodeText.setText(String.format(getString(R.string.x_s_resend), second));
            sendCodeText.setEnabled(false);
            sendCodeText.setAlpha(0.6f);
        } else {
            sendCodeText.setText(getString(R.string.get_verify_code));
            sendCodeText.setEnabled(true);
            sendCodeText.setAlpha(1.0f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 25 matches the request code of the country picker noted above; other codes or a missing
        // Intent are ignored.
        if (resultCode == RESULT_OK && requestCode == 25 && data != null) {
            String countryName, countryNum;
            countryName = data.getStringExtra("countryName");
            countryNum = data.getStringExtra("countryNumber");
            // Unlike initViews, this shows the number exactly as returned, with no "+" added.
            countrySelectLayout.setmCountryCurrentText(countryName + "(" + countryNum + ")");
        }
    }
}
