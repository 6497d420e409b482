package ak.event;

/**
 * Asks the BLE key screens to close.
 */
public class CloseABKeyEvent {
}
