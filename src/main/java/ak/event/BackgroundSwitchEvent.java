package ak.event;

/**
 * Asks the core service to check the connection; reason tells who asked.
 */
public class BackgroundSwitchEvent {
    public String reason;

    public BackgroundSwitchEvent(String reason) {
        this.reason = reason;
    }
}
