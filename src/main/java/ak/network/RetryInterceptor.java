/*
 * Re-sends a request whose response is not 2xx up to maxRetries extra times, returning the last
 * response whatever its status.
 */
package ak.network;

import app.chat.utils.AppLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    private final int maxRetries;

    private String tag = "RetryInterceptor";

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // An IOException from proceed is not caught here, so network failures leave at once
        // without being retried.
        Response response = chain.proceed(request);
        int retryCount = 0;

        AppLogger.i(tag, "");
        while (!response.isSuccessful() && retryCount < maxRetries) {
            // The failed response is closed before sending again, so its body and connection are
            // released. With maxRetries 2 and three failures, three attempts are made and the
            // third response is returned.
            response.close();
            response = chain.proceed(request);
            retryCount++;
            AppLogger.i(tag, "retry time:" + retryCount);
        }

        return response;
    }
}
