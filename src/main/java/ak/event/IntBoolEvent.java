/*
 * Carries an int count and a boolean enabled, both set by the constructor.
 */
package ak.event;

public class IntBoolEvent {
    public int count;
    public boolean enabled;

    public IntBoolEvent(int count, boolean enabled){
        this.count = count;
        this.enabled = enabled;
    }
}
