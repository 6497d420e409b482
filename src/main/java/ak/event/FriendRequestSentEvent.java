/*
 * Declares an empty class with no state, so only its type distinguishes instances.
 */
package ak.event;

public class FriendRequestSentEvent {}
