package ak.event;

/**
 * Server answer to setting a group's id (akeyId); result is "success" or the error text.
 */
public class AsimIdResultEvent {
    public String result;
    public String akeyId;
    public String groupSimpleName;

    public AsimIdResultEvent(String result, String akeyId, String groupSimpleName) {
        this.result = result;
        this.akeyId = akeyId;
        this.groupSimpleName = groupSimpleName;
    }
}
