package ak.event;

/**
 * A chat was pinned or unpinned; kind tells which list ("stick-bot-event", ...).
 */
public class StickBotEvent {
    public String kind;

    public StickBotEvent(String kind) {
        this.kind = kind;
    }
}
