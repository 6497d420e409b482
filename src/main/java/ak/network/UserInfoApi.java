/*
 * Posts the map's entries as query parameters to app/get_user and emits a UserInfoResponse, with
 * return_code, description and user_name mapped by their annotations.
 */
package ak.network;

import app.im.module.ServerConfig;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface UserInfoApi {
    class UserInfoResponse {
        @SerializedName("return_code")
        public int returnCode;

        @SerializedName("description")
        public String description;

        @SerializedName("user_name")
        public String userName;

        public ServerConfig userInfo;
    }

    @POST("app/get_user")
    Observable<UserInfoResponse> getQRCode(@QueryMap Map<String, String> queryMap);
}
