/*
 * Has no members at all, so an instance carries nothing but its type.
 */
package ak.event;

public class EmptyMarker8 {}
