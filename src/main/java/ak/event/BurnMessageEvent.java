package ak.event;

import app.im.module.ChatMessage;

/**
 * A burn-after-reading message was burnt.
 */
public class BurnMessageEvent {
    public ChatMessage message;

    public BurnMessageEvent(ChatMessage message) {
        this.message = message;
    }
}
