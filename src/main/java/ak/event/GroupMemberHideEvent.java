package ak.event;

import app.im.module.Group;

/**
 * The member-hide setting of a group changed. The group avatar depends on it, so subscribers of
 * GroupUpdateEvent receive it too.
 */
public class GroupMemberHideEvent extends GroupUpdateEvent {

    public GroupMemberHideEvent(Group group) {
        super(group);
    }
}
