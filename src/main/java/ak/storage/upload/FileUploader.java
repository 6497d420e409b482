package ak.storage.upload;

import ak.storage.callback.ProcessCallback;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.util.Md5Util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * Token-based upload of one file under a key. The file goes as the multipart "file" part, with the
 * upload token as "token", the key as "key" and the params' fields beside them, to the file store's
 * upload address (a qiniu store's upload_url, else the app server's upload endpoint for that key), so
 * that FileUtils.getDownloadUrlByKey(key) fetches it back.
 * The call blocks; the callback runs on the calling thread. onSuccess gets the attachment's
 * description: key, hash, size, mimeType, width and height.
 */
public class FileUploader {
    private static final String TAG = "FileUploader";

    public static void putFile(Context context, String uploadToken, String key, Uri uri, RequestParams params,
                               ProcessCallback callback) {
        putFile(uploadToken, key, new File(uri.getPath()), params, callback);
    }

    public static void putFile(String uploadToken, String key, File file, RequestParams params,
                               ProcessCallback callback) {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null || !file.isFile()) {
            callback.onFailure(new IOException("no server or no file " + file));
            return;
        }
        // A qiniu file store takes the form at discovery's cloudfs "upload_url", as downloads come from its
        // "download_url_prefix" (AppConfigManager.getDownloadUrl); other stores go through the app server.
        String url = "qiniu".equals(server.getCloudFS()) ? server.getQiniuUploadUrlPrefix()
                : "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/app/seaweedfsupload/" + key;
        String mimeType = FileUtils.getMIMEType(file.getAbsolutePath());
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (uploadToken != null) {
            form.addFormDataPart("token", uploadToken);
        }
        form.addFormDataPart("key", key);
        if (params != null && params.paramMap != null) {
            for (Map.Entry<String, String> e : params.paramMap.entrySet()) {
                form.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        form.addFormDataPart("file", file.getName(), new ProgressBody(file, MediaType.parse(mimeType), callback));
        // The request is built inside the try: a server config that names no app server port (-1) or host gives
        // a url OkHttp refuses, and that reaches onFailure like any other failed upload.
        try (Response response = HttpsUtils.getOkHttpClientBuilder(url, AppConfigManager.getInstance().getAccessToken(),
                false).build().newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("upload of " + key + " answered " + response.code());
            }
            JSONObject answer = new JSONObject(body);
            if (answer.optInt("return_code", 0) != 0) {
                throw new IOException("upload of " + key + " refused: " + answer.optString("description"));
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            JSONObject result = new JSONObject();
            result.put("key", key);
            result.put("hash", Md5Util.calculateMD5(file));
            result.put("size", String.valueOf(answer.optLong("size", file.length())));
            result.put("mimeType", mimeType);
            result.put("width", String.valueOf(Math.max(bounds.outWidth, 0)));
            result.put("height", String.valueOf(Math.max(bounds.outHeight, 0)));
            callback.onSuccess(result);
        } catch (Exception e) {
            AppLogger.w(TAG, "upload " + key + " failed: " + e);
            callback.onFailure(e);
        }
    }

    /** The file's bytes, reporting the count sent after each read. */
    private static class ProgressBody extends RequestBody {
        private final File file;
        private final MediaType type;
        private final ProcessCallback callback;

        ProgressBody(File file, MediaType type, ProcessCallback callback) {
            this.file = file;
            this.type = type;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return type;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = Okio.source(new FileInputStream(file));
            try {
                long total = file.length();
                long count = 0;
                for (long read; (read = source.read(sink.buffer(), 8192)) != -1; ) {
                    count += read;
                    sink.flush();
                    callback.onProcess(count, total);
                }
            } finally {
                Util.closeQuietly(source);
            }
        }
    }
}
