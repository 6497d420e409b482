package ak.event;

/**
 * The signed-in user's data could not be found locally.
 */
public class LocalUserMissingEvent {
}
