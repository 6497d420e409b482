/*
 * Attaches read, sent and pinned booleans to a ChatMessage, with two constructors that fill
 * different subsets of them.
 */
package ak.event;

import app.im.module.ChatMessage;

public class ChatMessageFlags {
    public ChatMessage message;
    public boolean isRead;
    public boolean isSent;
    public boolean isPinned;

    /**
     * Sets read and sent from the arguments, while isPinned keeps its default false.
     */
    public ChatMessageFlags(ChatMessage message, boolean isRead, boolean isSent){
        this.message = message;
        this.isRead = isRead;
        this.isSent = isSent;
    }

    /**
     * Sets only isPinned from the argument and explicitly clears isRead and isSent to false.
     */
    public ChatMessageFlags(ChatMessage message, boolean isPinned){
        this.message = message;
        this.isRead = false;
        this.isPinned = isPinned;
        this.isSent = false;
    }
}
