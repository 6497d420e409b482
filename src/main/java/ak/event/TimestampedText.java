/*
 * Pairs a long timestamp with a text string, both set by the constructor.
 */
package ak.event;

public class TimestampedText {
    public long timestamp;//时间戳
    public String text;

    public TimestampedText(long timestamp, String text){
        this.timestamp = timestamp;
        this.text = text;
    }
}
