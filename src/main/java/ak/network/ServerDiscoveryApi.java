/*
 * GETs a caller-supplied relative path and emits the body as a String, which the Retrofit instance
 * needs a String-capable converter for.
 */
package ak.network;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ServerDiscoveryApi {

    @GET("{url}")
    Observable<String> discoverServer(@Path("url") String url);

}
