package ak.event;

/**
 * Asks the notice list to reload.
 */
public class RefreshNoticeEvent {
}
