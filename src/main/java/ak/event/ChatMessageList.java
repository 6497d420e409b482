/*
 * Holds a list of ChatMessage objects with no constructor, so messages starts null.
 */
package ak.event;

import app.im.module.ChatMessage;

import java.util.List;

public class ChatMessageList {
    public List<ChatMessage> messages;
}
