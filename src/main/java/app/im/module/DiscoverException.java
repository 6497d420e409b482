package app.im.module;

/**
 * Failure of the server discovery; mCode tells why.
 */
public class DiscoverException extends RuntimeException {

    public static final int UNKNOW = 0;
    public static final int HAS_NOT_CHOOSE_ENTERPRISE = 1;

    public int mCode;

    public DiscoverException(String message, int code) {
        super(message);
        this.mCode = code;
    }
}
