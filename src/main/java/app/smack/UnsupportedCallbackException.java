/*
 * Checked exception a callback handler throws for a callback it cannot answer, carrying that
 * callback, as SASLAsimMechanism.handle does for unknown callback types.
 */
package app.smack;

public class UnsupportedCallbackException extends Exception {

    private static final long serialVersionUID = -6873556327655666839L;

    private Callback callback;

    public UnsupportedCallbackException(Callback clbck) {
        callback = clbck;
    }

    public UnsupportedCallbackException(Callback clbck, String msg) {
        super(msg);
        callback = clbck;
    }

    public Callback getCallback() {
        return callback;
    }
}
