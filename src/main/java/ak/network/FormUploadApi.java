/*
 * Posts a multipart form built from the map's name-to-body entries to a caller-supplied relative
 * path, emitting the ReturnResult.
 */
package ak.network;

import app.im.module.ReturnResult;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface FormUploadApi {
    @Multipart
    @POST("{url}")
    Observable<ReturnResult> apply(
            @Path("url") String url,
            @PartMap Map<String, RequestBody> paramMap);
}
