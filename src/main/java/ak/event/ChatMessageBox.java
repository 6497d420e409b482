/*
 * Wraps one ChatMessage in a public field that the constructor sets.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageBox {
    public ChatMessage message;

    public ChatMessageBox(ChatMessage message){
        this.message = message;
    }
}
