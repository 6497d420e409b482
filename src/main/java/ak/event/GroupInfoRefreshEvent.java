package ak.event;

/**
 * Asks the group info screen to reload.
 */
public class GroupInfoRefreshEvent {
}
