package ak.event;

/**
 * The message list of the open chat changed.
 */
public class MessageListChangedEvent {
    public boolean fetchOfflineMessages;

    public MessageListChangedEvent(boolean fetchOfflineMessages) {
        this.fetchOfflineMessages = fetchOfflineMessages;
    }
}
