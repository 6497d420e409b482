/*
 * Stores an event type string set at construction, which code in the package or in subclasses can
 * read directly.
 */
package ak.event;

public class EventTypeHolder {
    protected String eventType;
    public String getmEventType() {
        return eventType;
    }

    public EventTypeHolder(String eventType){
        this.eventType=eventType;
    }
}
