package ak.event;

import com.asim.protobuf.Akeychat;

/**
 * Bundles a success flag, an int code and a protobuf UserPublicSetResponse. The constructor sets
 * all three in that order.
 */
public class UserPublicSetResult {
    public boolean success;
    public int code;
    public Akeychat.UserPublicSetResponse response;

    public UserPublicSetResult(boolean success, int code, Akeychat.UserPublicSetResponse response){
        this.success = success;
        this.code = code;
        this.response = response;
    }
}
