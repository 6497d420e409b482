package ak.event;

/**
 * Asks the profile screen to reload.
 */
public class UserInfoRefreshEvent {
}
