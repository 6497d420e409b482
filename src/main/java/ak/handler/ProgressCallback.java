/*
 * Reports a receive's outcome and its progress as received length against total.
 */
package ak.handler;

public interface ProgressCallback {

    void onRecvResult(boolean success);

    void onRecvProgress(long recvLen, long total);
}
