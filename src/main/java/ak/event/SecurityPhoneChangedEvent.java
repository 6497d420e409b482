package ak.event;

/**
 * The security phone number was bound or changed.
 */
public class SecurityPhoneChangedEvent {
}
