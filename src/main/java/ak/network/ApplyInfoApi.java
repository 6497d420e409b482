/*
 * Queries app/queryapplyuserrequest with a phone number and an ID card number as query parameters,
 * emitting the parsed ApplyInfoResponse.
 */
package ak.network;

import app.im.module.ApplyInfoResponse;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApplyInfoApi {

    @GET("app/queryapplyuserrequest")
    Observable<ApplyInfoResponse> getApplyInfoList(@Query("phonenumber") String phoneNumber,
                                                   @Query("id_card") String idCard);
}
