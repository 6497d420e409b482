/*
 * Callback contract for a single notification that takes no arguments.
 */
package ak.im.listener;

public interface SimpleCallback {
    void callback();
}
