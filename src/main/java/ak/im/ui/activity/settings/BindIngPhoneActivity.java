/*
 * Binds a security phone number to the signed-in user in two XMPP steps: first ask the server for
 * an SMS code, then send that code back with the request id the server returned. Button clicks
 * post request objects on EventBus. The onEventAsync handlers run the blocking IQ exchange on a
 * background thread and post result objects that onEventMainThread turns into toasts, a 60-second
 * resend countdown, or an OK result carrying the number. Both steps share securityPhone, fixed
 * when the code is requested, and smsRequestInfo, replaced by the server's reply. Each step's
 * result string is null for a generic failure, "success", or a server or network message shown as
 * is.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.event.SecurityPhoneBoundEvent;
import app.AppContext;
import app.Constants;
import app.R;
import app.im.module.User;
import app.im.module.IntentPlaceholders;
import app.im.module.PhoneRequest;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.CountryRelativeLayout;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EditTextUtils;
import ak.handler.CountdownHandler;
import ak.handler.ReOperationWorker;
import ak.handler.TimerCallback;
import app.smack.ErrorTextUtils;
import app.smack.BindSecurityPhoneIQ;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class BindIngPhoneActivity extends SwipeBackActivity {
    private TextView titleBackView;

    private Button getCodeBtn = null;
    private Button setBtn = null;
    private EditText phoneInput = null;
    private EditText codeInput = null ;
    private CountryRelativeLayout countryLayout;

    private ProgressDialog progressDialog = null;
    /**
     * The number as sent with the code request: the bare input for country 86, otherwise "00",
     * then the country code, then the input. The set step compares the retyped number against it
     * and sends it again.
     */
    private String securityPhone = null;
    /**
     * Starts as an empty PhoneRequest and is replaced by the server's reply in requestSmsCode; the
     * set step is posted only once its reqId is non-null.
     */
    private PhoneRequest smsRequestInfo = new PhoneRequest();
    /**
     * Runs the countdown handler added after a code is sent; destroyed in onDestroy.
     */
    private ReOperationWorker smsWorker;
    /**
     * Created on the main thread, so messages are handled there: what 1 carries the seconds left
     * in arg1, what 2 marks the end of the countdown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Values 0 to 9 are padded to two digits, so 7 seconds shows as "07" followed by
                // the resend text.
                if (msg.arg1 <= 9) {
                    getCodeBtn.setText("0" + msg.arg1 + getResources().
                            getString(R.string.x_seconds_send_again_resetpassed));
                } else {
                    getCodeBtn.setText(msg.arg1 + getResources().getString(R.string.x_seconds_send_again_resetpassed));
                }
            }
            if (msg.what == 2) {
                resetGetCodeButton();
            }
        }
    };

    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only that action recolors the title; broadcasts with any other action are ignored.
            if (IntentPlaceholders.emptyIntent.equals(action)) {
                updateTitleColor();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);
        EventBus.getDefault().register(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // screen is in front; the recolor below catches changes made while it was paused.
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        this.registerReceiver(smsReceiver, smsFilter);
        updateTitleColor();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(smsReceiver);
    }

    /**
     * Picks the secure or non-secure title colour and back-button selector from
     * AKeyManager.isSecurity.
     */
    private void updateTitleColor() {
        View view =  findViewById(R.id.main_head_binding_phone);
        if (AKeyManager.isSecurity()) {
            view.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initViews() {
        // The worker must be set up here, before any countdown handler is added to it.
        smsWorker = new  ReOperationWorker();
        smsWorker.initilize("sms send worker for bind phone");
        titleBackView = (TextView) findViewById(R.id.title_back_btn_for_binding_phone);
        titleBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BindIngPhoneActivity.this.finish();
            }
        });

        phoneInput = (EditText) findViewById(R.id.binding_phone_input_txt);
        codeInput = (EditText) findViewById(R.id.binding_get_code_txt);

        countryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        String countryCode = AppConfigManager.getInstance().getCountryCode();
        // With no saved country code the layout keeps its default text; otherwise code "44" shows
        // as the country name followed by "(+44)".
        if (countryCode != null){
            String countryName = AKApplication.getCountryName(countryCode);
            countryLayout.setmCountryCurrentText(countryName + "(+" + countryCode + ")");
        }
        countryLayout.setOnClickListener(v -> {
            AkeyChatUtils.startSelectCountry(BindIngPhoneActivity.this);
        });
        getCodeBtn = (Button) findViewById(R.id.get_bind_phone_btn);
        setBtn = (Button) findViewById(R.id.set_btn);
        // The set button stays disabled until a code has been sent successfully.
        setBtn.setEnabled(false);
        setBtn.setBackgroundResource(R.drawable.green_button_frame_can_not_presse);
        getCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentView = BindIngPhoneActivity.this.getCurrentFocus();
                if (currentView != null) {
                    hideKeyboard(currentView.getWindowToken());
                }
                // Nothing is sent unless the phone input passes validation.
                if (!checkPhoneInput()) {
                    return;
                }
                progressDialog = new ProgressDialog(BindIngPhoneActivity.this.context);
                progressDialog = new ProgressDialog(BindIngPhoneActivity.this.context);
                String title = getString(R.string.get_smscode_for_securityPhone);
                progressDialog.setTitle("" + title);
                // The dialog cannot be cancelled, so it stays up until the SendSmsResult handler
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The request is routed to onEventAsync on an EventBus background thread, keeping
                // the network wait off the UI thread.
                EventBus.getDefault().post(new GetSmsCodeRequest());
            }
        });
        setBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentView = BindIngPhoneActivity.this.getCurrentFocus();
                if (currentView != null) {
                    hideKeyboard(currentView.getWindowToken());
                }
                String smsCode;
                smsCode = codeInput.getText().toString().trim();
                AppLogger.d("BindIngPhoneActivity", "start verification Code task");
                String phone;
                String countryCode = countryLayout.getCountryCode();
                // Built the same way as in requestSmsCode, e.g. country "44" and input "7700900"
                // give "00447700900", so it can be compared with securityPhone.
                if ("86".equals(countryCode))
                    phone = phoneInput.getText().toString().trim();
                else
                    phone = "00" + countryCode + phoneInput.getText().toString().trim();
                AppLogger.d("BindIngPhoneActivity", "checkPhone :" + checkPhoneInput() + "checksmscode:" + checkCodeInput() + "reqId :" + smsRequestInfo.getReqId());
                // A null securityPhone means no code has been requested yet, so the click does
                // nothing.
                if (securityPhone == null){
                    AppLogger.d("BindIngPhoneActivity", "phone num is null");
                    return;
                }
                // The phone field is unlocked again once the countdown ends, so the number may
                // have changed since the code was sent; a different number only shows a toast.
                if (!securityPhone.equals(phone)) {
                    Toast.makeText(context, getString(R.string.phone_num_not_same), Toast.LENGTH_SHORT).show();
                } else {
                    AppLogger.d("BindIngPhoneActivity", "phone num douable check is OK");
                    // The set request needs a valid number, a non-empty code and the request id
                    // from the code step; if any is missing the click does nothing more.
                    if (checkPhoneInput() && checkCodeInput() && smsRequestInfo.getReqId() != null) {
                        progressDialog = new ProgressDialog(BindIngPhoneActivity.this.context);
                        String title = "" + getString(R.string.set_securityPhone_by_smsCode);
                        progressDialog.setTitle(title);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        EventBus.getDefault().post(new SetSecurityPhoneRequest(smsCode,smsRequestInfo.getReqId()));
                    }
                }
            }
        });
    }

    /**
     * Fails on empty input, on a wrong format (mainland mobile rules for 86, general country rules
     * otherwise), or when EditTextUtils.isMyPhoneNumber matches. Outside 86 that check gets the
     * full "00"-prefixed number.
     */
    private boolean checkPhoneInput() {
        if (!EditTextUtils.isEmpty(phoneInput, getResources().getString(R.string.modify_phonenumber_tips))) {
            if ("86".equals(countryLayout.getCountryCode())) {
                if (!EditTextUtils.isMobileNumber(phoneInput)) {
                    return false;
                }
                return !EditTextUtils.isMyPhoneNumber(phoneInput, phoneInput.getText().toString().trim());
            } else {
                String temp = "00" + countryLayout.getCountryCode() + phoneInput.getText().toString().trim();
                if(!EditTextUtils.isCountryMobileNumber(phoneInput)) {
                    return false;
                }
                return !EditTextUtils.isMyPhoneNumber(phoneInput, temp);
            }
        } else {
            return false;
        }
    }

    /**
     * True when the code field is not empty according to EditTextUtils.isEmpty, which is given the
     * code prompt text.
     */
    private boolean checkCodeInput() {
        return !EditTextUtils.isEmpty(codeInput, getResources().getString(R.string.input_binding_code));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the worker that runs the countdown handler; the activity then leaves EventBus.
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Timer callbacks call this and go through the main-thread handler, so the button text is
     * always changed on the UI thread.
     */
    private void updateCountdown(int time) {
        handler.sendMessage(handler.obtainMessage(1,time,0));
    }

    private void notifyCountdownEnd() {
        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Called when the countdown ends: shows the resend text and unlocks both the button and the
     * phone field.
     */
    private void resetGetCodeButton() {
        getCodeBtn.setTextColor(Color.parseColor("#808080"));
        getCodeBtn.setText(getResources().getString(R.string.resend_btn));
        getCodeBtn.setBackgroundResource(R.drawable.button_solid_background);
        getCodeBtn.setClickable(true);
        phoneInput.setEnabled(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.setFocusable(true);
    }

    /**
     * The initial "60" matches the 60-second CountdownHandler started with it; the button and
     * phone field stay locked until the handler's what-2 message.
     */
    private void startCountdown() {
        getCodeBtn.setFocusable(false);
        getCodeBtn.setTextColor(Color.parseColor("#a4a4a4"));
        getCodeBtn.setBackgroundResource(R.drawable.button_solid_background);
        getCodeBtn.setText("60" + getResources().getString(R.string.x_seconds_send_again_resetpassed));
        getCodeBtn.setClickable(false);
        phoneInput.setEnabled(false);
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);
    }

    /**
     * Runs on an EventBus background thread; the result, even null, is always posted so the
     * main-thread handler can close the progress dialog.
     */
    public void onEventAsync(GetSmsCodeRequest dummy) {
        String err = requestSmsCode();
        if (err == null)
            AppLogger.d("BindIngPhoneActivity", "get failed ...");
        else if (err.equals("success"))
            AppLogger.d("BindIngPhoneActivity", "success , reqId :" + this.smsRequestInfo.getReqId());
        else
            AppLogger.d("BindIngPhoneActivity", "error happen :" + err);
        EventBus.getDefault().post(new SendSmsResult(err));
    }

    /**
     * Same pattern as the code request: a blocking exchange off the UI thread, then the result is
     * always posted.
     */
    public void onEventAsync(SetSecurityPhoneRequest dummy) {
        String err = setSecurityPhoneRemote(dummy.getSmsCode(), dummy.getReqId());
        if (err == null)
            AppLogger.d("BindIngPhoneActivity", "set failed ...");
        else if (err.equals("success"))
            AppLogger.d("BindIngPhoneActivity", "set security phone success");
        else
            AppLogger.d("BindIngPhoneActivity", "error happen :" + err);
        EventBus.getDefault().post(new SetSecurityPhoneResult(err));
    }

    /**
     * On success the bound number is returned to the caller under "SecurityPhone" with RESULT_OK
     * and the screen closes; any other non-null text is a server or network message shown as is.
     */
    public void onEventMainThread(SetSecurityPhoneResult res) {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (res.getResult() == null) {
            Toast.makeText(context,getString(R.string.set_security_phone_failed),Toast.LENGTH_SHORT).show();
        } else {
            if ("success".equals(res.getResult())) {
                Toast.makeText(context,getString(R.string.set_security_phone_success),Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("SecurityPhone",securityPhone);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }else{
                Toast.makeText(context, res.getResult(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These small classes exist so EventBus can route each step's request and result to the
     * handler for its type.
     */
    public class SetSecurityPhoneResult {
        private String result;
        public SetSecurityPhoneResult(String result) {
            this.result = result;
        }
        public String getResult() {
            return result;
        }
    }
    /**
     * Carries no data; its type alone selects the async code-request handler.
     */
    public class GetSmsCodeRequest {}

    public class SetSecurityPhoneRequest {
        String smsCode ;
        private String reqId;
        public SetSecurityPhoneRequest(String smsCode,String reqId) {
            this.smsCode = smsCode ;
            this.reqId = reqId;
        }
        public String getSmsCode() {return  smsCode;}
        public String getReqId() {return  reqId;}
    }



    /**
     * On success the resend countdown starts, the set button becomes usable, and a 60-second
     * CountdownHandler is added to smsWorker. Its ticks and its end reach the button through the
     * handler.
     */
    public void onEventMainThread(SendSmsResult res) {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (res.getResult() == null)
            Toast.makeText(context,getString(R.string.server_excp_sms_send_fail_retry_later),Toast.LENGTH_SHORT).show();
        else {
            if ("success".equals(res.getResult())) {
                Toast.makeText(context,getString(R.string.sms_verification_code_send_success),Toast.LENGTH_SHORT).show();
                startCountdown();
                setBtn.setEnabled(true);
                setBtn.setBackgroundResource(R.drawable.btn_positive_selector);
                CountdownHandler countdown = new CountdownHandler(60, new TimerCallback() {
                    @Override
                    public void onTick(int timeLeft) {
                        updateCountdown(timeLeft);
                    }

                    @Override
                    public void onCancel() { }

                    @Override
                    public void onEnd() {
                        notifyCountdownEnd();
                    }
                });
                smsWorker.addHandler(countdown);
            } else {
                Toast.makeText(context, res.getResult(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class SendSmsResult {
        private String result;
        public SendSmsResult(String result) {
            this.result = result;
        }
        public String getResult() {
            return result;
        }
    }

    /**
     * Sends a get-code BindSecurityPhoneIQ (last argument true, no code or request id) and waits
     * for the reply with the same stanza id. Returns "success" after storing the reply, or null or
     * an error text.
     */
    private String requestSmsCode() {
        String countryCode = countryLayout.getCountryCode();
        if ("86".equals(countryCode))
            securityPhone = phoneInput.getText().toString().trim();
        else
            securityPhone = "00" + countryCode + phoneInput.getText().toString().trim();
        // securityPhone is fixed here, on the background thread, from the input at the moment of
        // the request.
        BindSecurityPhoneIQ iq = new BindSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(),securityPhone,null,null,true);
        XMPPConnection xmppConnection = ConnectionManager.Companion.getInstance().getConnection();
        if (xmppConnection == null) {
            AppLogger.w("BindIngPhoneActivity", "connection is null get sms code failed");
            return null;
        }

        StanzaCollector collector;
        // The collector is created before sending, so a fast reply with this stanza id cannot
        // arrive before anything is listening for it.
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        collector = xmppConnection.createStanzaCollector(filter);

        try {
            //send packet
            xmppConnection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("BindIngPhoneActivity","encounter excp(fail) when  get sms code");
            collector.cancel();
            // A send failure returns the localized network-error message, which the result handler
            // shows as a toast.
            return AppContext.get().getString(R.string.net_err_op_failed);
        }

        BindSecurityPhoneIQ resp;
        Stanza packet = null;
        try {
            //receive packet
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resp = (BindSecurityPhoneIQ)packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            // A reply of another IQ type is read as an error: its child XML is parsed by
            // ErrorTextUtils and then as JSON, and the "description" field is returned. A failure
            // in either step returns null.
            if (e instanceof ClassCastException) {
                IQ iq_err = (IQ)packet;
                String errorText ;
                try {
                    errorText = ErrorTextUtils.parseErrorText(iq_err.getChildElementXML().toString());
                    AppLogger.w("BindIngPhoneActivity", "get sms code error text:" +errorText);
                } catch (Exception ee) {
                    ee.printStackTrace();
                    return null;
                }
                try {
                    JSONObject osObj = JSONObject.parseObject(errorText);
                    return osObj.getString("description");
                } catch (Exception ee) {
                    ee.printStackTrace();
                    return null;
                }
            } else {
                AppLogger.w("BindIngPhoneActivity","encounter excp(fail) when get sms code result");
                return null;
            }
        }
        if (resp == null) {
            AppLogger.w("BindIngPhoneActivity","response is null when  get sms code");
            return null;
        }

        // A reply without the success flag gives the generic failure.
        if (resp.isSuccess() != true) {
            return null;
        }
        // The reply's PhoneRequest holds the reqId the set step must send back.
        smsRequestInfo = resp.getSecurityPhone();
        return "success";
    }

    /**
     * Sends a set request (last argument false) carrying the typed code and the server's request
     * id for the number stored in securityPhone.
     */
    private String setSecurityPhoneRemote(String smsCode , String smsReqId) {
        BindSecurityPhoneIQ iq = new BindSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(),securityPhone,smsCode,smsReqId,false);
        XMPPConnection xmppConnection = ConnectionManager.Companion.getInstance().getConnection();
        if (xmppConnection == null) {
            AppLogger.w("BindIngPhoneActivity","connection is null set security phone failed");
            return null;
        }

        StanzaCollector collector;
        StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
        collector = xmppConnection.createStanzaCollector(filter);
        try {
            //send packet
            xmppConnection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("BindIngPhoneActivity","encounter excp(fail) when  set security phone");
            collector.cancel();
            return AppContext.get().getString(R.string.net_err_op_failed);
        }

        BindSecurityPhoneIQ resp;
        Stanza packet = null;
        try {
            //receive packet
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // A timeout is handled here as a generic failure before the cast.
            if (packet == null) {
                AppLogger.w("BindIngPhoneActivity","packet is null");
                collector.cancel();
                return null;
            }

            resp = (BindSecurityPhoneIQ)packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            if (e instanceof ClassCastException) {
                IQ iq_err = (IQ)packet;
                String errorText = null;
                // For an error IQ the JSON "description" is tried first; if parsing fails the code
                // falls through to the error's condition text.
                if (iq_err.getType() == IQ.Type.error) {
                    try {
                        errorText = ErrorTextUtils.parseErrorText(iq_err.getChildElementXML().toString());
                    }catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    AppLogger.w("BindIngPhoneActivity", "set security phone error text:" + errorText);
                    try {
                        JSONObject osObj = JSONObject.parseObject(errorText);
                        return osObj.getString("description");
                    }catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                // Also reached by non-error IQs of another type, returning the condition text as
                // the message.
                errorText = iq_err.getError().getConditionText();
                AppLogger.w("BindIngPhoneActivity", "set security phone error text:" + errorText);
                return errorText;
            } else {
                AppLogger.w("BindIngPhoneActivity","encounter excp(fail) when set security phone result");
                return null;
            }
        }
        if (resp.isSuccess() != true)
            return null;
        // Stores the number from the server's code-step reply, not the typed input, as the user's
        // security phone.
        PrivateInfoManager.getInstance().setSecurityPhone(smsRequestInfo.getmPhoneNum());
        //save the security phone with the new version
        SyncManager.getSingleton().updateSyncInfo(
                "my_private_info", resp.getVersionCode());
        return "success";
    }
    private void hideKeyboard(IBinder binder) {
        // A null window token means there is nothing to hide.
        if (binder != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onEventMainThread(SecurityPhoneBoundEvent mark) {
        User user = UserManager.getInstance().getUserMe();
        // Closes the screen once the local user already has a non-blank security phone; the event
        // alone is not enough.
        if (user!=null && user.getSecurityPhone() != null && !user.getSecurityPhone().trim().isEmpty()) {
            finish() ;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 25 carries the picked country. It is shown as "name(number)"
        // with the number as received.
        if (resultCode == RESULT_OK && requestCode == 25){
            // A result without data leaves the current country text unchanged.
            if (data != null){
                String name = data.getStringExtra("countryName");
                String number = data.getStringExtra("countryNumber");
                countryLayout.setmCountryCurrentText(name + "("+ number +")");
            }
        }
    }
}
