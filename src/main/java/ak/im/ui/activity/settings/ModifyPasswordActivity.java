/*
 * A settings screen where the user changes their password. Pressing the modify button runs
 * validateInputs, and only when every check passes is the new password handed to a
 * PasswordModifyTask, which is started with execute(). The title bar colours follow the security
 * mode. They are read on each onResume and again whenever an ACTION_SECURITY_MODE_CHANGED
 * broadcast arrives. The receiver is registered in onResume and unregistered in onPause, so those
 * two calls must stay paired, or unregisterReceiver would throw for a receiver that was never
 * registered.
 */
package ak.im.ui.activity.settings;

import app.Constants;
import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.task.PasswordModifyTask;
import ak.im.ui.activity.SwipeBackActivity;
import app.chat.utils.EditTextUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ModifyPasswordActivity extends SwipeBackActivity
{
    private Button modifyBtn = null;
    private EditText oldPasswordInput = null;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;
    private Context activity;
    private TextView titleBackBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before the content view is set, so this call has to
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password_layout);
        // initViews must run here because onResume, which comes after onCreate, calls
        // updateTitleBar, and that dereferences titleBackBtn.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_SECURITY_MODE_CHANGED);
        this.registerReceiver(passwordReceiver, intentFilter);
        updateTitleBar();
    }

    @Override
    public void onPause(){
        super.onPause();
        this.unregisterReceiver(passwordReceiver);
    }

    private void updateTitleBar(){
        View titleLayout = findViewById(R.id.main_head);
        // Only the exact string "running_switch_on" selects the secure colours. Any other mode
        // value, including null, falls through to the unsecured colours, because equals is called
        // on the literal.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initViews()
    {
        activity=this;
        titleBackBtn=(TextView)findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                  finish();
            }
        });
        modifyBtn = (Button) findViewById(R.id.modify_btn);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (validateInputs()) {
                    // Leading and trailing spaces are stripped before the password is passed to
                    // the task.
                    String password = newPasswordInput.getText().toString().trim();
                    AppLogger.d("ModifyPasswordActivity", "start modify passwd task");
                    // The activity itself and getIBaseActivity() are both given to the task. The
                    // task is created fresh on every valid press.
                    PasswordModifyTask task = new PasswordModifyTask(ModifyPasswordActivity.this, password,getIBaseActivity());
                    task.execute();
                }
            }
        });
        oldPasswordInput = (EditText) findViewById(R.id.old_password_input_txt);
        newPasswordInput = (EditText) findViewById(R.id.new_pwd_1);
        confirmPasswordInput = (EditText) findViewById(R.id.new_pwd_2);
    }

    private boolean validateInputs()
    {
        // The && chain short-circuits, so checking stops at the first field that isEmpty reports
        // as empty, in the order old, new, confirm. Each field is paired with its own label
        // string.
        boolean result = (!EditTextUtils.isEmpty(oldPasswordInput, getResources().getString(R.string.old_pwd))) &&
                (!EditTextUtils.isEmpty(newPasswordInput, getResources().getString(R.string.new_pwd))) &&
                (!EditTextUtils.isEmpty(confirmPasswordInput, getResources().getString(R.string.input_new_pwd_again)));
        if (!result)
        {
            return false;
        }
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // The old password must equal the stored password exactly, with no trimming. A single
        // extra space makes it a mismatch and shows the old_pwd_mismatch toast.
        if (!oldPassword.equals(AppConfigManager.getInstance().getPassword()))
        {
            showToast(getResources().getString(R.string.old_pwd_mismatch));
            return false;
        }
        if (!newPassword.equals(confirmPassword))
        {
            showToast(getResources().getString(R.string.new_pwd_mismatch));
            return false;
        }
        // The checks run in a fixed order and each one stops at its own toast. For example, old
        // "abc123", new "abc123", confirm "abc123" passes the first two checks and is rejected
        // here with new_pwd_old_same.
        if (oldPassword.equals(newPassword))
        {
            showToast(getResources().getString(R.string.new_pwd_old_same));
            return false;
        }
        // Once the comparisons pass, the final yes or no comes from AkeyChatUtils.checkAKPwd on
        // the untrimmed new password.
        return AkeyChatUtils.checkAKPwd(newPassword);
    }
    /**
     * This receiver is live only between onResume and onPause, and it reacts to nothing but the
     * security-mode action.
     */
    private BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_SECURITY_MODE_CHANGED.equals(action)){
                updateTitleBar();
            }
        }
    };
    @Override
    public void onDestroy()
    {
        // The progress dialog is dismissed before super.onDestroy, so it is not left attached to a
        // window that is being torn down.
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }
}
