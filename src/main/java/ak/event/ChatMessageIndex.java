/*
 * Pairs a ChatMessage with an int index, both set by the constructor.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageIndex {
    public ChatMessage message;
    public int index;

    public ChatMessageIndex(ChatMessage message, int index){
        this.message = message;
        this.index = index;
    }
}
