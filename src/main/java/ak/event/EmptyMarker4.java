/*
 * Defines a class with no fields or methods, so instances carry no data.
 */
package ak.event;

public class EmptyMarker4 {}
