package ak.event;

/**
 * Declares an empty class, so an instance differs from others only by its class.
 */
public class GroupReceiptsQueryEvent {}
