/*
 * Declares an empty marker interface that the other marker interfaces here extend.
 */
package kotlin.jvm.internal.markers

public interface KMappedMarker
