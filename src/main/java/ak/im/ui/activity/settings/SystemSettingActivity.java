/*
 * Shows one switch that reflects whether the app is exempt from battery optimizations and lets the
 * user ask for that exemption. Each onResume reads the real exemption state, sets the switch to it
 * without events, and starts or cancels background job scheduling to match. The header colors
 * follow AKeyManager.isSecurity().
 */
package ak.im.ui.activity.settings;

import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.view.AKSwitchBtn;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


public class SystemSettingActivity extends SwipeBackActivity {
    private AKSwitchBtn keepRunSwitch;

    private TextView backBtn;
    /**
     * True only while onResume runs, so the switch listener ignores changes made during the sync.
     */
    boolean isResuming = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResuming = true;
        boolean ignoring =  AkeyChatUtils.isIgnoringBatteryOptimizations();
        if (ignoring){
            // The job service starts only on API 21 or higher, and only when a non-empty password
            // is stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(AppConfigManager.getInstance().getPassword())) {
                AkeyChatUtils.startJobService(getIBaseActivity());
            }
        }else{
            AppLogger.w("SystemSettingActivity","not ignore battery optimize so cancel job service");
            AkeyChatUtils.cancelConnectivityJobScheduler();
        }
        keepRunSwitch.setCheckedImmediatelyNoEvent(ignoring);
        refreshTitleColor();
        isResuming = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews(){
        backBtn = (TextView)findViewById(R.id.chat_set_back_btn);
        backBtn.setOnClickListener(view -> finish());
        keepRunSwitch = (AKSwitchBtn) findViewById(R.id.sb_keep_run);
        keepRunSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(isResuming){
                return;
            }
            // Below API 23 the request is refused and the switch is set back to off.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                showToast(getString(R.string.android_m_can_use_only));
                keepRunSwitch.setCheckedImmediatelyNoEvent(false);
                return;
            }
            // On success the switch keeps the user's change until the next onResume replaces it
            // with the real state. Any exception sets it back to off and shows a toast.
            try {
                AkeyChatUtils.checkBatteryOptimizations(this);
            }catch (Exception e){
                keepRunSwitch.setCheckedImmediatelyNoEvent(false);
                showToast(getString(R.string.sorry_device_cannot_support));
                e.printStackTrace();
            }
        });
    }
    private void refreshTitleColor() {
        View v = findViewById(R.id.main_head);
        // A security session gets the sec header color and back-button selector; otherwise the
        // unsec pair is used.
        if (AKeyManager.isSecurity()) {
            v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }
}
