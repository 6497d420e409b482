package ak.event;

/**
 * Sessions were synchronised with the server.
 */
public class SessionSyncEvent {
}
