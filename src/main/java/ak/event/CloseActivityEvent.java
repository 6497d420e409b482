package ak.event;

/**
 * Asks the search result screen to close.
 */
public class CloseActivityEvent {
}
