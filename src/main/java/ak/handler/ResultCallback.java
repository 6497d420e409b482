/*
 * Single-method callback reporting whether an operation succeeded.
 */
package ak.handler;

public interface ResultCallback {
    void onResult(boolean success);
}
