package app.im.module;

/**
 * Thrown when the link to a hardware key is lost before an exchange with it ends.
 */
public class ConnectionDisconnectedException extends Exception {

    public ConnectionDisconnectedException() {
        super("connection disconnected");
    }
}
