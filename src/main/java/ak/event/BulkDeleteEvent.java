package ak.event;

import app.im.module.ChatMessage;
import java.util.List;

/**
 * Messages deleted together; the poster fills messages.
 */
public class BulkDeleteEvent {
    public List<ChatMessage> messages;
}
