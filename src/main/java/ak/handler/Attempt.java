/*
 * Single retryable step: XmppExecutor calls execut again while it returns -1, and counts 0 as
 * success.
 */
package ak.handler;

public interface Attempt {
    int execut();
}
