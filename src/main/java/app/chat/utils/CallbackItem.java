package app.chat.utils;

import org.jivesoftware.smack.packet.Stanza;

/**
 * What a DelayedItem carries: an id and the value queued under it (a stanza awaiting its
 * receipt, or a doodle path).
 */
public class CallbackItem {
    private final String id;
    private final Object value;

    public CallbackItem(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public Stanza getStanza() {
        return (Stanza) value;
    }

    public Object getPathValue() {
        return value;
    }
}
