/*
 * Downloads the audio attachment of a chat message in the background. It then saves the updated
 * message through the unstable or the regular message manager, depending on the chat type. The
 * static downloadAudio entry point drops messages that have nothing to fetch. It keeps one task
 * per attachment key in a static map, and onPostExecute clears that entry when the task ends.
 */
package ak.im.task;

import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AudioDownloadTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "i";
    /**
     * Keyed by attachment key; an entry is added when a task starts and removed in that task's
     * onPostExecute.
     */
    private static Map<String, AudioDownloadTask> tasksByKey = new HashMap<>();
    private ChatMessage message;
    private Attachment attachment;
    private Context context;

    private AudioDownloadTask() {
        super();
    }

    /*
     * This method is for downloading audio message
     */
    public static void downloadAudio(Context ctx, ChatMessage message) {

        if (message == null)
            return;

        Attachment atta = message.getAttachment();
        if (atta == null)
            return;

        String k = atta.getKey();
        String srcUri = atta.getSrcUri();
        // Check the client's local is already download the audio data?
        boolean isFileExist =
                (!StringUtils2.isEmptyString(srcUri) && FileUtils.isFileExist(srcUri));
        // A non-empty source path that points to an existing file means the audio is already
        // local, so no task is started.
        if (isFileExist) {// attachment is already download
            return;
        }

        if (StringUtils2.isEmptyString(k)) {
            return;
        }

        AppLogger.d(TAG, "downloadAudio: begin download audio...");

        AudioDownloadTask curr = tasksByKey.get(k);
        // Only a task whose status is RUNNING blocks a new one; an entry in any other status is
        // replaced by the new task below.
        if (curr != null && curr.getStatus().equals(AsyncTask.Status.RUNNING)) {
            AppLogger.w(TAG, "downloadAudio: task was running : " + k);
            return;
        }

        AudioDownloadTask now = new AudioDownloadTask();
        now.setContext(ctx);
        now.setMessage(message);
        now.execute();

        tasksByKey.put(k, now);
        AppLogger.i(TAG, "downloadAudio: new task : " + k);
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Stored here so onPostExecute can remove the map entry under the same key.
        attachment = message.getAttachment();
        FileUtils.downloadAudioAttachment(message);

        // Messages with chat type "unstable" are stored by UnStableManager; every other type goes
        // to MessageManager.
        if ("unstable".equals(message.getChatType())) {
            UnStableManager.getIntance().updateUnStableIMMessage(message);
        } else {
            MessageManager.getInstance().updateIMMessage(message);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        Log.d(TAG, String.format("onPostExecute: task completed: key=%s", attachment.getKey()));
        tasksByKey.remove(attachment.getKey());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

}
