/*
 * Holds one ChatMessage in a public field supplied to the constructor.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageItem {
    public ChatMessage message;

    public ChatMessageItem(ChatMessage message){
        this.message = message;
    }
}
