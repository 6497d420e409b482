package ak.event;

import app.im.module.ChatMessage;

/**
 * A message was stored and is about to be shown.
 */
public class NewMessageEvent {
    public ChatMessage message;
    public boolean fetchOffline;

    public NewMessageEvent(ChatMessage message, boolean fetchOffline) {
        this.message = message;
        this.fetchOffline = fetchOffline;
    }
}
