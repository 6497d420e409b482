package ak.event;

/**
 * Asks chat screens that are not in front to close; chatType is the type of the chat being opened.
 */
public class CloseChatEvent {
    public String chatType;

    public CloseChatEvent(String chatType) {
        this.chatType = chatType;
    }
}
