/*
 * Checked IOException for SASL failures that keeps its own reference to the cause and adds it to
 * toString.
 */
package app.smack;

import java.io.IOException;

public class SaslException extends IOException {

    private static final long serialVersionUID = 4579784287983423626L;

    private Throwable cause;

    public SaslException() {
        super();
    }

    public SaslException(String detail) {
        super(detail);
    }

    /**
     * A null ex leaves the cause unset, so initCause can still be called once later; a non-null ex
     * fixes it, and a later initCause then throws IllegalStateException from Throwable.
     */
    public SaslException(String detail, Throwable ex) {
        super(detail);
        if (ex != null) {
            super.initCause(ex);
            cause = ex;
        }
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Keeps the cause field in step with Throwable's own cause.
     */
    public Throwable initCause(Throwable ex) {
        super.initCause(ex);
        cause = ex;
        return this;
    }

    /**
     * With a cause, the output is super.toString() followed by ", caused by: " and the cause's
     * toString.
     */
    public String toString() {
        if (cause == null) {
            return super.toString();
        }
        return new StringBuilder(super.toString())
                .append(", caused by: ").append(cause.toString()).toString();
    }
}
