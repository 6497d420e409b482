package ak.event;

/**
 * A member's nickname (alias) in a group changed.
 */
public class GroupMemberNickChangedEvent {
    public String userName;
    public String groupSimpleName;

    public GroupMemberNickChangedEvent(String userName, String groupSimpleName) {
        this.userName = userName;
        this.groupSimpleName = groupSimpleName;
    }
}
