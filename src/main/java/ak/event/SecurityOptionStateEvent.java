/*
 * Holds an int option and a boolean option state in private fields. The constructor sets both, and
 * m-prefixed getters and setters expose each one for later reads or updates.
 */
package ak.event;

public class SecurityOptionStateEvent {
    private int option;
    private boolean optionState;

    public int getmOption() {
        return option;
    }

    public void setmOption(int option) {
        this.option = option;
    }

    public boolean ismOptionState() {
        return optionState;
    }

    public void setmOptionState(boolean optionState) {
        this.optionState = optionState;
    }

    public SecurityOptionStateEvent(int option, boolean optionState) {
        this.option = option;
        this.optionState = optionState;
    }
}
