/*
 * Declares empty map and nested entry markers, both extending KMappedMarker directly.
 */
package kotlin.jvm.internal.markers

public interface KMutableMap : KMappedMarker {
    public interface Entry : KMappedMarker
}
