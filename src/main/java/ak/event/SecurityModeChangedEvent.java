package ak.event;

/**
 * The security mode of the working key changed.
 */
public class SecurityModeChangedEvent {
}
