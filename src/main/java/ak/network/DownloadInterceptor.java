/*
 * Runs the request, pulls a file name from the Content-Disposition header and hands it to the
 * ReceiveCallback. It then swaps the body for a DownloadProgressResponseBody, so that reading the
 * body reports progress tagged with the URL given at construction.
 */
package ak.network;

import ak.handler.ReceiveCallback;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DownloadInterceptor implements Interceptor {

    private ReceiveCallback listener;
    private String url;

    public DownloadInterceptor(ReceiveCallback listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    public String getDownloadUrl() {
        return url;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());

        String content = originalResponse.header("Content-Disposition");
        String value = null;
        if (content != null) {
            String[] contents = content.split(";");
            for (String str : contents) {
                if (str.trim().startsWith("filename=")) {
                    // For attachment; filename="a.pdf" the piece ' filename="a.pdf"' matches after
                    // trim. Splitting on '=' gives "a.pdf" with its quotes, which the next lines
                    // strip to a.pdf. Only the first filename= piece is used.
                    value = str.split("=")[1];
                    // strip surrounding quote characters
                    int startIndex = value.startsWith("\"") ? 1 : 0;
                    int endIndex = value.endsWith("\"") ? value.length() - 1 : value.length();
                    value = value.substring(startIndex, endIndex);
                    break;
                }
            }
        }

        if (value != null && listener != null) {
            listener.receiveFileName(value);
        }
        String contentLength = null;
        // The length comes from the network response, which OkHttp leaves null for a response
        // served only from cache. In that case the length stays unknown.
        Response networkResponse = originalResponse.networkResponse();
        if (networkResponse != null) {
            contentLength = networkResponse.header("Content-Length");
        }

        // The wrapper reads lazily, so progress is reported only as the caller consumes the body.
        return originalResponse.newBuilder()
                .body(new DownloadProgressResponseBody(originalResponse.body(), listener, getDownloadUrl(), contentLength))
                .build();
    }
}
