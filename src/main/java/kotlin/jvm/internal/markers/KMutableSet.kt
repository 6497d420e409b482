package kotlin.jvm.internal.markers

/**
 * Declares an empty set marker that extends KMutableCollection, adding no members.
 */
public interface KMutableSet : KMutableCollection
