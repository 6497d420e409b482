package ak.event;

/**
 * Declares an empty class with no fields, so instances carry only their type.
 */
public class GroupInvitedEvent {}
