/*
 * Runs the screen that removes the account's security phone after the user confirms an SMS code.
 * Button clicks post EventBus events; the onEventAsync handlers send a CancelSecurityPhoneIQ over
 * the XMPP connection off the main thread, and the onEventMainThread handlers dismiss the progress
 * dialog and show the outcome. Both request methods return the same kind of result string: null
 * means a generic failure, "success" means it worked, and any other text is an error message shown
 * to the user as is. A 30-second countdown, run by smsWorker and passed to the main thread through
 * handler, keeps the resend button disabled between requests.
 */
package ak.im.ui.activity.settings;

import app.AppContext;
import app.Constants;
import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.EditTextUtils;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import app.smack.CancelSecurityPhoneIQ;
import app.smack.ErrorTextUtils;
import ak.im.ui.activity.SwipeBackActivity;
import ak.handler.CountdownHandler;
import ak.handler.ReOperationWorker;
import ak.handler.TimerCallback;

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
import org.jivesoftware.smack.packet.XMPPError;

public class UnBindIngPhoneActivity extends SwipeBackActivity {
    private Button resendSmsButton=null;
    private Button unbindButton=null;
    private TextView unbindTipText=null;
    private EditText codeInput = null;
    private ProgressDialog progressDialog = null;
    private TextView titleBackButton;
    /**
     * Runs the CountdownHandler instances that drive the resend button; it is created in initViews
     * and destroyed in onDestroy.
     */
    private ReOperationWorker smsWorker;
    /**
     * Request id that pairs an SMS code with its send request; it starts from the launching intent
     * and is replaced after each successful resend.
     */
    private String reqId;
    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views. what 1 is a countdown tick with the seconds
     * left in arg1; what 2 ends the countdown.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                // For example, arg1 = 12 sets the text to "12" followed by the
                // x_seconds_send_again suffix.
                resendSmsButton.setText(msg.arg1+getResources().getString(R.string.x_seconds_send_again));
            }
            if (msg.what == 2)
            {
                resetResendButton();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unbinding_phonenumber_layout);
        // Registration must happen before any button can post an event, or the result events would
        // have no subscriber on this activity.
        EventBus.getDefault().register(this);
        initViews();
    }
    /**
     * Re-applies the title colours when the AUKEY_STATUS_UPDATE broadcast arrives while the screen
     * is visible.
     */
    private BroadcastReceiver themeChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Constants.AUKEY_STATUS_UPDATE.equals(action)){
                refreshTitleStyle();
            }
        }
    };

    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Registered here and unregistered in onPause, so the two calls stay paired; unregistering
        // a receiver that is not registered throws.
        this.registerReceiver(themeChangeReceiver, filter);

        refreshTitleStyle();
    }

    @Override
    public void onPause(){
        super.onPause();
        this.unregisterReceiver(themeChangeReceiver);
    }

    /**
     * Called from onResume, which runs after onCreate, so titleBackButton has already been found
     * by initViews.
     */
    private void refreshTitleStyle(){
        View v = findViewById(R.id.main_head_unbinding_phone);
        // Only the exact mode string "running_switch_on" selects the secure colour set; any other
        // value, including null, gets the regular set.
        if("running_switch_on".equals(AKeyManager.getInstance().getSecMode())){
            v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    private void initViews()
    {
        // May be null if the intent has no extra; the unbind button then does nothing until a
        // resend succeeds and requestSmsCode fills the field.
        reqId = getIntent().getStringExtra("unbind_getsms_reqId");
        smsWorker = new ReOperationWorker();
        smsWorker.initilize("sms send worker for bind phone");
        titleBackButton = (TextView) findViewById(R.id.title_back_btn_for_unbinding_phone);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeInput = (EditText)findViewById(R.id.unbinding_phone_input_txt);
        unbindTipText = (TextView)findViewById(R.id.unbind_text);
        // The tip ends with the phone number currently stored on the local user, after a colon.
        unbindTipText.setText(getString(R.string.sms_verification_code_had_send_to_security_phone)+":"+UserManager.getInstance().getUserMe().getSecurityPhone());
        resendSmsButton = (Button) findViewById(R.id.resent_smsCode_btn);
        resendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    hideKeyboard(view.getWindowToken());
                }
                // The dialog cannot be cancelled by the user; it stays up until
                // onEventMainThread(SmsSendResultEvent) dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog = new ProgressDialog(context);
                String promptText = getString(R.string.get_smscode_for_securityPhone);
                progressDialog.setTitle(promptText + "");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Delivered to onEventAsync(GetSmsCodeEvent), which runs the network request on a
                // background thread.
                EventBus.getDefault().post(new GetSmsCodeEvent());
                // 30秒倒计时重新发送
                disableResendButton();
                // The 30 here must match the hard-coded "30" that disableResendButton writes, so
                // the label does not jump on the first tick.
                CountdownHandler resendCountdownHandler = new CountdownHandler(30, new TimerCallback() {
                    @Override
                    public void onTick(int leftSeconds) {
                        updateCountdown(leftSeconds);
                    }

                    @Override
                    public void onEnd() {
                        notifyCountdownEnd();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // Each click adds a fresh handler to the same worker; the button is already
                // unclickable, so a second click cannot happen until onEnd re-enables it.
                smsWorker.addHandler(resendCountdownHandler);
            }
        });
        // The screen opens in the disabled state, assuming a code was just sent before this
        // activity started.
        disableResendButton();
        //进入页面就从有倒计时，和点击重新发送后的倒计时一致
        CountdownHandler resendCountdownHandler = new CountdownHandler(30, new TimerCallback() {
            @Override
            public void onTick(int leftSeconds) {
                updateCountdown(leftSeconds);
            }

            @Override
            public void onEnd() {
                notifyCountdownEnd();
            }

            @Override
            public void onCancel() {

            }
        });
        //页面一进入就具有倒计时，将倒计时加入worker
        smsWorker.addHandler(resendCountdownHandler);
        unbindButton = (Button)findViewById(R.id.unbind_btn);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    hideKeyboard(view.getWindowToken());
                }
                // Trimmed so surrounding spaces typed with the code are not sent to the server.
                String codeText = codeInput.getText().toString().trim();
                AppLogger.d("UnBindIngPhoneActivity", "start verification Code task");
                // Both a non-empty code and a request id are required; if either check fails, no
                // dialog is shown and nothing is posted.
                if(isCodeInputValid() && reqId != null){
                    progressDialog = new ProgressDialog(context);
                    String promptText = getString(R.string.unbind_security_phone);
                    progressDialog.setTitle(promptText + "");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The event captures reqId as it is at tap time, and requestSetSecurityPhone
                    // uses that copy instead of the field.
                    EventBus.getDefault().post(new SetSecurityPhoneEvent(codeText,reqId));
                }
            }
        });
    }

    /**
     * True when EditTextUtils does not report the field as empty; the input_binding_code string is
     * passed as its prompt text.
     */
    private boolean isCodeInputValid(){
        return !EditTextUtils.isEmpty(codeInput,getResources().getString(R.string.input_binding_code));
    }
    /**
     * Unregistering from EventBus pairs with the register in onCreate, so later result events are
     * not delivered to a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Countdown callbacks only post messages; the button itself is changed in
     * handler.handleMessage.
     */
    private void updateCountdown(int leftSeconds)
    {
        handler.sendMessage(handler.obtainMessage(1,leftSeconds,0));
    }
    private void notifyCountdownEnd()
    {
        handler.sendMessage(handler.obtainMessage(2));
    }
    /**
     * Undoes every change made by disableResendButton, so the user can request a new code again.
     */
    private void resetResendButton()
    {
        resendSmsButton.setTextColor(Color.WHITE);
        resendSmsButton.setText(getResources().getString(R.string.resend_btn));
        resendSmsButton.setBackgroundResource(R.drawable.btn_positive_selector);
        resendSmsButton.setClickable(true);
    }

    /**
     * setClickable(false) is what actually blocks resend clicks; the colour and background only
     * show the disabled look.
     */
    private void disableResendButton()
    {
        resendSmsButton.setFocusable(false);
        resendSmsButton.setTextColor(Color.parseColor("#808080"));
        resendSmsButton.setBackgroundResource(R.drawable.btn_positive_pressed);
        resendSmsButton.setText("30" + getResources().getString(R.string.x_seconds_send_again));
        resendSmsButton.setClickable(false);
    }

    /**
     * Carries no data; posting it only triggers the SMS request.
     */
    public class GetSmsCodeEvent {

    }

    /**
     * Holds the string returned by requestSmsCode, so it can be null.
     */
    public class SmsSendResultEvent {
        private String result;

        public SmsSendResultEvent(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Runs on an EventBus background thread because requestSmsCode blocks while it waits for the
     * server reply.
     */
    public void onEventAsync(GetSmsCodeEvent e) {
        String result = requestSmsCode();
        if (result == null) {
            AppLogger.d("UnBindIngPhoneActivity", "get failed ...");
        } else if(result.equals("success")){
            AppLogger.d("UnBindIngPhoneActivity", "success , reqId :"+reqId);
        }else{
            AppLogger.d("UnBindIngPhoneActivity", "error happen :"+result);
        }
        // Posted in every case, including null, so the main-thread handler always dismisses the
        // progress dialog.
        EventBus.getDefault().post(new SmsSendResultEvent(result));
    }

    public class SetSecurityPhoneEvent{
        String smsCode;
        private String reqId;

        public SetSecurityPhoneEvent(String smsCode,String reqId){
            this.smsCode = smsCode;
            this.reqId = reqId;
        }

        public String getSmsCode() {
            return smsCode;
        }

        public String getReqId(){
            return reqId;
        }
    }

    public class SetSecurityPhoneResultEvent{
        private String result;

        public SetSecurityPhoneResultEvent(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Background counterpart of the unbind button; it blocks in requestSetSecurityPhone and then
     * always posts the result, null included.
     */
    public void onEventAsync(SetSecurityPhoneEvent e){
        String result = requestSetSecurityPhone(e.getSmsCode(),e.getReqId());
        if (result == null) {
            AppLogger.d("UnBindIngPhoneActivity", "set failed ...");
        } else if(result.equals("success")){
            AppLogger.d("UnBindIngPhoneActivity", "set security phone success");
        }else{
            AppLogger.d("UnBindIngPhoneActivity", "error happen :"+result);
        }
        EventBus.getDefault().post(new SetSecurityPhoneResultEvent(result));
    }

    /**
     * Runs on the main thread; null shows a generic failure, "success" clears the phone and closes
     * the screen, and any other text is shown as the error.
     */
    public void onEventMainThread(SetSecurityPhoneResultEvent evt){
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (evt.getResult() == null) {
            Toast.makeText(context, getString(R.string.set_unbind_security_phone_failed), Toast.LENGTH_SHORT).show();
        } else {
            if ("success".equals(evt.getResult())) {
                Toast.makeText(context, getString(R.string.set_unbind_security_phone_success), Toast.LENGTH_SHORT).show();
                User me = UserManager.getInstance().getUserMe();
                // The empty string clears the number both on the cached user and in
                // PrivateInfoManager, so other screens see no security phone.
                me.setSecurityPhone("");
                UserManager.getInstance().setUserMe(me);
                PrivateInfoManager.getInstance().setSecurityPhone("");
                finish();
            } else {
                Toast.makeText(context, evt.getResult(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same result convention as the unbind result, but the only side effect is a toast.
     */
    public void onEventMainThread(SmsSendResultEvent evt) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (evt.getResult() == null) {
            Toast.makeText(context, getString(R.string.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();
        } else {
            if ("success".equals(evt.getResult())) {
                Toast.makeText(context, getString(R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(context, evt.getResult(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The final true argument, with null code and request id, makes this IQ the resend-code
     * request rather than the unbind confirmation.
     */
    private String requestSmsCode() {
        String username = UserManager.getInstance().getUserMe().getJID();
        CancelSecurityPhoneIQ request = new CancelSecurityPhoneIQ(username,  null, null,true);
       XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w("UnBindIngPhoneActivity", "connection is null get sms code failed");
            return null;
        }
        // The collector is created before sending so that a reply arriving right after sendStanza
        // is still captured by its stanza id.
        StanzaFilter responseFilter = new StanzaIdFilter(request.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(responseFilter);

        Stanza tmpResult = null;
        try {
            connection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UnBindIngPhoneActivity", "encounter excp(fail) when  get sms code");
            collector.cancel();
            // Returns a readable message rather than null, so the UI shows the network error text
            // instead of the generic server failure.
            return AppContext.get().getString(R.string.net_err_op_failed);
        }
        CancelSecurityPhoneIQ result = null;
        try {
            // Smack returns null if no matching stanza arrives within the default reply timeout;
            // the null check below handles that case.
            Stanza resultIq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            tmpResult = resultIq;
            result = (CancelSecurityPhoneIQ) resultIq;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            // A reply of another IQ type fails the cast, and tmpResult still holds it, so its
            // error element can be read.
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) tmpResult;
                if (iq.getError() != null && iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String strError = iq.getError().getConditionText();
                    AppLogger.w("UnBindIngPhoneActivity", "get sms code error text:" + strError);
                    // The condition text is expected to be JSON; its "description" field becomes
                    // the message shown to the user, or null if parsing yields nothing.
                    JSONObject string = JSONObject.parseObject(strError);
                    return string == null ? null : string.getString("description");
                } else if (iq.getError() != null && iq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
                    // For jid_malformed, the server's descriptive text is returned directly as the
                    // message.
                    return iq.getError().getDescriptiveText();
                } else {
                    return null;
                }
            } else {
                AppLogger.w("UnBindIngPhoneActivity", "encounter excp(fail) when get sms code result");
                return null;
            }
        }
        if (result == null) {
            AppLogger.w("UnBindIngPhoneActivity", "response is null when  get sms code");
            return null;
        }
        // A reply that parses but is not marked successful is reported as the generic failure.
        if (!result.isSuccess()) {
            return null;
        }
        // Saves the new request id so that the next unbind attempt pairs its code with this send.
        reqId = result.getResult_reqId();
        return "success";
    }


    /**
     * The reqId parameter shadows the field; it is the value captured in SetSecurityPhoneEvent.
     */
    private String requestSetSecurityPhone(String smsCode,String reqId) {
        String username = UserManager.getInstance().getUserMe().getJID();
        // false together with the code and request id marks this IQ as the unbind confirmation.
        CancelSecurityPhoneIQ request = new CancelSecurityPhoneIQ(username, smsCode, reqId,false);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w("UnBindIngPhoneActivity", "connection is null set security phone failed");
            return null;
        }
        StanzaFilter responseFilter = new StanzaIdFilter(request.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(responseFilter);

        Stanza tmpResult = null;
        try {
            connection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UnBindIngPhoneActivity", "encounter excp(fail) when  set security phone");
            collector.cancel();
            return AppContext.get().getString(R.string.net_err_op_failed);
        }
        CancelSecurityPhoneIQ result = null;
        try {
            Stanza resultIq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            tmpResult = resultIq;
            result = (CancelSecurityPhoneIQ) resultIq;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) tmpResult;
                String strError;
                try {
                    // The error text is pulled from the reply's child XML and read as JSON; any
                    // failure while parsing falls back to null.
                    strError = ErrorTextUtils.parseErrorText(iq.getChildElementXML().toString());
                    JSONObject errorJson = JSONObject.parseObject(strError);
                    return errorJson.getString("description");
                }catch (Exception e1){
                    e1.printStackTrace();
                    return null;
                }

            } else {
                AppLogger.w("UnBindIngPhoneActivity", "encounter excp(fail) when set security phone result");
                return null;
            }
        }
        // A timeout leaves result null, which is reported as the generic failure.
        if (result == null) {
            AppLogger.w("UnBindIngPhoneActivity", "response is null when  set security phone");
            return null;
        }
        if (!result.isSuccess()) {
            return null;
        }
        return "success";
    }
    /**
     * A null token is ignored, so a window without one does not reach the input manager.
     */
    private void hideKeyboard(IBinder token)
    {
        if (token != null)
        {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
