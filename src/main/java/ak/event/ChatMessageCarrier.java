/*
 * Holds a single ChatMessage, assigned by the constructor and publicly mutable afterwards.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageCarrier {
    public ChatMessage message;

    public ChatMessageCarrier(ChatMessage message){
        this.message = message;
    }
}
