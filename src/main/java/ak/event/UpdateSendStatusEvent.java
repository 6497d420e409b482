package ak.event;

/**
 * Asks the open chat to redraw the send status of its messages.
 */
public class UpdateSendStatusEvent {
}
