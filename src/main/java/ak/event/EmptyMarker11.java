/*
 * Declares an empty class, so instances carry no data and differ only by type.
 */
package ak.event;

public class EmptyMarker11 {}
