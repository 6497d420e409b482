package ak.event;

/**
 * Uploading the app-lock setting failed and the stored one was reloaded.
 */
public class LockModeUploadFailedEvent {
}
