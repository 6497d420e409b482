package ak.event;

import app.im.module.ChatMessage;

/**
 * A message of the open chat changed; a null message asks for a full refresh.
 */
public class ChatMessageUpdateEvent {
    public ChatMessage message;
    public boolean refreshListAtOnce;
    public boolean needRemove;
    public boolean needAdd;

    public ChatMessageUpdateEvent(ChatMessage message, boolean refreshListAtOnce, boolean needRemove, boolean needAdd) {
        this.message = message;
        this.refreshListAtOnce = refreshListAtOnce;
        this.needRemove = needRemove;
        this.needAdd = needAdd;
    }
}
