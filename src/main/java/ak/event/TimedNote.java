/*
 * Stores a timestamp, title and body. The constructor takes them in timestamp, title, body order.
 */
package ak.event;

public class TimedNote {
    public String title;
    public String body;
    public long timestamp;

    public TimedNote(long timestamp, String title, String body) {
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
    }
}
