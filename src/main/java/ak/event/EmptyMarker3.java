/*
 * Declares an empty class with no members, so only its type identifies an instance.
 */
package ak.event;

public class EmptyMarker3 {}
