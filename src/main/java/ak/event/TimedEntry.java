/*
 * Holds a title, a body and a long timestamp. The constructor takes the timestamp first, then
 * title and body.
 */
package ak.event;

public class TimedEntry {
    public String title;
    public String body;
    public long timestamp;

    public TimedEntry(long timestamp, String title, String body) {
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
    }
}
