/*
 * Declares an empty iterator marker extending KMappedMarker; KMutableListIterator builds on it.
 */
package kotlin.jvm.internal.markers

public interface KMutableIterator : KMappedMarker
