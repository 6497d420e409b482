package ak.event;

/**
 * Asks the main screen to refresh the desktop sessions bar.
 */
public class RefreshDesktopSessionsEvent {
}
