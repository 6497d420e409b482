/*
 * GETs any absolute URL given through @Url; @Streaming hands the body over unbuffered, so large
 * files need not fit in memory.
 */
package ak.network;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadFileApi {

    @GET
    @Streaming
    Observable<ResponseBody> downloadFile(@Url String url);

}
