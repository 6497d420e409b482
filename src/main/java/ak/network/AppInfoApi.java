/*
 * Fetches a third-party app's info from app/query_appinfo by app_id, emitting one ThirdAppInfo.
 */
package ak.network;

import app.im.module.ThirdAppInfo;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppInfoApi {

    @GET("app/query_appinfo")
    Observable<ThirdAppInfo> queryInfo(@Query("app_id") String appId);
}
