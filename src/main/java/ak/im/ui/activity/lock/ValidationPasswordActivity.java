/*
 * A fragment that checks the account password on top of a lock activity. While its view exists it
 * forces the host's canBack to true, and it restores the earlier value when the view is destroyed,
 * so back works in this overlay. A correct password sends RESULT_OK through a one-shot pending
 * result with request code 150, which the host's onActivityResult handles. The title bar colour
 * follows AKeyManager.isSecurity and is refreshed on resume and by the receiver. The host must
 * implement LockHost and extend ActivitySupport.
 */
package ak.im.ui.activity.lock;

import ak.event.ToastEvent;
import app.Constants;
import app.R;
import app.im.module.IntentPlaceholders;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.BaseFragment;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ValidationPasswordActivity extends BaseFragment {

    private EditText passwordInput;
    private TextView backButton;
    private Button confirmButton;
    private View headView;
    private boolean savedCanBack;
    /**
     * 收到对应广播时更新标题栏颜色
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentPlaceholders.emptyIntent.equals(action))
            {
                updateTitleColor();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because broadcasts sent while paused are not received.
        updateTitleColor();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Registered in onResume and unregistered in onPause, so each visible period has one
        // balanced pair.
        getActivity().registerReceiver(lockReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(lockReceiver);
    }

    private void updateTitleColor() {
        if(AKeyManager.isSecurity()){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host's value is saved before it is forced to true, so onDestroyView can restore it,
        // for example false for a startup lock.
        savedCanBack = isActivityCanBack();
        setActivityCanBack(true);
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment returns its own inflated view rather than the result of the parent call.
        View rootView = inflater.inflate(R.layout.validation_password, null);
        bindViews(rootView);
        // Lets the layout shrink above the keyboard so the confirm button stays reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Restores the canBack value the host had before this overlay opened.
        setActivityCanBack(savedCanBack);
        getActivitySupport().getIBaseActivity().closeInput();
        super.onDestroyView();
    }

    private void bindViews(View root) {
        // A clickable root keeps taps from reaching the lock layout underneath.
        root.setClickable(true);//消费点击事件
        headView = root.findViewById(R.id.main_head);
        backButton = (TextView)root.findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        confirmButton = (Button)root.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure verifyPassword has already posted a toast; on success the fragment
                // stays open and only the result is delivered.
                if(verifyPassword()){
                    AppLogger.d("ValidationPasswordActivity","password ok!");
                    setResult(Activity.RESULT_OK);//验证成功
                }
            }
        });
        passwordInput = (EditText) root.findViewById(R.id.old_password_input_txt);
    }

    private boolean verifyPassword() {
        // Surrounding spaces are trimmed off, and the rest must equal the stored password exactly.
        String password = passwordInput.getText().toString().trim();
        if(password.isEmpty()){
            EventBusUtils.sendEvent(new ToastEvent(getString(R.string.pwd_error_hint_2)));
            return false;
        }
        if(!password.equals(AppConfigManager.getInstance().getPassword())){
            EventBusUtils.sendEvent(new ToastEvent(getString(R.string.pwd_error_hint_1)));
            return false;
        }
        return true;
    }

    public void stop()
    {
        // Each stop builds a new navigator over the fragment manager rather than using the host's
        // frameNavigator.
        FragmentNavigator frameNavigator = new FragmentNavigator(getFragmentManager());
        frameNavigator.stopFrame(this);
    }

    private ActivitySupport getActivitySupport() {
        return (ActivitySupport) getActivity();
    }

    /**
     * 设置当前activity是否可以返回
     */
    private void setActivityCanBack(boolean canBack) {
        getLockHost().setCanBack(canBack);
    }

    /**
     * 返回当前的activity的canback
     */
    private boolean isActivityCanBack() {
        return getLockHost().isCanBack();
    }

    private LockHost getLockHost() {
        // Throws ClassCastException if the host activity does not implement LockHost.
        return (LockHost) getActivity();
    }

    /**
     * 返回结果
     */
    public void setResult(int resultOk) {
        // The host's onActivityResult receives request code 150 with the given result code and an
        // empty intent; FLAG_ONE_SHOT allows only a single send.
        PendingIntent pi = getActivity().createPendingResult(150,
                new Intent(), PendingIntent.FLAG_ONE_SHOT);
        try {
            pi.send(resultOk);
        } catch (PendingIntent.CanceledException e) {
            // If the pending intent was cancelled, the result is dropped and only the stack trace
            // is printed.
            e.printStackTrace();
        }
    }
}
