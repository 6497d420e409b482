/*
 * Declares an empty class whose instances differ only by their class.
 */
package ak.event;

public class EmptyMarker7 {}
