/*
 * Wraps a response body so each read reports the running byte total to a ReceiveCallback. The
 * source is wrapped once in a counting ForwardingSource. On every read it reports totalRead
 * against a length: the body's own length, or the Content-Length string parsed in the constructor
 * when the body's own length is -1.
 */
package ak.network;

import android.text.TextUtils;

import ak.handler.ReceiveCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadProgressResponseBody extends ResponseBody {

    private String tag = "DownloadProgressResponseBody";

    private ResponseBody body;
    private ReceiveCallback listener;
    private String url;
    private BufferedSource bufferedSource;
    private long contentLength;

    public DownloadProgressResponseBody(ResponseBody body, ReceiveCallback listener, String url, String contentLength) {

        this.body = body;
        this.listener = listener;
        this.url = url;
        // A missing or non-numeric header leaves contentLength at 0, and that 0 is what gets
        // reported when the body's own length is -1.
        if (!TextUtils.isEmpty(contentLength)) {
            try {
                this.contentLength = Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BufferedSource source() {

        // Built once and cached, so repeated source() calls share one counting stream; a second
        // wrapper would restart totalRead at zero.
        if (bufferedSource == null) {

            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }


    private Source wrapSource(BufferedSource source) {

        return new ForwardingSource(source) {

            public long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {

                long readIncrement = super.read(sink, byteCount);
                // An end-of-stream -1 adds nothing, so the final callback repeats the last total.
                totalRead += readIncrement != -1 ? readIncrement : 0;

                if (listener != null) {

                    long bodyLength = contentLength();

                    // Example: if the body reports -1 and the header parsed earlier was "2048",
                    // progress is reported against 2048.
                    if (bodyLength == -1) {
                        bodyLength = contentLength;
                    }

                    listener.onRecvProgress(totalRead, bodyLength, url);
                }

                return readIncrement;
            }
        };
    }

    @Override
    public MediaType contentType() {
        if (body == null) {
            return null;
        }
        return body.contentType();
    }

    @Override
    public long contentLength() {
        if (body == null) {
            return -1;
        }
        return body.contentLength();
    }
}
