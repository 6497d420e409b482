/*
 * Shows a one-button dialog with the description from the launching intent, then shuts the app
 * down. The first onResume builds the dialog and starts ExitThread. That thread unregisters push,
 * asks the application to prepare for exit, polls for up to five seconds for all other activities
 * to be destroyed, waits one more second, and sends the stop-service command. Confirm, dismiss and
 * onPause all finish the activity, and onDestroy kills the current process.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.AppContext;
import app.R;
import app.chat.utils.AppLogger;
import app.view.AKAlertDialog;

import android.os.Bundle;

import com.asim.protobuf.Akeychat;

/**
 * 账号冲突对话框界面
 */
public class UserConflictActivity extends ActivitySupport {
    private String description = null;
    private String unusedText1 = null;
    private String unusedText2 = null;
    private AKAlertDialog conflictDialog = null;
    private Akeychat.SessionEndReason sessionEndReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.Transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extras are read on each resume, but the null check below means only the first resume
        // builds the dialog and starts the exit thread.
        sessionEndReason = (Akeychat.SessionEndReason) getIntent().getSerializableExtra("reason");
        description = getIntent().getStringExtra("description");
        if (null == conflictDialog) {
            conflictDialog = new AKAlertDialog(this);
            conflictDialog.setTitle(AKApplication.getAppName());
            conflictDialog.setMessage(description);
            conflictDialog.setPositiveButton(this.getString(R.string.ensure),
                    v -> finish());

            conflictDialog.setOnDismissListener((v) -> finish());

            conflictDialog.show();
            new ExitThread().start();
        }
    }

    /**
     * 将要退出程序
     */
    private class ExitThread extends Thread {
        @Override
        public void run() {
            AppLogger.d("UserConflictActivity", "ExitThread");

            AKApplication.unregisterPush();

            ((AKApplication) UserConflictActivity.this.getApplication())
                    .doPreparedWorkBeforeExit(3, null);

            boolean allActivitysDestroyed = false;

            // Polls once a second, at most five times. It stops as soon as only this activity
            // remains, and an interrupt also ends the wait with the last result.
            for (int i = 0; i < 5; i++) {
                allActivitysDestroyed = ((AKApplication) UserConflictActivity.this
                        .getApplication())
                        .isActivitiesDestroyedExceptUserConflictActivity();
                if (allActivitysDestroyed) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLogger.i("UserConflictActivity", "waiting ActivitysDestroyed InterruptedException");
                    break;
                }
            }
            // One more second passes after polling before the service is told to stop.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The outcome is only logged; the stop command is sent either way.
            if (!allActivitysDestroyed) {
                AppLogger.e("UserConflictActivity", "not all activities destroyed!");
            } else {
                AppLogger.i("UserConflictActivity", "all activities destroyed!");
            }
            AppContext.sendStopService(false, true, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen in any way finishes it, which leads to onDestroy and the process
        // kill.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.i("UserConflictActivity", "conflictActivity ondestroy");
        if (null != conflictDialog) {
            conflictDialog = null;
        }
        AppLogger.i("UserConflictActivity", "i'll kill my self:" + android.os.Process.myPid());
        // Kills this app's own process, so nothing after this runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the close animation so the transparent screen disappears at once.
        overridePendingTransition(0, 0);
    }
}
