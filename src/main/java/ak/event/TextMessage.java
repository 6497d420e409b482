package ak.event;

/**
 * Carries a groupName string that the constructor sets.
 */
public class TextMessage {
    public String groupName;

    public TextMessage(String groupName){
        this.groupName = groupName;
    }
}
