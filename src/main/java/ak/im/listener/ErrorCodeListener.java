/*
 * Callback contract for receiving an integer error code.
 */
package ak.im.listener;

public interface ErrorCodeListener {
    void setErrorCode(int code);
}
