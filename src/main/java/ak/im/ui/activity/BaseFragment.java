/*
 * Base fragment that logs each lifecycle step and turns on secure-window mode when launched with
 * start_mode_key outside debug builds. It also implements ContextView's toast and progress-dialog
 * helpers using the host activity as context.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.ui.view.contract.ContextView;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.view.HintProgressDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

public class BaseFragment extends Fragment implements ContextView {
    protected Context context;

    protected boolean startModeEnabled = false;

    /**
     * this is Dialog to Show loading page message
     */
    protected HintProgressDialog loadingDialog = null;

    public void onCreate(Bundle savedInstanceState) {
        AppLogger.i("BaseFragment", "check-lifecycle-create-view:" + getClass().getSimpleName());
        // context is set only here, so the helpers below need onCreate to have run first.
        context = getActivity();
        Intent intent = getActivity().getIntent();
        super.onCreate(savedInstanceState);
        if (intent != null) {
            boolean sm = intent.getBooleanExtra("start_mode_key", false);
            // FLAG_SECURE blocks screenshots of the window, and it is added only when the app is
            // not a debug build. startModeEnabled records that it was set.
            if (sm && !AKApplication.isAppDebug()) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                startModeEnabled = true;
            }
        }
    }



    /**
     * @ override from fragment
     * Called when the fragment is visible to the user and actively running. This is
     * generally tied to {Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.i("BaseFragment", "check-lifecycle-on-resume:" + getClass().getSimpleName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLogger.i("BaseFragment", "check-lifecycle-on-attach:" + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.i("BaseFragment", "check-lifecycle-on-pause:" + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.i("BaseFragment", "check-lifecycle-on-stop:" + getClass().getSimpleName());
    }


    public void onDestroy() {
        super.onDestroy();
        AppLogger.i("BaseFragment", "check-lifecycle-on-destroy:" + getClass().getSimpleName());
    }

    /**
     * Show tip message by Toast
     *
     * @param message message
     */
    @Override
    public void showToast(String message) {
        // Empty messages are skipped, so no blank toast is shown.
        if (!StringUtils2.isEmptyString(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToast(int messageId) {
        showToast(context.getString(messageId));
    }

    /**
     * Show the Progress Dialog
     *
     * @param title title
     * @param hint  hint
     */
    @Override
    public void showPGDialog(String title, String hint) {
        showPGDialog(title, hint, false);
    }

    /**
     * The dialog is built once and reused. A title is applied only when it is non-empty.
     */
    @Override
    public void showPGDialog(String title, String hintText, boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new HintProgressDialog(context);
        }
        if (!TextUtils.isEmpty(title)) {
            loadingDialog.setTitle(title);
        }
        // With an empty hint, the dialog is neither updated nor shown. For example,
        // showPGDialog("Loading", "") sets the title and displays nothing.
        if (TextUtils.isEmpty(hintText)) {
            return;
        }
        loadingDialog.setHintText(hintText);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    /**
     * Hide the Progress Dialog
     */
    @Override
    public void dismissPGDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLogger.i("BaseFragment", "on hidden changed:" + hidden);
    }

    /**
     * The broadcast is sent through the host context set in onCreate.
     */
    protected void sendBroadcastIntent(Intent intent) {
        context.sendBroadcast(intent);
    }
}
