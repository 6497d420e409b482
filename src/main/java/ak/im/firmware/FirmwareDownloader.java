/*
 * Downloads a firmware file from a URL into a local path on its own thread, then reports success
 * or failure through a listener callback. The caller sets the URL, save path, Handler and
 * listener, then starts the thread. run() calls getFileSrcFromUrl up to three times, and each call
 * makes up to three HTTP connection attempts of its own. The response body is streamed to disk by
 * saveFile. The result is posted to the Handler only when both the Handler and the listener are
 * set.
 */
package ak.im.firmware;

import app.chat.utils.AppLogger;

import android.os.Handler;


import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 固件下载器
 */

public class FirmwareDownloader extends Thread {
    /**
     * Handler whose thread runs the completion callback; it must be set together with the
     * listener, or no result is delivered.
     */
    private Handler handler;
    private String fileUrl;
    private String savePath;
    private DownloadCompleteListener listener;

    /**
     * Gives the thread the fixed name "DownloadFirmwareThread", while the two-argument constructor
     * keeps Thread's default name.
     */
    public FirmwareDownloader() {
        super("DownloadFirmwareThread");
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public DownloadCompleteListener getOnDownloadCompleteListener() {
        return listener;
    }

    public void setOnDownloadCompleteListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    public FirmwareDownloader(String fileUrl, String savePath) {
        super();
        this.fileUrl = fileUrl;
        this.savePath = savePath;
    }

    @Override
    public void run() {
        //尝试三次下载
        for (int i = 1; i <= 3; i++) {
            // Each attempt uses a 3000 ms connect timeout, which getFileSrcFromUrl turns into a
            // 6000 ms read timeout.
            final boolean success = getFileSrcFromUrl(fileUrl, 3000, savePath);
            // Only a failure before the third attempt retries, so fail, fail, succeed reports true
            // once, and three failures report false once.
            if (!success && i != 3)
                continue;
            if (handler != null && listener != null) {
                // The listener runs on the Handler's thread, not on this download thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete(success);
                    }
                });
            }
            break;
        }
    }

    /**
     * Returns true after the body has been written to path and false when any exception escapes,
     * including the RuntimeExceptions rethrown by the inner catches, because the outer catch
     * swallows them.
     */
    public static boolean getFileSrcFromUrl(String url,
                                            int extConnectionTimeout,
                                            String path) {
        URL localURL;
        InputStream is = null;
        long contentLength = 0;
        HttpURLConnection httpURLConnection = null;
        try {
            AppLogger.i("ImageUtil", "getInputStreamFromUrl(...),download image url:" + url);
            try {
                localURL = new URL(url);
                // Up to three connections are opened; the loop stops at the first HTTP 200, and
                // otherwise moves on to the next attempt.
                for (int i = 1; i < 4; i++) {
                    httpURLConnection = (HttpURLConnection) localURL.openConnection();
                    if (extConnectionTimeout > 0) {
                        httpURLConnection.setConnectTimeout(extConnectionTimeout);
                        // The read timeout is 3000 ms longer than the connect timeout, so 3000
                        // gives 6000; a timeout of zero or less leaves both at the connection
                        // defaults.
                        httpURLConnection.setReadTimeout(extConnectionTimeout + 3 * 1000);
                    }
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpURLConnection.connect();
                    // Each attempt waits 300 ms after connecting before it reads the response
                    // code.
                    Thread.sleep(300);
                    AppLogger.i("DownloadFirmwareThread", "connect : " + i);
                    if (HttpURLConnection.HTTP_OK == httpURLConnection.getResponseCode()) {
                        // connected
                    } else {
                        AppLogger.i("DownloadFirmwareThread", "reconnect : " + i);
                        if (i < 3) {
                            // Earlier connections are dropped before the next one is opened; the
                            // third is left open because the stream is read from it after the
                            // loop.
                            httpURLConnection.disconnect();
                        }
                        continue;
                    }
                    break;
                }
                AppLogger.i("DownloadFirmwareThread", "getContentLength :" + contentLength);
                is = httpURLConnection.getInputStream();
                // Control reaches this point when the loop ends, whether or not a 200 was seen.
                saveFile(is, path);
                return true;
            } catch (MalformedURLException e) {
                closeInputStream(is);
                httpURLConnection.disconnect();
                // The wrapped exception is caught by the enclosing catch, so callers see false
                // rather than an exception.
                throw new RuntimeException("MalformedURLException occurred. ", e);
            } catch (IOException e) {
                closeInputStream(is);
                httpURLConnection.disconnect();
                e.printStackTrace();
                throw new RuntimeException("IOException occurred. ", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing on null and turns a close failure into an unchecked exception.
     */
    public static void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            }
        }
    }

    /**
     * 边读边写
     */
    public static void saveFile(InputStream is, String savePath)
            throws IOException {
        if (is != null) {
            // Opening the file truncates any existing file at savePath; when the stream is null,
            // no file is created and nothing is thrown.
            FileOutputStream out = new FileOutputStream(savePath);
            try {
                // Copies in chunks of at most 1024 bytes, writing only the count that read
                // returned.
                byte[] buf = new byte[1024];
                int ch;
                while ((ch = is.read(buf)) != -1) {
                    out.write(buf, 0, ch);
                }
            } finally {
                try {
                    // The nested finally closes the output file even when closing the input stream
                    // throws.
                    closeInputStream(is);
                } finally {
                    out.close();
                }
            }
        }
    }
}
