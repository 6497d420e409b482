package app.im.module;

/**
 * A topic of a chat: a message whose text starts with "#" names one, up to its first blank
 * (findTopic). MessageManager keeps per chat (with) how often it was used and when last
 * (count, timestamp). Some readers take its name as text or directoryId, set with it.
 */
public class Topic {

    public String name;
    public String with;
    public int count;
    public long timestamp;
    public String text;
    public String directoryId;

    /**
     * The topic that text starts with, e.g. "#trip" for "#trip tomorrow?" or for "#trip", or
     * null when it starts with no "#" followed by a non-blank.
     */
    public static String findTopic(String text) {
        if (text == null || text.length() < 2 || text.charAt(0) != '#' || Character.isWhitespace(text.charAt(1))) {
            return null;
        }
        int end = 1;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return text.substring(0, end);
    }
}
