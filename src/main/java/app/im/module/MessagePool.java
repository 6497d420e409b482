/*
 * Keeps chat messages in a concurrent map keyed by each message's unique id and finds the oldest
 * or newest of them. Every search method walks all entries, skips messages whose timestamp string
 * is empty, parses the rest as long values, and keeps the best candidate seen so far, starting
 * from a -1 sentinel. The variants that check hasNormalSeqNO() consider only messages for which it
 * returns true. The SeqNO variants also rank by the parsed timestamp, like the others.
 */
package app.im.module;

import app.chat.utils.AppLogger;

import android.text.TextUtils;


import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Because the class extends ConcurrentHashMap, callers can also use the plain Map methods, which
 * skip the checks that addOneMessage makes.
 */
public class MessagePool extends ConcurrentHashMap<String, ChatMessage> {

    private String tag = "MessagePool";

    /**
     * A message with the same unique id as a stored one replaces it. Null messages and messages
     * without an id are only logged, which also keeps null keys out of the map, since
     * ConcurrentHashMap rejects them.
     */
    public void addOneMessage(ChatMessage messageItem) {
        if (messageItem != null && !TextUtils.isEmpty(messageItem.getUniqueId())) {
            put(messageItem.getUniqueId(), messageItem);
            return;
        } else {
            AppLogger.w(tag, "msg item is null" + messageItem);
        }
    }

    /**
     * Returns null for an unknown id; a null id throws NullPointerException, because
     * ConcurrentHashMap does not accept null keys.
     */
    public synchronized ChatMessage getOneMessage(String uniqueid) {
        return get(uniqueid);
    }

    /**
     * As with lookup, a null id throws NullPointerException, and an unknown id does nothing.
     */
    public void removeOneMessage(String uniqueid) {
        remove(uniqueid);
    }

    public synchronized ChatMessage getOldestMessage() {
        ChatMessage oldest = null;
        // -1 means no candidate has been chosen yet.
        long oldtimestamp = -1;
        long currenttime = -1;
        Iterator<Entry<String, ChatMessage>> iterator = this.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, ChatMessage> next = iterator.next();
            ChatMessage value = next.getValue();
            if (TextUtils.isEmpty(value.getTimestamp())) {
                continue;
            }
            try {
                // If parsing fails, currenttime keeps the value from the previous message (or -1),
                // and the comparison below uses that value.
                currenttime = Long.parseLong(value.getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The strict > keeps the first of several equal timestamps, but ConcurrentHashMap
            // iteration order is unspecified, so a tie may resolve to any of them. Example:
            // timestamps "300", "100", "200" select the "100" message.
            if (oldtimestamp == -1 || oldtimestamp > currenttime) {
                oldest = value;
                oldtimestamp = currenttime;
            }
        }
        return oldest;
    }

    /**
     * oldest message among those with a normal sequence number.
     */
    public synchronized ChatMessage getOldestMessageExceptTips() {
        ChatMessage oldest = null;
        long oldtimestamp = -1;
        long currenttime = -1;
        Iterator<Entry<String, ChatMessage>> iterator = this.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, ChatMessage> next = iterator.next();
            ChatMessage value = next.getValue();
            if (TextUtils.isEmpty(value.getTimestamp())) {
                continue;
            }
            try {
                currenttime = Long.parseLong(value.getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // && binds tighter than ||, so a message qualifies only when hasNormalSeqNO() is true
            // and either nothing is chosen yet or its time is earlier.
            if (oldtimestamp == -1 && value.hasNormalSeqNO() || oldtimestamp > currenttime && value.hasNormalSeqNO()) {
                oldest = value;
                oldtimestamp = currenttime;
            }
        }
        return oldest;
    }

    /**
     * Uses the same rule as getOldestMessageExceptTips and returns the earliest-timestamped
     * message with a normal sequence number, but it is not synchronized.
     */
    public ChatMessage getSmallestSeqNOMessage() {
        ChatMessage messageItem = null;
        long timestamp = -1;
        long currenttime = -1;
        Iterator<Entry<String, ChatMessage>> iterator = this.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, ChatMessage> next = iterator.next();
            ChatMessage value = next.getValue();

            if (TextUtils.isEmpty(value.getTimestamp())) {
                continue;
            }
            try {
                currenttime = Long.parseLong(value.getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (timestamp == -1 && value.hasNormalSeqNO() || timestamp > currenttime && value.hasNormalSeqNO()) {
                messageItem = value;
                timestamp = currenttime;
            }
        }
        return messageItem;
    }

    public ChatMessage getNewestMessage() {
        ChatMessage biggest = null;
        long biggesttimestamp = -1;
        long currenttime = -1;
        Iterator<Entry<String, ChatMessage>> iterator = this.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, ChatMessage> next = iterator.next();
            ChatMessage value = next.getValue();
            if (TextUtils.isEmpty(value.getTimestamp())) {
                continue;
            }
            try {
                currenttime = Long.parseLong(value.getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Example: timestamps "100", "300", "200" select the "300" message; null is returned
            // when every timestamp is empty.
            if (biggesttimestamp == -1 || biggesttimestamp < currenttime) {
                biggest = value;
                biggesttimestamp = currenttime;
            }
        }
        return biggest;
    }

    public ChatMessage getBiggestSeqNOMessage() {
        ChatMessage messageItem = null;
        long timestamp = -1;
        long currenttime = -1;
        Iterator<Entry<String, ChatMessage>> iterator = this.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, ChatMessage> next = iterator.next();
            ChatMessage value = next.getValue();
            // messages without a timestamp cannot be compared
            if (TextUtils.isEmpty(value.getTimestamp())) {
                continue;
            }
            try {
                currenttime = Long.parseLong(value.getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Picks the latest timestamp among messages with a normal sequence number; returns
            // null when no message qualifies.
            if (timestamp == -1 && value.hasNormalSeqNO() || timestamp < currenttime && value.hasNormalSeqNO()) {
                messageItem = value;
                timestamp = currenttime;
            }
        }
        return messageItem;
    }

    /**
     * Counts every stored message, including the ones the searches skip because their timestamp is
     * empty.
     */
    public int getMessageCount() {
        return size();
    }
}
