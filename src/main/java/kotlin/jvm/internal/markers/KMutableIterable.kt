/*
 * Declares an empty iterable marker extending KMappedMarker; KMutableCollection builds on it.
 */
package kotlin.jvm.internal.markers

public interface KMutableIterable : KMappedMarker
