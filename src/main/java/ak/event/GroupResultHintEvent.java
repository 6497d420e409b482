package ak.event;

/**
 * Result of a group operation with a hint for the user.
 */
public class GroupResultHintEvent {
    public String result;
    public String hint;

    public GroupResultHintEvent(String result, String hint) {
        this.result = result;
        this.hint = hint;
    }
}
