package ak.im.blue.intface;

/**
 * Told when the connected Bluetooth key drops its link.
 */
public interface ABKeyDisconnectedListener {
    void onDisconnected();
}
