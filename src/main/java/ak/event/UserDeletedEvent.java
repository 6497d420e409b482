package ak.event;

import app.im.module.User;

/**
 * A user was deleted from the friends.
 */
public class UserDeletedEvent {
    public User user;

    public UserDeletedEvent(User user) {
        this.user = user;
    }
}
