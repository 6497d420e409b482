/*
 * Reports a log collection result to app/log/collect_result, sending each map entry as a query
 * parameter.
 */
package ak.network;

import app.im.module.ReturnCodeResponse;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface LogCollectApi {
    @GET("app/log/collect_result")
    Observable<ReturnCodeResponse> notifyResult(@QueryMap Map<String, String> queryMap);
}
