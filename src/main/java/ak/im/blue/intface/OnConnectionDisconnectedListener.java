package ak.im.blue.intface;

/**
 * Told when the GATT connection to the key is lost.
 */
public interface OnConnectionDisconnectedListener {
    void onDisconnected();
}
