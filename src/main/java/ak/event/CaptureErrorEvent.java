package ak.event;

/**
 * Posted when the camera can't be opened for scanning.
 */
public class CaptureErrorEvent {
}
