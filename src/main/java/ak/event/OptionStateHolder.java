/*
 * Holds an int option and its boolean state in private fields. The constructor sets them together,
 * and m-prefixed accessors read or change each one.
 */
package ak.event;

public class OptionStateHolder {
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

    public OptionStateHolder(int option, boolean optionState) {
        this.option = option;
        this.optionState = optionState;
    }
}
