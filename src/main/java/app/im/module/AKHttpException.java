package app.im.module;

/**
 * Failure of an HTTP request whose message can be shown to the user as it is.
 */
public class AKHttpException extends RuntimeException {

    public AKHttpException(String message) {
        super(message);
    }
}
