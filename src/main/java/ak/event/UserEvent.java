package ak.event;

import app.im.module.User;

/**
 * Carries a User, which the no-argument constructor leaves null.
 */
public class UserEvent {
    public User user;

    public UserEvent(User user){
        this.user = user;
    }

    public UserEvent() {

    }
}
