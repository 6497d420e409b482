package ak.event;

/**
 * Carries one boolean flag set by the constructor.
 */
public class ToggleEvent {
    public boolean flag;

    public ToggleEvent(boolean flag){
        this.flag = flag;
    }
}
