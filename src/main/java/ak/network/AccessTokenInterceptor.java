/*
 * Adds an X-Access-Token header holding a token fixed at construction to every request that passes
 * through.
 */
package ak.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor{

    String token;

    private String tag = "AccessTokenInterceptor";

    private static volatile AccessTokenInterceptor instance;

    /**
     * Only the first call's token is used. Once the instance exists, later calls return it and
     * their argument is ignored, so a different token needs the public constructor.
     */
    public static AccessTokenInterceptor getAccessTokenInterceptor(String token){
        if(instance == null){
            synchronized (AcceptLanguageInterceptor.class){
                if(instance == null){
                    instance = new AccessTokenInterceptor(token);
                }
            }
        }
        return instance;
    }

    public AccessTokenInterceptor(String token){
        this.token=token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("X-Access-Token", token);
        return chain.proceed(builder.build());
    }

}
