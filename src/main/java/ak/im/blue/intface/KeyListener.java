package ak.im.blue.intface;

/**
 * Told of a button press on the Bluetooth key, with the key code.
 */
public interface KeyListener {
    void onKey(byte code);
}
