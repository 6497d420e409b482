package ak.event;

/**
 * The workspace apps changed.
 */
public class WorkspaceChangedEvent {
}
