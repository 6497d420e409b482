/*
 * Wraps a private from string with a getter and a setter. The no-argument constructor leaves it
 * null until setFrom is called.
 */
package ak.event;

public class FromEvent {
    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public FromEvent() {
    }


    public FromEvent(String from) {
        this.from = from;
    }
}
