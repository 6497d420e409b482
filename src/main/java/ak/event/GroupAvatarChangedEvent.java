package ak.event;

import app.im.module.Group;

/**
 * The avatar of group g was rebuilt.
 */
public class GroupAvatarChangedEvent {
    public Group g;

    public GroupAvatarChangedEvent(Group g) {
        this.g = g;
    }

    public Group getG() {
        return g;
    }
}
