package ak.event;

/**
 * The ownership of a group moved from operator to target; comes tells who posted.
 */
public class TransferGroupOwnerEvent {
    public String operator;
    public String target;
    public String groupSimpleName;
    public String comes;

    public TransferGroupOwnerEvent(String operator, String target, String groupSimpleName, String comes) {
        this.operator = operator;
        this.target = target;
        this.groupSimpleName = groupSimpleName;
        this.comes = comes;
    }
}
