package ak.event;

import app.im.module.Group;
import app.im.module.User;

/**
 * Describes either a user with a label or a group with a text. Each constructor fills one pair and
 * leaves the other two fields null.
 */
public class UserOrGroupEvent {
    public String label;
    public String text;
    public User user;
    public Group group;

    public UserOrGroupEvent(String label, User user){
        this.label = label;
        this.user = user;
    }

    public UserOrGroupEvent(String text, Group group){
        this.text = text;
        this.group = group;
    }
}
