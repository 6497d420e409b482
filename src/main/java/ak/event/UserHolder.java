package ak.event;

import app.im.module.User;

/**
 * Holds one User passed to the constructor.
 */
public class UserHolder {
    public User user;

    public UserHolder(User user) {
        this.user = user;
    }
}
