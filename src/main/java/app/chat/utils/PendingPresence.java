package app.chat.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * A presence waiting for its server receipt; see BasePacket.
 */
public class PendingPresence extends BasePacket {
    public PendingPresence(int maxCount, Presence presence) {
        super(maxCount, presence);
    }
}
