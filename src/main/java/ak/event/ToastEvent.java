package ak.event;

/**
 * Carries either a message string or an int resource id. Each factory method sets one of them and
 * leaves the other at its default.
 */
public class ToastEvent {
    public String message;
    public int messageResId;

    /**
     * @deprecated Use {@link #newToastEvent(String)}
     */
    @Deprecated
    public ToastEvent(String message) {
        this.message = message;
    }

    private ToastEvent() {
    }

    /**
     * Builds the event through the private constructor, so messageResId stays 0 and only message
     * is set.
     */
    public static ToastEvent newToastEvent(String message) {
        ToastEvent event = new ToastEvent();
        event.message = message;
        return event;
    }

    /**
     * Sets only messageResId, so message stays null.
     */
    public static ToastEvent newToastEvent(int messageResId) {
        ToastEvent event = new ToastEvent();
        event.messageResId = messageResId;
        return event;
    }

}
