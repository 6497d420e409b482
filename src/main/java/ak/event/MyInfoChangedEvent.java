package ak.event;

/**
 * The signed-in user's profile changed.
 */
public class MyInfoChangedEvent {
}
