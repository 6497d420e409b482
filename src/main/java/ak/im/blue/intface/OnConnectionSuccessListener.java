package ak.im.blue.intface;

/**
 * Told when the GATT connection to the key is up and its services are found.
 */
public interface OnConnectionSuccessListener {
    void onSuccess();
}
