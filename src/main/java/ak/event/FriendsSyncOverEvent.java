package ak.event;

/**
 * The friend list was synchronised with the server.
 */
public class FriendsSyncOverEvent {
}
