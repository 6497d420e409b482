package ak.event;

import app.im.module.User;

/**
 * Pairs a User with an int count, both set by the constructor.
 */
public class UserCountEvent {
    public User user;
    public int count;

    public UserCountEvent(User user, int count){
        this.user = user;
        this.count = count;
    }
}
