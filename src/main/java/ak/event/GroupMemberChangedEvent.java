package ak.event;

/**
 * Members of a group changed.
 */
public class GroupMemberChangedEvent {
}
