package ak.im.blue.intface;

/**
 * Told when reconnecting to the key fails.
 */
public interface ReconnectionExceptionListener {
    void onException();
}
