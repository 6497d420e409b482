package app.im.module;

/**
 * Element type of an unused map in MessageManager; nothing reads or writes one, so it has no
 * members.
 */
public class InfoEntry {
}
