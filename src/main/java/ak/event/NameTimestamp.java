/*
 * Pairs a name with a long timestamp, both set by the constructor.
 */
package ak.event;

public class NameTimestamp {
    public String name;
    public long timestamp;

    public NameTimestamp(String name, long timestamp){
        this.name = name;
        this.timestamp = timestamp;
    }
}
