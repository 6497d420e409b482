package ak.im.ui.activity;

import app.R;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import ak.rx.SafeObserver;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Lets the user choose how many days the saved login password stays valid: each choice carries
 * its day count as its tag (0 never keeps the password, a negative count keeps it always). The
 * choice is stored at once and the screen closes.
 */
public class PwdValidDateActivity extends SwipeBackActivity {
    private static final String TAG = "PwdValidDateActivity";

    private RadioGroup choices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_valid_date);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        choices = findViewById(R.id.rg_pwd_valid_date);
        checkCurrent(AppConfigManager.getInstance().getPwdSaveValidDate());
        choices.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            if (checked == null) {
                return;
            }
            save(Integer.parseInt((String) checked.getTag()));
        });
    }

    /** A stored count with no choice of its own checks the nearest longer choice. */
    private void checkCurrent(int days) {
        RadioButton best = null;
        int bestDays = Integer.MAX_VALUE;
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton rb = (RadioButton) choices.getChildAt(i);
            int d = Integer.parseInt((String) rb.getTag());
            int key = d < 0 ? Integer.MAX_VALUE : d;
            int want = days < 0 ? Integer.MAX_VALUE : days;
            if (key >= want && key <= bestDays) {
                best = rb;
                bestDays = key;
            }
        }
        if (best != null) {
            best.setChecked(true);
        }
    }

    private void save(int days) {
        AppConfigManager.getInstance().updatePwdSaveValidDate(days)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        AppLogger.i(TAG, "password valid days set to " + days);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.w(TAG, "set password valid days failed:" + e);
                        getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
                    }
                });
    }
}
