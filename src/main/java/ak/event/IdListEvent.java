/*
 * Pairs a group name with a list of Long member ids. The list is stored as the same object passed
 * in.
 */
package ak.event;

import java.util.List;

public class IdListEvent {
    public String groupName;
    public List<Long> memberIds;

    public IdListEvent(String groupName, List<Long> memberIds){
        this.groupName = groupName;
        this.memberIds = memberIds;
    }
}
