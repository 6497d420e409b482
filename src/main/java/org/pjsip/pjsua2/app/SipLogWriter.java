package org.pjsip.pjsua2.app;

import app.chat.utils.AppLogger;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * Sends the SIP engine's log lines to the app's log, at a level that matches the engine's
 * (0 fatal and 1 error, 2 warning, 3 info, 4 and up debug and trace).
 */
public class SipLogWriter extends LogWriter {
    private static final String TAG = "pjsua2";

    @Override
    public void write(LogEntry entry) {
        String msg = entry.getMsg();
        int level = entry.getLevel();
        if (level <= 1) {
            AppLogger.e(TAG, msg);
        } else if (level == 2) {
            AppLogger.w(TAG, msg);
        } else if (level == 3) {
            AppLogger.i(TAG, msg);
        } else {
            AppLogger.d(TAG, msg);
        }
    }
}
