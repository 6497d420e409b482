package ak.event;

/**
 * Messages were cleared; reason tells which.
 */
public class ClearMessageEvent {
    public String reason;

    public ClearMessageEvent(String reason) {
        this.reason = reason;
    }
}
