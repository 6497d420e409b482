/*
 * Holds the changed group; GroupMemberHideEvent subclasses it and reaches the same subscribers.
 */
package ak.event;

import app.im.module.Group;

/**
 * A group changed.
 */
public class GroupUpdateEvent {
    public Group group;

    public GroupUpdateEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
