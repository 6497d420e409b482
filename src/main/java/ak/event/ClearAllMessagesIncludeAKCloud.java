package ak.event;

/**
 * All messages, those of the cloud assistant included, were cleared.
 */
public class ClearAllMessagesIncludeAKCloud {
}
