package ak.event;

/**
 * Declares an empty class with no members, so instances carry no data.
 */
public class SecurityPhoneBoundEvent {}
