/*
 * Single-method callback that receives an integer result code.
 */
package ak.im.listener;

public interface ResultCallback {
    void onResult(int result);
}
