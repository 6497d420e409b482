/*
 * Collects and uploads logs in two steps on the job's thread. zipLogs lists the log directory,
 * reads each file's open time from its name, keeps the files whose hour overlaps the requested
 * window and writes them into a cache zip. execute then gets an upload token sized to that zip,
 * sends it with the collect id and maps the uploader's success or failure onto the callback.
 */
package ak.handler;

import ak.storage.callback.ProcessCallback;
import ak.storage.upload.FileUploader;
import ak.storage.upload.RequestParams;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.TimeUtils;
import app.im.sdk.manager.TokenManager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Answers a server's collect_log request: the hourly log files (normal-yyyy-MM-dd-HH-mm-ss.log
 * under the global log path) that cover start_time to end_time are zipped and uploaded. The
 * callback gets (true, zip, download url) on success, (false, zip, null) when the upload failed, and
 * (false, null, null) when there was no log in that time.
 */
public class SendLogFileHandler implements Job {
    private static final String TAG = "SendLogFileHandler";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 3,600,000 ms, the span of lines a log file is taken to hold.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    public interface LogUploadCallback {
        void onResult(boolean success, String filePath, String resUrl);
    }

    private final String collectId;
    private final Context context;
    private final String startTime;
    private final String endTime;
    private final LogUploadCallback callback;

    public SendLogFileHandler(String collectId, Context context, String startTime, String endTime,
                              LogUploadCallback callback) {
        this.collectId = collectId;
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callback = callback;
    }

    @Override
    public void execute() {
        AppLogger.i(TAG, "collect log " + collectId + " from " + startTime + " to " + endTime);
        // Nothing is uploaded when no file matched or zipping failed.
        File zip = zipLogs();
        if (zip == null) {
            callback.onResult(false, null, null);
            return;
        }
        String token = TokenManager.getSingleton().getUploadToken(zip.getName(), null, zip.length());
        RequestParams params = new RequestParams();
        params.paramMap = new HashMap<>();
        // Sends the collect id with the file, linking the upload to the request.
        params.paramMap.put("collect_id", collectId);
        FileUploader.putFile(token, zip.getName(), zip, params, new ProcessCallback() {
            @Override
            public void onProcess(long current, long total) {
                AppLogger.d(TAG, "log upload " + current + "/" + total);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The download url is built from the response's "key"; optString gives an empty
                // string when the key is absent.
                callback.onResult(true, zip.getAbsolutePath(), FileUtils.getDownloadUrlByKey(response.optString("key")));
            }

            @Override
            public void onFailure(Exception ex) {
                AppLogger.w(TAG, "log upload failed: " + ex);
                // The zip stays in the cache dir, so its path is still usable.
                callback.onResult(false, zip.getAbsolutePath(), null);
            }
        });
    }

    /** The zip of the log files that hold lines from the asked time, or null when there are none. */
    private File zipLogs() {
        String logPath = FileUtils.getGlobalLogPath();
        // A missing path or an unreadable directory leaves files null, and no zip is made.
        File[] files = logPath == null ? null : new File(logPath).listFiles();
        if (files == null) {
            return null;
        }
        long from = TimeUtils.str2Long(startTime, TIME_FORMAT);
        long to = TimeUtils.str2Long(endTime, TIME_FORMAT);
        // Named by collect id, so a repeated request with the same id overwrites the earlier zip.
        File zip = new File(context.getCacheDir(), "log_" + collectId + ".zip");
        int count = 0;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : files) {
                String name = f.getName();
                // For "normal-" plus a timestamp and ".log", start is 7 (just after the first '-')
                // and end is the first '.', so the substring is the timestamp.
                int start = name.indexOf('-') + 1;
                int end = name.indexOf('.');
                // Skips directories, names without '-' or '.', and names whose first '.' comes
                // before the first '-'.
                if (!f.isFile() || start <= 0 || end < start) {
                    continue;
                }
                long opened = TimeUtils.str2Long(name.substring(start, end), "yyyy-MM-dd-HH-mm-ss");
                // A file takes the lines of the hour after it was opened.
                if (opened == 0 || opened > to || opened + HOUR < from) {
                    // A file is kept when its hour overlaps the window: one opened 30 minutes
                    // before from still holds lines after from, while one opened 61 minutes before
                    // does not.
                    continue;
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read reports the end of the stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
                count++;
            }
        } catch (IOException e) {
            AppLogger.w(TAG, "zip logs failed: " + e);
            // Any I/O error discards the zip, even if some entries were written.
            count = 0;
        }
        // Deletes the empty or broken zip before returning null.
        if (count == 0) {
            zip.delete();
            return null;
        }
        return zip;
    }
}
