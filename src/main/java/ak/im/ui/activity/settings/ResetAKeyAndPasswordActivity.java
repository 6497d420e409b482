/*
 * Runs the screen that resets either the AKey passcode or the ABKey binding after an SMS check
 * against the registered and the encrypted phone numbers. Sending a code starts a background
 * thread that asks the XMPP server for a request id; a valid id starts a 60-second resend
 * countdown and shows the reset buttons. A reset click validates both inputs, confirms in a
 * dialog, may first route through ABKey key input, and then submits the numbers with the stored
 * request id on a second thread. Both threads report only through message codes to the main-thread
 * handler, which shows toasts, updates buttons, and on success turns the passcode off or
 * force-unbinds the ABKey.
 */
package ak.im.ui.activity.settings;

import app.util.Md5Util;
import ak.event.ToastEvent;
import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.task.ForceUnbindTask;
import app.Constants;
import app.R;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.User;
import app.im.module.IntentPlaceholders;
import app.im.module.SecurityOperationRequest;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.CountryRelativeLayout;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.AkeyChatUtils;
import ak.handler.CountdownHandler;
import ak.handler.ReOperationWorker;
import ak.handler.ResultCallback;
import ak.handler.TimerCallback;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

public class ResetAKeyAndPasswordActivity extends SwipeBackActivity{
    private Button sendCodeButton;
    private Button resetAKeyButton;
    private Button resetPasswordButton;
    private EditText encryptedPhoneInput;
    private EditText regPhoneInput;
    private TextView titleBackButton;
    /**
     * Request id from the last accepted send-code reply. It starts empty, is written by
     * NotifyServerThread, is read when a verification is submitted, and is cleared again after a
     * successful verification.
     */
    private String reqId = "";
    private CountryRelativeLayout countryLayout;
    /**
     * Reapplies the title theme only when the action equals IntentPlaceholders.emptyIntent; any
     * other action that arrives is just logged.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(IntentPlaceholders.emptyIntent.equals(action)){
                applyTitleTheme();
            }else{
                AppLogger.i("ResetAKeyAndPasswordActivity","other broadcast action is " + action);
            }
        }
    };
    /**
     * Worker that owns the resend countdown handlers; created in initialize and destroyed in
     * onDestroy, so the countdown does not outlive the activity.
     */
    private ReOperationWorker smsCodeSender;
    private void initialize(){
        // Views must be looked up before setListeners attaches click handlers to them, or the
        // listeners would be set on null references.
        findViews();
        setListeners();
        smsCodeSender = new ReOperationWorker();
        smsCodeSender.initilize("ResetAKeyAndPasswordActivity SMS Code Sender");
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; Android throws if a receiver is unregistered
        // without being registered, so the two calls must stay in these lifecycle methods.
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onDestroy() {
        smsCodeSender.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is reapplied on every resume so the title matches the current security state
        // even if no broadcast arrived while paused.
        applyTitleTheme();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(actionReceiver,filter);
    }
    private void findViews(){
        titleBackButton = findViewById(R.id.title_back_btn);
        encryptedPhoneInput = findViewById(R.id.encrypted_phone_input_et);
        regPhoneInput = findViewById(R.id.reg_phone_input_et);
        sendCodeButton = findViewById(R.id.send_verification_code);
        resetAKeyButton = findViewById(R.id.reset_akey_btn);
        resetPasswordButton = findViewById(R.id.reset_akey_password_btn);
        countryLayout = findViewById(R.id.country_relative_layout);
    }
    private void setListeners(){
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableSendCodeButton();
                notifyServer();
            }
        });
        resetAKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetAKeyClick();
            }
        });
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPasswordClick();
            }
        });
        countryLayout.setOnClickListener(v -> AkeyChatUtils.startSelectCountry(ResetAKeyAndPasswordActivity.this));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_akey_and_password);
        initialize();
    }
    private void disableSendCodeButton(){
        setPositiveButtonEnabled(sendCodeButton,false);
    }
    private void enableSendCodeButton(){
        setPositiveButtonEnabled(sendCodeButton,true);
    }
    private void disableResetAKeyButton(){
        setRedButtonEnabled(resetAKeyButton,false);
    }
    private void disableResetPasswordButton(){
        setRedButtonEnabled(resetPasswordButton,false);
    }
    private void disableResetButtons(){
        disableResetPasswordButton();
        disableResetAKeyButton();
    }

    /**
     * 根据绑定状态刷新重置按钮的可用状态
     */
    private void refreshButtonStates(){
        // The password reset button is usable only while an AKey is bound, and the AKey reset
        // button only while an ABKey is bound; both are re-evaluated after every server result.
        if(!AKeyManager.getInstance().isBindAKey())
            setRedButtonEnabled(resetPasswordButton,false);
        else
            setRedButtonEnabled(resetPasswordButton,true);
        if(!AKeyManager.getInstance().isBindABKey()){
            setRedButtonEnabled(resetAKeyButton,false);
        }else{
            setRedButtonEnabled(resetAKeyButton,true);
        }
    }
    private void showResetButtons(){
        // The reset buttons are made visible only once a send-code request has been accepted, then
        // their clickability is set from the binding state.
        resetPasswordButton.setVisibility(View.VISIBLE);
        resetAKeyButton.setVisibility(View.VISIBLE);
        refreshButtonStates();
    }
    /**
     * Type 1 confirms a passcode reset and type 2 an ABKey reset; any other type leaves the
     * message empty.
     */
    private void showConfirmDialog(final int type){
        String contentStr = "";
        switch (type){
            case 1: contentStr = getString(R.string.reset_akey_password_hint); break;
            case 2: contentStr = getString(R.string.reset_akey_hint);break;
            default: break;
        }
        AKAlertDialog dialog = new AKAlertDialog(context);
            dialog.setTitle(context.getResources()
                    .getString(R.string.reset_operation_hint));
            dialog.setMessage(contentStr);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setPositiveButton(context.getResources()
                            .getString(R.string.yes),
                    v -> {
                        // The dialog is dismissed before the checks, so a failed AKey check leaves
                        // no dialog open and the user must click reset again.
                        dialog.dismiss();
                        if(type == 1){
                            if(!ensureAKeyWorking())
                                return;
                        }
                        // When ABKey key input is launched, submission waits for onActivityResult;
                        // otherwise both reset buttons are made unclickable first so the request
                        // cannot be submitted twice while the thread runs.
                        if(!tryStartAbKeyInput(type)){
                            disableResetButtons();
                            submitVerification(type);
                        }
                    });
            dialog.setNegativeButton(context.getResources()
                            .getString(R.string.no),
                    v -> dialog.dismiss());
            dialog.show();
    }
    private boolean isNotEmpty(String src){
        // Input made only of spaces counts as empty, and both fields share one error toast.
        if(src.trim().isEmpty()){
            showToast(getString(R.string.verification_code_err_1));
            return false;
        }
        return true;
    }
    private boolean validateInputs(){
        // The registered phone is checked first and the method returns at the first empty field,
        // so at most one toast is shown.
        if(!isNotEmpty(regPhoneInput.getText().toString()))
            return false;
        if(!isNotEmpty(encryptedPhoneInput.getText().toString()))
            return false;
        return true;
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Code 116 means no network or no response: toast it, then restore the reset
                // buttons from binding state.
                case 116:
                    showToast(getString(R.string.verification_code_no_network));
                    refreshButtonStates();
                    break;
                // Code 117 carries the verified type as a boxed Integer: 1 turns off the passcode,
                // 2 force-unbinds the ABKey.
                case 117:
                    int type = (int)msg.obj;
                    switch (type){
                        case 1: disablePasscode(); break;
                        case 2:{
                            handleUnbindAbKey();
                            break;
                        }
                    }
                    refreshButtonStates();
                    break;
                // Code 118 is a verification failure; a null reason falls back to the default
                // failure text.
                case 118:{
                    String failReason = (String)msg.obj;
                    if(failReason == null)
                        failReason = getString(R.string.verification_code_no_ok);
                    showToast(failReason);
                    refreshButtonStates();
                }
                    break;
                // Code 119 is an accepted send-code reply: start the resend countdown and reveal
                // the reset buttons.
                case 119:
                    startCountdown();
                    showResetButtons();
                    break;
                // Code 120 is a send-code failure with an optional server description; null falls
                // back to the default error text.
                case 120:{
                    String errorTxt = (String)msg.obj;
                    if(errorTxt == null)
                        errorTxt = getString(R.string.send_verification_code_error_default);
                    showToast(errorTxt);
                }
                // falls through: the send button is reset after the error toast
                case 121:
                    sendCodeButton.setText(R.string.send_verification_code);
                    enableSendCodeButton();
                    break;
                // Code 122 carries the seconds left; for example 45 is shown as 45 followed by the
                // resend text.
                case 122:{
                    int leftCount = (int)msg.obj;
                    sendCodeButton.setText(leftCount +
                            getResources().getString(R.string.x_seconds_send_again));
                }
            }
        }
    };
    private void setPositiveButtonEnabled(Button btn,boolean isEnabled){
        if(btn == null)
            return;
        // Only clickability is toggled; the view stays enabled, and the pressed drawable is what
        // shows the off state.
        btn.setClickable(isEnabled);
        if(!isEnabled)
            btn.setBackgroundResource(R.drawable.btn_positive_pressed);
        else
            btn.setBackgroundResource(R.drawable.btn_positive_selector);
    }
    private void setRedButtonEnabled(Button btn,boolean isEnabled){
        if(btn == null)
            return;
        btn.setClickable(isEnabled);
        if(!isEnabled)
            btn.setBackgroundResource(R.drawable.red_button_frame_pressed);
        else
            btn.setBackgroundResource(R.drawable.red_button);
    }

    /**
     * 更新计时显示
     */
    private void startCountdown(){
        // The first 122 message is posted right away so the button shows 60 before the first tick
        // arrives.
        int expirationSeconds = 60;
        handler.sendMessage(handler.obtainMessage(122,expirationSeconds));
        CountdownHandler countdownHandler = new CountdownHandler(expirationSeconds, new TimerCallback() {
            @Override
            public void onTick(int remainingTime) {
                handler.sendMessage(handler.obtainMessage(122,remainingTime));
            }

            @Override
            public void onEnd() {
                // When the countdown ends, code 121 restores the send button's label and makes it
                // clickable again.
                handler.sendEmptyMessage(121);
            }

            @Override
            public void onCancel() {

            }
        });
        // The countdown is registered with smsCodeSender so destroying the worker in onDestroy
        // also stops it.
        smsCodeSender.addHandler(countdownHandler);
    }
    private void onResetPasswordClick(){
        if(!validateInputs())
            return;
        // With the passcode switch off, a warning dialog comes first, and its yes button leads to
        // the same type 1 confirmation.
        if(!AKeyManager.getInstance().isPasscodeSwitchOn()){
            showNoPasswordDialog();
            return;
        }
        showConfirmDialog(1);
    }
    private void onResetAKeyClick(){
        if(!validateInputs())
            return;
        showConfirmDialog(2);
    }
    private void notifyServer(){
        // A new thread is started on every send; repeat clicks are blocked only because the click
        // handler made the button unclickable before this call.
        new NotifyServerThread().start();
    }
    private void submitVerification(int type){
        // The field texts and reqId are read now on the main thread and handed to the thread; the
        // encrypted phone becomes secCode and the registered phone becomes regCode.
        new InspectionThread(type,encryptedPhoneInput.getText().toString(),
                regPhoneInput.getText().toString(),reqId).start();
    }
    private void handleUnbindAbKey(){
        boolean isWorking  = AKeyManager.getInstance().isWorking();
        // A toast is shown when no AKey is working, but the forced unbind still runs, with false
        // as its flag.
        if(!isWorking)
            Toast.makeText(this,getString(R.string.reset_abkey_no_con_hint),Toast.LENGTH_SHORT).show();
        startForcedUnbindABKeyTask(isWorking);
    }

    /**
     * @param isInnerAKeyWorking 是否是内置ak可用
     */
    public void startForcedUnbindABKeyTask(boolean isInnerAKeyWorking){
        new ForceUnbindTask(context, isInnerAKeyWorking, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                // Only on success is the button disabled and the activity closed; a failed unbind
                // leaves the screen as it was.
                if(isSuccess){
                    disableResetAKeyButton();
                    ResetAKeyAndPasswordActivity.this.finish();
                }
            }
        }).exec(new Void[0]);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 82 submits type 2 and 83 submits type 1, both after ABKey key input returns OK.
        // 25 carries the chosen country's name and number extras.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 82:
                    if (resultCode == RESULT_OK)
                    {
                        disableResetButtons();
                        submitVerification(2);
                    }
                    break;
                case 83:
                    if (resultCode == RESULT_OK)
                    {
                        disableResetButtons();
                        submitVerification(1);
                    }
                    break;
                case 25:
                    // A null result from the country picker is ignored, keeping the current
                    // country text.
                    if(data!=null){
                        String name = data.getStringExtra("countryName");
                        String number = data.getStringExtra("countryNumber");
                        // The country label is shown as name(number), for example China(86).
                        countryLayout.setmCountryCurrentText(name+"("+number+")");
                    }
                    break;
            }
        }
    }
    private void disablePasscode(){
        // Does nothing without a working AKey, so no toast is shown in that case.
        if(!AKeyManager.getInstance().isWorking())
            return;
        final AKey currentAkey = AKeyManager.getInstance().getWorkingAKey();
        final String aKeyName = currentAkey.getName();
        // No scheduler is given, so the emitter body runs synchronously on the main thread where
        // handleMessage calls it, and onNext runs before subscribe returns.
        Observable.<Boolean>create(emitter-> {
            boolean ischanged = AKeyManager.getInstance()
                            .updateAskey(aKeyName, Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), currentAkey.getType(), "off");
            // The local user record is changed only after updateAskey reports that the key's
            // passcode was set to the MD5 of the default passcode with the switch off.
            if(ischanged){
                User me = UserManager.getInstance().getUserMe();
                if(me != null){
                    me.setPasscodeSwitch(false);
                }
                UserManager.getInstance().setUserMe(me);
            }
            emitter.onNext(ischanged);
            emitter.onComplete();
        }).subscribe(new SafeObserver<Boolean>(){
                    @Override
                    public void onNext(Boolean isSucc) {
                        String text ;
                        // On success the activity closes, and the toast goes out as an EventBus
                        // event in both cases, so it is not tied to this activity's window.
                        if(isSucc) {
                            text = StringUtils2.getStrByResId(R.string.reset_akey_password_succ);
                            finish();
                        }else
                            text = StringUtils2.getStrByResId(R.string.reset_akey_password_failure);
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(text));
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
    private void applyTitleTheme(){
        View titleView = findViewById(R.id.main_head);
        // Secure and non-secure modes get different title colors and back-button selectors.
        if(AKeyManager.isSecurity()){
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * 确定ak是可用的
     */
    private boolean ensureAKeyWorking(){
        // Shows the error toast and returns false when no AKey is working; the confirm dialog then
        // stops before submitting.
        if(!AKeyManager.getInstance().isWorking()){
            Toast.makeText(this,getString(R.string.reset_akey_password_err),Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Returns true when an ABKey is bound and the working key is that ABKey. The caller then skips the direct
     * submit, and verification is submitted from onActivityResult with 83 for type 1 or 82 for
     * type 2. requestCode stays -1 for any other type.
     */
    private boolean tryStartAbKeyInput(int type){
        if(AKeyManager.getInstance().isBindABKey()
                && AKeyManager.getInstance().isWorking()){
            int  requestCode = -1;
            switch (type){
                case 1: requestCode = 83;break;
                case 2: requestCode = 82;break;
                default:
                    break;
            }
            AKey akey = AKeyManager.getInstance().getWorkingAKey();
            // If an ABKey is bound but the working key is some other AKey, this falls through to
            // false and the caller submits directly.
            if(akey instanceof ABKey) {
                ABKeyKeyInputActivity.startABKeyKeyInputActiviy(this, requestCode, (ABKey) akey);
                return true;
            }
        }
        return false;
    }
    private void showNoPasswordDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources()
                .getString(R.string.reset_operation_hint));
        builder.setMessage(getResources()
                .getString(R.string.no_akey_password_retset_hint));
        // The dialog cannot be dismissed with the back key, so the user must choose yes or no.
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources()
                        .getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog,int which) {
                             dialog.cancel();
                             // Yes continues to the normal type 1 confirmation, so the checks in
                             // showConfirmDialog still apply.
                             showConfirmDialog(1);
                         }
        });
        builder.setNegativeButton(context.getResources()
                        .getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.cancel();
                         }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * 通知服务器
     */
    private class NotifyServerThread extends Thread{
        public NotifyServerThread() {
            super("notifyServer");
        }
        @Override
        public void run() {
            String operationId = "bluetooth_shield_security_operation";
            // The message defaults to code 120 with no text, so every early exit reports a generic
            // send failure unless a server description replaces it.
            Message msg = handler.obtainMessage(120);
            SecurityOperationRequest request = new SecurityOperationRequest(operationId);
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            // Without a connection nothing is sent, and the generic failure restores the send
            // button through the 120 and 121 fall-through.
            if(connection == null){
                AppLogger.w("ResetAKeyAndPasswordActivity", "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            StanzaFilter filter = new StanzaIdFilter(request.getStanzaId());
            // The collector is created before sending, so a reply that arrives quickly is still
            // caught by its stanza id.
            StanzaCollector collector = connection.createStanzaCollector(filter);
            Stanza stanza = null;
            IQ response = null;
            try {
                connection.sendStanza(request);
            } catch (Exception e) {
                { e.printStackTrace(); };
                // The collector is cancelled on every exit path so it stops queuing stanzas on the
                // connection.
                collector.cancel();
                AppLogger.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when  reply");
                handler.sendMessage(msg);
                return;
            }
            try {
                // nextResult returns null on timeout; the cast then yields null and the
                // null-response branch below reports failure.
                stanza = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                response = (SecurityOperationRequest) stanza;
                collector.cancel();
            } catch (Exception e) {
                { e.printStackTrace(); };
                collector.cancel();
                // A reply that is a plain IQ rather than a SecurityOperationRequest fails the
                // cast; its error is examined here for a server description.
                if(e instanceof ClassCastException){
                    IQ iq = (IQ) stanza;
                    // Only an internal_server_error condition has its condition text parsed as
                    // JSON to take a description; any other error keeps the generic message.
                    if(iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                        String errorStanzaText = iq.getError().getConditionText();
                        SecurityOperationRequest.ErrorResult error = SecurityOperationRequest.ErrorResult.parseJson(errorStanzaText);
                        AppLogger.w("ResetAKeyAndPasswordActivity", "set akeyid error text:" + errorStanzaText);
                        msg = handler.obtainMessage(120,error.getDescription());
                    }
                }
                handler.sendMessage(msg);
                AppLogger.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when reply result");
                return;
            }
            if (response != null && response instanceof SecurityOperationRequest) {
                // The request id is stored only if checkReqid accepts it; a rejected id still
                // sends the generic 120 failure.
                if(SecurityOperationRequest.checkReqid(((SecurityOperationRequest) response).getReqId())){
                    reqId = ((SecurityOperationRequest) response).getReqId();
                    msg = handler.obtainMessage(119);
                } else {
                    AppLogger.e("ResetAKeyAndPasswordActivity","reqid error!");
                }
            } else {
                AppLogger.e("ResetAKeyAndPasswordActivity", "response is null when  reply result");
            }
            // Exactly one message is sent on this path: 119 after an accepted id, otherwise the
            // default 120.
            handler.sendMessage(msg);
        }

    }

    /**
     * 提交验证thread
     */
    private class InspectionThread extends Thread{
        /**
         * Holds the reset type (1 passcode, 2 ABKey) so code 117 can tell the handler which
         * follow-up action to run.
         */
        private int type;
        private String secCode;
        private String regCode;
        /**
         * This field shadows the activity's reqId, which is why clearing the activity's copy below
         * needs the qualified outer reference.
         */
        private String reqId;

        /**
         * @param type
         * @param secCode 密保手机
         * @param regCode 注册手机
         * @param reqId
         */
        public InspectionThread(int type, String secCode, String regCode,String reqId) {
            super("InspectionThread");
            this.type = type;
            this.secCode = secCode;
            this.regCode = regCode;
            this.reqId = reqId;
            AppLogger.i("ResetAKeyAndPasswordActivity","seccode  "+secCode);
            AppLogger.i("ResetAKeyAndPasswordActivity","regcode  "+regCode);
            AppLogger.i("ResetAKeyAndPasswordActivity","reqId "+reqId);

        }

        @Override
        public void run() {
            // Defaults to code 118 with no reason, so unhandled failures show the default
            // verification failure text.
            Message msg = handler.obtainMessage(118);
            SecurityOperationRequest request = new SecurityOperationRequest(secCode,regCode,reqId);
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            if(connection == null){
                AppLogger.w("ResetAKeyAndPasswordActivity", "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            StanzaFilter filter = new StanzaIdFilter(request.getStanzaId());
            StanzaCollector collector = connection.createStanzaCollector(filter);
            Stanza stanza = null;
            IQ response = null;
            try {
                connection.sendStanza(request);
            } catch (Exception e) {
                {e.printStackTrace(); };
                collector.cancel();
                // A send failure whose message says the client is not connected is reported as
                // 116, the no-network case, instead of a plain failure.
                if(e.getMessage()!=null && e.getMessage().contains("Not connected to server"))
                    msg = handler.obtainMessage(116);
                AppLogger.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when  reply");
                handler.sendMessage(msg);
                return;
            }
            try {
                stanza = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                response = (SecurityOperationRequest) stanza;
                collector.cancel();
            } catch (Exception e) {
                {e.printStackTrace();};
                collector.cancel();
                if(e instanceof ClassCastException){
                    IQ iq = (IQ) stanza;
                    // As in NotifyServerThread, only an internal_server_error reply contributes a
                    // parsed description, here carried in a 118 message.
                    if(iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                        String errorStanzaText = iq.getError().getConditionText();
                        SecurityOperationRequest.ErrorResult error = SecurityOperationRequest.ErrorResult.parseJson(errorStanzaText);
                        AppLogger.w("ResetAKeyAndPasswordActivity", "set akeyid error text:" + errorStanzaText);
                        msg = handler.obtainMessage(118,error.getDescription());
                    }
                }
                handler.sendMessage(msg);
                AppLogger.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when reply result");
                return;
            }
            if (response != null && response instanceof SecurityOperationRequest) {
                // A reply that reports no success keeps the default 118 failure.
                if(!((SecurityOperationRequest) response).isSuccess()){
                    AppLogger.e("ResetAKeyAndPasswordActivity","reqid error!");
                } else {
                    // Clearing the shared request id means a later submit sends an empty id until
                    // a new code is requested.
                    ResetAKeyAndPasswordActivity.this.reqId = "";
                    msg = handler.obtainMessage(117,type);
                }
            } else {
                // A missing reply, including a timeout, is reported as 116 so the user sees the
                // no-network text.
                msg = handler.obtainMessage(116);
                AppLogger.e("ResetAKeyAndPasswordActivity", "response is null when  reply result");
            }
            handler.sendMessage(msg);
        }
    }
}
