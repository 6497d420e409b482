package ak.event;

/**
 * Asks the chat of a group to redraw.
 */
public class GroupRefreshEvent {
    public String groupSimpleName;

    public GroupRefreshEvent(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }
}
