package ak.event;

/**
 * Posted when the BLE key (ABKey) disconnects.
 */
public class ABKeyDisconnectEvent {
}
