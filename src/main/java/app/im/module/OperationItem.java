package app.im.module;

/**
 * One entry of an operations menu: the text shown and the action run when it is picked.
 */
public class OperationItem {

    public interface Action {
        void execute();
    }

    private final String mName;
    private final Action action;

    public OperationItem(String name, Action action) {
        this.mName = name;
        this.action = action;
    }

    public String getmName() {
        return mName;
    }

    public void doOperation() {
        action.execute();
    }
}
