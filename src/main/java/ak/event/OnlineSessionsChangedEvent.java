package ak.event;

/**
 * The list of the account's online sessions changed.
 */
public class OnlineSessionsChangedEvent {
}
