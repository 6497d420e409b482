/*
 * Declares an empty list-iterator marker that extends KMutableIterator and adds nothing.
 */
package kotlin.jvm.internal.markers

public interface KMutableListIterator : KMutableIterator
