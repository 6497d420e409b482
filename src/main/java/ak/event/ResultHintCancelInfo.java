package ak.event;

/**
 * Result of removing a member from a group's attention list; message is the hint, comes the screen that asked.
 */
public class ResultHintCancelInfo {
    public String status;
    public String message;
    public String groupSimpleName;
    public String memberName;
    public String comes;

    public ResultHintCancelInfo(String status, String message, String groupSimpleName, String memberName, String comes) {
        this.status = status;
        this.message = message;
        this.groupSimpleName = groupSimpleName;
        this.memberName = memberName;
        this.comes = comes;
    }

    public String getComes() {
        return comes;
    }
}
