package ak.event;

/**
 * Defines a class with no members, whose instances hold no data.
 */
public class GroupReceiptsLoadedEvent {}
