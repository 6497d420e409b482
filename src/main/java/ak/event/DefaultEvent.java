/*
 * Carries a type string, and its static factories return new instances tagged with fixed type
 * strings.
 */
package ak.event;

public class DefaultEvent {
    public String type;

    /**
     * Builds a new object on every call, so two factory calls never return the same instance.
     */
    private static DefaultEvent createWithType(String type) {
        DefaultEvent event = new DefaultEvent();
        event.type = type;
        return event;
    }

    public static DefaultEvent getDefaultClearEvent() {
        return createWithType("clear_unread_hint");
    }

    public static DefaultEvent getDefaultDownloadCompleteEvent() {
        return createWithType("dl_complete");
    }
}
