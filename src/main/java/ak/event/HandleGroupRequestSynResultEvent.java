package ak.event;

/**
 * The join requests of groups were synchronised.
 */
public class HandleGroupRequestSynResultEvent {
}
