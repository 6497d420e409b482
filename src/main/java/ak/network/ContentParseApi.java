/*
 * Sends a URL as the content_url query to app/parse_content_url and emits the parsed PureLinkInfo.
 */
package ak.network;

import app.im.module.PureLinkInfo;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ContentParseApi {

    @GET("app/parse_content_url")
    Observable<PureLinkInfo> getParseResult(
            @Query("content_url") String urlString
    );
}
