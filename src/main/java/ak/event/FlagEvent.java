/*
 * Carries a single boolean flag passed to its constructor.
 */
package ak.event;

public class FlagEvent {
    public boolean flag;

    public FlagEvent(boolean flag){
        this.flag = flag;
    }
}
