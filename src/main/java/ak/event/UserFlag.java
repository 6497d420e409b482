package ak.event;

import app.im.module.User;

/**
 * Pairs a boolean flag with a User. The extra boolean starts false because no constructor sets it.
 */
public class UserFlag {
    public boolean flag;
    public User user;
    public boolean extra;

    public UserFlag(boolean flag, User user){
        this.flag = flag;
        this.user = user;
    }
}
