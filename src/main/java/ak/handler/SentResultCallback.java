/*
 * Callback that reports whether a send succeeded, with an id and an info string.
 */
package ak.handler;

public interface SentResultCallback {
    public void onSentResult(boolean ret, String id, String info);
}
