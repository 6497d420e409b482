/*
 * Pattern unlock screen shown while the app is locked. It reuses the parent's mode check and
 * password fallback, sets the global locked flag when created, and on restart resets the hint text
 * and colour left by a failed attempt.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import app.R;
import app.im.sdk.manager.AppConfigManager;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

/**
 *图案锁屏启动
 */
public class PatternLockActivity extends ModifyPatternToOtherLockActivity{

    private String logTag = "PatternLockActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before the parent setup, so the window turns the screen on when it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // normalClose sets this flag back to false on a successful unlock.
        AKApplication.appLocked = true;
    }

    @Override
    protected void onRestart() {
        int textColor ;
        // getColor with a theme argument needs API 23; older versions use the one-argument form.
        if(Build.VERSION.SDK_INT>=23){
            textColor = getResources().getColor(R.color.message_color_default,null);
        }else{
            textColor = getResources().getColor(R.color.message_color_default);
        }
        messageText.setTextColor(textColor);
        // Restores the default prompt in case an earlier error left red text behind.
        messageText.setText(R.string.pl_draw_pattern);
        super.onRestart();
    }

    @Override
    public void onPatternDetected() {
        String code = AppConfigManager.getInstance().getPatternUnlockCode(); //正确的图案密码
        String currentCode = getPatternCode(); //当前输入的图案

        if (!TextUtils.isEmpty(code) && code.equals(currentCode)) {//验证密码图案是否正确
            confirmed();
        } else {
            showErrorResId(R.string.pl_unlock_error);//密码图案不正确
        }
        patternView.clearPattern();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static boolean isThisClassObject(Object obj) {
        // Also true for any subclass instance.
        return obj instanceof PatternLockActivity;
    }

}
