/*
 * Receive listener for the final result with reason, progress with MIME type, and the file name.
 */
package ak.handler;

public interface ReceiveCallback {
    void onRecvResult(boolean success, String reason);

    boolean onRecvProgress(long progress, long total, String mimeType);

    void receiveFileName(String fileName);
}
