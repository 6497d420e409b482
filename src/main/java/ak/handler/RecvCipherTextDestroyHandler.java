/*
 * Opens the cipher destroy waiting screen for one message, passing the message id and the destroy
 * time as extras.
 */
package ak.handler;

import app.AppContext;
import ak.im.ui.activity.CipherDestroyWaittingActivity;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.content.Intent;


public class RecvCipherTextDestroyHandler implements Job {
    private String destroyTime;
    private String messageId;
    private Context c;
    private final String logTag;

    public RecvCipherTextDestroyHandler(String messageId, String destroyTime, Context c) {
        this.messageId = messageId;
        this.destroyTime = destroyTime;
        this.c = c;
        this.logTag = getClass().getName();
    }

    @Override
    public void execute() {
        AppLogger.i(logTag, "RecvCipherTextDestroyHandler::" + destroyTime);
        Intent intent;
        try {
            intent = new Intent();
            // The stored context only names the target component; the start itself goes through
            // the application context.
            intent.setClass(c, CipherDestroyWaittingActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("hideAll_CipherMessages_time", destroyTime);
            intent.putExtra("message_id", messageId);
            AppContext.get().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.e(logTag, "recv cipher error");
        }
    }
}
