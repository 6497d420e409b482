/*
 * Declares an empty collection marker extending KMutableIterable, adding no members.
 */
package kotlin.jvm.internal.markers

public interface KMutableCollection : KMutableIterable
