package ak.event;

/**
 * Names an action that was done, such as "update.akeyid".
 */
public class ActionEvent {
    public String action;

    public ActionEvent(String action) {
        this.action = action;
    }
}
