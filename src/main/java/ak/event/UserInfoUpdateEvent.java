package ak.event;

/**
 * The signed-in user's settings changed; item names the changed setting. Subscribers of
 * MyInfoChangedEvent receive it too.
 */
public class UserInfoUpdateEvent extends MyInfoChangedEvent {
    public String item;

    public UserInfoUpdateEvent(String item) {
        this.item = item;
    }
}
