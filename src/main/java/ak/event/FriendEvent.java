package ak.event;

import app.im.module.User;

/**
 * A friend was added or changed; type is 1 for a new friend, 2 for a changed one.
 */
public class FriendEvent {
    public User user;
    public int type;

    public FriendEvent(User user, int type) {
        this.user = user;
        this.type = type;
    }
}
