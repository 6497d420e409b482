/*
 * Fetches the members for a call by its callId from app/get_openmcu_members, emitting a
 * ChannelMembersResult.
 */
package ak.network;

import app.smack.ChannelMembersResult;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MucMembersApi {

    @GET("app/get_openmcu_members")
    Observable<ChannelMembersResult> getMUCMembers(@Query("callId") String callId);
}
