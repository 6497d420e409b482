/*
 * Carries one Group object in a public field set by the constructor.
 */
package ak.event;

import app.im.module.Group;

public class GroupEvent {
    public Group group;

    public GroupEvent(Group group){
        this.group = group;
    }
}
