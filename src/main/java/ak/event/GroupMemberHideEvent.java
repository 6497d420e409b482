package ak.event;

import app.im.module.Group;

/**
 * The member-hide setting of a group changed.
 */
public class GroupMemberHideEvent {
    public Group group;

    public GroupMemberHideEvent(Group group) {
        this.group = group;
    }
}
