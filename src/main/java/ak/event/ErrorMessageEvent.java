package ak.event;

/**
 * An error text for the user.
 */
public class ErrorMessageEvent {
    public String message;

    public ErrorMessageEvent(String message) {
        this.message = message;
    }
}
