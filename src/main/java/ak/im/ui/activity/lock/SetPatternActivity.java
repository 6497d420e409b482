/*
 * Records a new unlock pattern in two draws. The first draw is kept as pendingPattern and the
 * second must match it; confirmed then stores it through openPatternLockSwitch and closes. Cancel
 * finishes without saving.
 */
package ak.im.ui.activity.lock;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;

import android.os.Bundle;
import android.view.View;

/**
 * 设置图案密码锁屏的界面
 */
public class SetPatternActivity extends BasePatternActivity {

    //第一次输入、待确认的图案密码
    private String pendingPattern = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIBaseActivity().translucentStatusBar();
        super.onCreate(savedInstanceState);
        setupScreen();
    }

    @Override
    protected boolean matchesLockMode() {
        // Always false; onCreate here never checks it, so this screen opens whatever the current
        // mode is.
        return false;
    }


    /**
     * 初始界面
     */
    private void setupScreen() {
        setHintTexts();
        bindListeners();
    }

    private void setHintTexts() {
        cancelButton.setText(R.string.pl_cancel);
        messageText.setText(getString(R.string.pl_hint_new));
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    @Override
    public void onPatternDetected() {
        // An empty pendingPattern means this draw is the first one.
        if (pendingPattern.isEmpty()) {	//判断是否输入密码
            pendingPattern = getPatternCode();
            messageText.setText(R.string.pl_confirm_pattern);
            AppLogger.i("SetPatternActivity", "first pattern recorded");
        } else {
            String codeString = getPatternCode();
            if (pendingPattern.equals(codeString)) {//判断两次密码是否一致
                confirmed();
            } else {
                // A mismatch keeps pendingPattern, so the user retries the confirmation rather
                // than starting over.
                showErrorResId(R.string.pl_confirm_error);
            }

        }
        patternView.clearPattern();
    }


    @Override
    public void confirmed() {
        AppConfigManager.getInstance().openPatternLockSwitch(pendingPattern);
        normalClose();
    }

    public void cancel() {
        // Finishes without normalClose, so closingNormally and the global locked flag stay as they
        // were.
        finish();
    }
}
