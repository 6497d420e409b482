package app.im.module;

/**
 * Failure of an IQ request; status_code is one of the constants below.
 */
public class IQException extends RuntimeException {

    public static final int OFFLINE = 1;
    public static final int TIMEOUT = 2;
    public static final int SERVER_INTERNAL_ERR = 3;

    public int status_code;

    public IQException(int statusCode) {
        super("iq failed, status: " + statusCode);
        this.status_code = statusCode;
    }
}
