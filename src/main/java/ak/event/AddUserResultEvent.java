package ak.event;

import app.im.module.User;

/**
 * Result of adding a user; type tells what to do with the user next.
 */
public class AddUserResultEvent {
    public User user;
    public int type;

    public AddUserResultEvent(User user, int type) {
        this.user = user;
        this.type = type;
    }
}
