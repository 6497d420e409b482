package ak.event;

/**
 * The session with "with" was refreshed from the server.
 */
public class SessionChangedEvent {
    public String with;

    public SessionChangedEvent(String with) {
        this.with = with;
    }

    public String getWith() {
        return with;
    }
}
