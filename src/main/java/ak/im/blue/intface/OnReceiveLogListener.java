package ak.im.blue.intface;

/**
 * Receives the log bytes that the key sends while log collection is on.
 */
public interface OnReceiveLogListener {
    void onReceiveLog(byte[] log);
}
