package ak.event;

/**
 * Asks the open chat to start again.
 */
public class RestartChatEvent {
}
