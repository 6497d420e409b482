/*
 * Wraps one stanza with a send counter. A resend loop can call sendStanza until isCountEnough
 * reports the limit. Both methods are synchronized on the instance, so the count stays consistent
 * across threads.
 */
package app.chat.utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;

/**
 * A stanza that is sent again until its receipt arrives, at most maxCount times in all.
 */
public class BasePacket {
    private final int maxCount;
    private final Stanza packet;
    private int sentCount;

    public BasePacket(int maxCount, Stanza packet) {
        this.maxCount = maxCount;
        this.packet = packet;
    }

    public Stanza getPacket() {
        return packet;
    }

    public synchronized boolean isCountEnough() {
        return sentCount >= maxCount;
    }

    public synchronized void sendStanza(XMPPConnection connection) {
        // The count rises before the send, so a failed send still uses up an attempt. With
        // maxCount 3, three calls make isCountEnough true whatever their outcome.
        sentCount++;
        try {
            connection.sendStanza(packet);
        } catch (Exception e) {
            AppLogger.w("BasePacket", "resend of " + packet.getStanzaId() + " failed: " + e);
        }
    }
}
