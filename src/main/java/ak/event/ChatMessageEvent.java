/*
 * Carries one ChatMessage in a public field set at construction.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageEvent {
    public ChatMessage message;

    public ChatMessageEvent(ChatMessage message){
        this.message = message;
    }
}
