package app.im.module;

import com.asim.protobuf.Akeychat;

/**
 * The server refused an upload token; mResult is the result it answered with.
 */
public class TokenException extends RuntimeException {

    public Akeychat.OpBaseResult mResult;

    public TokenException(Akeychat.OpBaseResult result) {
        super(result == null ? null : result.getReturnCode() + ":" + result.getDescription());
        this.mResult = result;
    }
}
