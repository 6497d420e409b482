/*
 * Holds a group simple name and an int event type in private fields. The constructor sets both,
 * and each field also has an m-prefixed getter and setter for later reads or changes.
 */
package ak.event;

public class GroupEventInfo {
    private String groupSimpleName;
    private int eventType;

    public int getmEventType() {
        return eventType;
    }

    public void setmEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getmGroupSimpleName() {
        return groupSimpleName;
    }

    public void setmGroupSimpleName(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }

    public  GroupEventInfo(String groupSimpleName,int eventType){
        this.groupSimpleName=groupSimpleName;
        this.eventType=eventType;
    }
}
