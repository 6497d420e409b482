/*
 * Runs an Attempt with retries and records whether it ended in success. execute calls the attempt,
 * waits retryDelayMs after each -1 and tries again, up to three calls in total. It clears the
 * login flag and may disconnect when the connection is missing or unauthenticated after a failure,
 * or when the third call fails. isSuccess returns the flag from the last run that reached the
 * final check.
 */
package ak.handler;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.XMPPConnection;


public class XmppExecutor {

    private final long retryDelayMs;
    private final String label;
    private final Attempt task;
    /**
     * Set only for codes 0 or -1 at the end of execute. Any other code leaves the previous value,
     * which is false at first.
     */
    private boolean success;
    private String tag = "XMPPExecutor";

    public XmppExecutor(Attempt task, String name) {
        this.task = task;
        this.label = name;
        // With the default 3000 ms wait, two retries sleep about 6 s before the third call.
        this.retryDelayMs = 3000L;
    }

    public XmppExecutor(Attempt task, String name, long retryDelayMs) {
        this.task = task;
        this.label = name;
        this.retryDelayMs = retryDelayMs;
    }

    public void execute() {
        int retryCount = 0;
        int resultCode;
        do {
            resultCode = task.execut();
            XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
            // This check runs after the attempt. Once two failures are counted, the third call's
            // result is kept and the connection is dropped only if it also failed.
            if (retryCount >= 2 && resultCode == -1) {
                AppLogger.w(tag, label + " failed times over 3,need reconnect");
                disconnectXmpp();
                break;
            }
            if (resultCode == -1) {
                AppLogger.w(tag, label + " failed times:" + retryCount);
                //网络断开不再重试
                boolean offline = conn == null || !conn.isAuthenticated();
                // The offline path returns without setting success or logging the result.
                if (offline) {
                    AppLogger.w(tag, "app is offline do not retry skip it");
                    disconnectXmpp();
                    return;
                }
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retryCount++;
            }
        } while (resultCode == -1);

        if (resultCode == -1) {
            success = false;
        } else if (resultCode == 0) {
            success = true;
        }
        AppLogger.i(tag, "xmpp execute:" + label + " success?:" + success);
    }

    public boolean isSuccess() {
        return success;
    }

    private void disconnectXmpp() {
        ConnectionManager.Companion.getInstance().setDoLogin(false);
        String password = AppConfigManager.getInstance().getPassword();
        // The disconnect happens only when the stored password is longer than 4 characters;
        // doLogin is cleared either way.
        if (password != null && password.length() > 4) {
            ConnectionManager.Companion.getInstance().disconnect(null);
        } else {
            AppLogger.w(tag,"password is null,give up reconnect");
        }
    }
}
