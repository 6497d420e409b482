/*
 * Pairs a name with a long time value, both passed to the constructor.
 */
package ak.event;

public class NameDurationEvent {
    public String name;
    public long time;

    public NameDurationEvent(String name, long time){
        this.name = name;
        this.time = time;
    }
}
