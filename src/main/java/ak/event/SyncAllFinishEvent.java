package ak.event;

/**
 * The full synchronisation after login is done.
 */
public class SyncAllFinishEvent {
}
