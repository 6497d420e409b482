/*
 * A unit of work run through a single execute call that takes no arguments and returns nothing.
 */
package ak.handler;

public interface Job {
    void execute();
}
