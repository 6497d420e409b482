/*
 * Wraps a single int value supplied at construction.
 */
package ak.event;

public class IntEvent {
    public int value;

    public IntEvent(int value){
        this.value = value;
    }
}
