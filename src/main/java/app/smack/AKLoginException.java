package app.smack;

import org.jivesoftware.smack.SmackException;

/**
 * A login refused by the server during SASL; code is the login code (403, 401, 900-902, 905) and
 * description the server's text.
 */
public class AKLoginException extends SmackException {

    private static final long serialVersionUID = 5713921043871244419L;

    public final int code;
    public final String description;

    public AKLoginException(int code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }
}
