package ak.event;

/**
 * The server forbids changing the basic profile.
 */
public class ForbiddenModifyBasicInfoEvent {
}
