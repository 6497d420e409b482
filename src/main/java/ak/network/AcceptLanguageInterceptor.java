/*
 * Adds an Accept-Language header to each request through one shared, lazily created interceptor
 * instance.
 */
package ak.network;

import android.text.TextUtils;

import app.util.AKUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AcceptLanguageInterceptor implements Interceptor {

    String language;

    private static volatile AcceptLanguageInterceptor instance;

    private String tag = "AcceptLanguageInterceptor";

    public static AcceptLanguageInterceptor getLanguageInterceptor(){
        if(instance == null){
            synchronized (AcceptLanguageInterceptor.class){
                if(instance == null){
                    instance = new AcceptLanguageInterceptor();
                }
            }
        }
        return instance;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // addHeader appends, so a request that already has Accept-Language ends up carrying two
        // values rather than having one replaced.
        builder.addHeader("Accept-Language", resolveLanguage());
        return chain.proceed(builder.build());
    }

    private String resolveLanguage() {

        // TextUtils.isEmpty covers both null and "", so AKUtil is asked again on every request
        // until a non-empty language is set.
        if (TextUtils.isEmpty(language)) {
            return AKUtil.getLanguage();
        }
        return language;
    }
}
