/*
 * Posts a multipart manifest part to a caller-supplied path, with the cm value added as a query
 * parameter, and emits the UploadResult.
 */
package ak.network;

import app.im.module.UploadResult;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ManifestUploadApi {
    @Multipart
    @POST("{url}")
    Observable<UploadResult> uploadManifest(@Path("url") String url, @Part MultipartBody.Part file, @Query("cm") String uploadCm);
}
