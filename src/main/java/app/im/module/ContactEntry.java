/*
 * Contact tree entry. Annotations tag id as the node id, status as the parent id, name as the node
 * name and user as the extra data. id and status default to "0", and priority is a plain long.
 */
package app.im.module;

import ak.annotation.NodeExtraAnnotation;
import ak.annotation.NodeIdAnnotation;
import ak.annotation.NodeNameAnnotation;
import ak.annotation.ParentIdAnnotation;

public class ContactEntry {
    @NodeIdAnnotation
    public String id = "0";

    @NodeExtraAnnotation
    private User user;

    @NodeNameAnnotation
    private String name;

    @ParentIdAnnotation
    public String status = "0";

    private long priority;


    /**
     * Replaces the "0" default for id with the given value; a null argument leaves id null.
     */
    public ContactEntry(String id) {
        this.id = id;
    }

    public long getmPriority() {
        return priority;
    }

    public void setmPriority(long mPriority) {
        this.priority = mPriority;
    }

    public User getmUser() {
        return user;
    }

    public void setmUser(User mUser) {
        this.user = mUser;
    }

    public String getmName() {
        return name;
    }

    public void setmName(String mName) {
        this.name = mName;
    }
}
