package ak.event;

/**
 * Stores an int type with package visibility. The constructor sets it, and setType can change it
 * later.
 */
public class TypedEvent {
    int type;

    public int getType() {
        return type;
    }

    public TypedEvent(int type) {
        this.type = type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
