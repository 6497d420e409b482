package app.im.module;

import java.util.Comparator;

public class ChatMessageTimeComparator implements Comparator<ChatMessage> {

    @Override
    public int compare(ChatMessage m1, ChatMessage m2) {

        // Null timestamps sort first. m1 is tested before m2, so that check wins when both are
        // null.
        if (m1.getTimestamp() == null) {
            return Integer.MIN_VALUE;
        }
        if (m2.getTimestamp() == null) {
            return Integer.MAX_VALUE;
        }
        return m1.getTimestamp().compareTo(m2.getTimestamp());
    }

}
