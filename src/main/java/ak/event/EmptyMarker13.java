/*
 * Defines an empty class whose instances carry no state of their own.
 */
package ak.event;

public class EmptyMarker13 {}
