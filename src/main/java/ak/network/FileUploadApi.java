/*
 * Posts one multipart file part to a relative path supplied at call time through {url}, emitting
 * the UploadResult.
 */
package ak.network;

import app.im.module.UploadResult;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface FileUploadApi {
    @Multipart
    @POST("{url}")
    Observable<UploadResult> uploadFiles(@Path("url") String url,
                                         @Part MultipartBody.Part file);

}
