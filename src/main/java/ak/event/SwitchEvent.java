package ak.event;

/**
 * Carries one boolean flag given to the constructor.
 */
public class SwitchEvent {
    public boolean flag;

    public SwitchEvent(boolean flag){
        this.flag = flag;
    }
}
