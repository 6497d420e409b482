package ak.event;

/**
 * The signed-in user's data is missing.
 */
public class UserMeMissingEvent {
}
