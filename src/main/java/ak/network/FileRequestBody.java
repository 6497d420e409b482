/*
 * Upload body that streams a whole file and reports progress. Length and content type come from a
 * wrapped RequestBody built over the same file. writeTo reads the file itself in pieces of up to
 * 2048 bytes and flushes after each, so the callback sees bytes as they leave.
 */
package ak.network;

import app.chat.utils.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileRequestBody<T> extends RequestBody {

    MediaType mimeType;
    long offset;
    File file;
    private RequestBody body;
    private ProgressCallback<T> listener;

    public FileRequestBody(RequestBody body, ProgressCallback<T> listener, long offset, MediaType mimeType, File file) {
        this.offset = offset;
        this.file = file;
        this.body = body;
        this.mimeType = mimeType;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        AppLogger.i("FileRequestBody", " check leng:" + file.length() + "," + body.contentLength());
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.buffer(Okio.source(new FileInputStream(file)));
            long count = 0;
            long total = file.length();
            try {
                // Each piece is added to count and reported against the file length. A 5000-byte
                // file read in full pieces reports 2048, 4096, then 5000 before read returns -1.
                for (long read; (read = source.read(sink.buffer(), 2048)) != -1; ) {
                    count += read;
                    sink.flush();
                    //更新输出进度
                    if (listener != null) {
                        listener.onLoading(total, count);
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
                // Rethrowing the caught Exception compiles because the try can throw only
                // IOException or unchecked exceptions, so callers see the original type.
                throw ignore;
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
