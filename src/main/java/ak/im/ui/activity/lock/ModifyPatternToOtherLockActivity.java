/*
 * Asks for the current pattern before switching away from pattern lock (mode 1). The layout is
 * wrapped so that the password fragment, opened by the forget button, can cover it. A matching
 * pattern and a password result with request code 150 both lead to confirmed, which applies
 * newMode and closes.
 */
package ak.im.ui.activity.lock;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

/**
 * 从图案锁屏改为其他锁屏
 */
public class ModifyPatternToOtherLockActivity extends BasePatternActivity {

    @Override
    protected void initContentView() {
        // Wrapping places lock_front_content above the pattern layout to hold the password
        // fragment.
        setContentView(wrapWithFrontContent(R.layout.pl_base_pattern_activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the views already exist; a mismatched mode closes before
        // any listener is bound.
        if(!matchesLockMode()){
            normalClose();
            return;
        }
        setupScreen();
    }

    /**
     * 初始界面
     */
    private void setupScreen() {
        setHintTexts();
        bindListeners();
    }

    /**
     * 提示消息
     */
    private void setHintTexts() {
        cancelButton.setText(R.string.forget_pattern_password);
        messageText.setText(getString(R.string.pl_draw_pattern));
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                frameNavigator.startFrame(R.id.lock_front_content,ValidationPasswordActivity.class,"ValidationPasswordActivity",null);
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //密码验证界面返回
        switch (requestCode) {
            case 150:
                if(resultCode == RESULT_OK){
                    confirmed();
                }
                break;
            default:
                AppLogger.i("ModifiedPatternLockActivity", "the requestCode is " + requestCode);
                break;

        }
    }

    @Override
    public void onPatternDetected() {
        String code = AppConfigManager.getInstance().getPatternUnlockCode();//获取图案密码
        String currentPatternCode = getPatternCode();//获取输入的图案密码

        // An empty or null stored code never matches, so with no saved pattern only the password
        // path can confirm.
        if (!TextUtils.isEmpty(code) && code.equals(currentPatternCode)) {
            confirmed();
        }else
            showErrorResId(R.string.pl_unlock_error);
        // Cleared in both branches, so the drawing resets after a wrong attempt as well.
        patternView.clearPattern();

    }

    @Override
    public void confirmed() {
        int i = getNewMode();
        if(i!=-1){
            // 3 turns locking off and 0 switches to ABKey lock; other values, including 1, only
            // close.
            switch(i) {
                case 3:
                    AppConfigManager.getInstance().closeLockSwitch();
                    break;
                case 0:
                    AppConfigManager.getInstance().openABKeyLockSwitch();
                    break;
            }
        }
        normalClose();
        AppLogger.i("ModifiedPatternLockActivity", "confirmed");
    }

    @Override
    protected boolean matchesLockMode() {
        return AppConfigManager.getInstance().getLockMode()== 1;
    }
}
