package ak.event;

/**
 * A group was left, destroyed or lost by a kick, so group lists reload.
 */
public class GroupRemovedEvent {
}
