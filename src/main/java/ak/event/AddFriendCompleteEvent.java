package ak.event;

/**
 * A friend request from the user in value was completed.
 */
public class AddFriendCompleteEvent {
    public String value;

    public AddFriendCompleteEvent(String value) {
        this.value = value;
    }
}
