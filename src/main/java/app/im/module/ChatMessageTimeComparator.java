/*
 * Orders chat messages by ascending timestamp through the timestamps' own compareTo, placing
 * messages that have no timestamp ahead of all others.
 */
package app.im.module;

import java.util.Comparator;

public class ChatMessageTimeComparator implements Comparator<ChatMessage> {

    @Override
    public int compare(ChatMessage m1, ChatMessage m2) {

        // Null timestamps sort first. Two null timestamps compare as equal.
        if (m1.getTimestamp() == null) {
            // Only the sign of the result matters to a Comparator, so these extreme values just
            // mean before or after.
            return m2.getTimestamp() == null ? 0 : Integer.MIN_VALUE;
        }
        if (m2.getTimestamp() == null) {
            return Integer.MAX_VALUE;
        }
        // Both messages themselves must be non-null; only their timestamps may be null.
        return m1.getTimestamp().compareTo(m2.getTimestamp());
    }

}
