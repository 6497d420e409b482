package ak.event;

/**
 * Asks the contact list to load in the background.
 */
public class LoadContactsEvent {
}
