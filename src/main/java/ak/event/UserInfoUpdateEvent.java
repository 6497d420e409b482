package ak.event;

/**
 * The signed-in user's settings changed; item names the changed setting.
 */
public class UserInfoUpdateEvent {
    public String item;

    public UserInfoUpdateEvent(String item) {
        this.item = item;
    }
}
