package ak.event;

/**
 * Another device of the same account sent its presence.
 */
public class OtherResourcePresenceEvent {
}
