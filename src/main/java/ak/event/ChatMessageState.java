/*
 * Couples a ChatMessage with a single boolean flag, both given to the constructor.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageState {
    public ChatMessage message;
    public boolean flag;

    public ChatMessageState(ChatMessage message, boolean flag){
        this.message = message;
        this.flag = flag;
    }
}
