package ak.event;

/**
 * The work after a successful login is done.
 */
public class ConnectedInitFinishEvent {
}
