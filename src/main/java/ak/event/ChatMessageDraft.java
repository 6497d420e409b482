/*
 * Pairs a ChatMessage with a draft string. The constructor leaves draft null until a caller
 * assigns it.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageDraft {
    public ChatMessage message;
    public String draft;

    public ChatMessageDraft(ChatMessage message){
        this.message = message;
    }
}
