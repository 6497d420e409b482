/*
 * Reports a send's outcome: success, or failure with an error code.
 */
package ak.handler;

public interface SendResultCallback {
    void success();
    void fail(int errCode);
}
