/*
 * Has no fields or methods, so an instance holds nothing beyond its class.
 */
package ak.event;

public class EmptyMarker12 {}
