package ak.event;

/**
 * Posted when the state of the working key changes.
 */
public class AKeyEvent {
}
