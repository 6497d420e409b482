/*
 * Posts the map's entries as query parameters to app/get_qr_code; Gson maps the JSON field qr_code
 * onto QrCodeResponse.qrCode.
 */
package ak.network;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface QrCodeApi {
    class QrCodeResponse {
        @SerializedName("qr_code")
        public String qrCode;
    }

    @POST("app/get_qr_code")
    Observable<QrCodeResponse> getQRCode(@QueryMap Map<String, String> queryMap);
}
