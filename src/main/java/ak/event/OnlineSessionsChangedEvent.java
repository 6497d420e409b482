package ak.event;

/**
 * Another login of the account announced itself, so the list of online (desktop) sessions
 * changed.
 */
public class OnlineSessionsChangedEvent {
}
