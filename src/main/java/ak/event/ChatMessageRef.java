/*
 * Keeps a reference to one ChatMessage, passed in through the constructor.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageRef {
    public ChatMessage message;

    public ChatMessageRef(ChatMessage message){
        this.message = message;
    }
}
