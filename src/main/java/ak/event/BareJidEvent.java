package ak.event;

import org.jxmpp.jid.BareJid;

/**
 * Carries the bare JID of a user whose info changed.
 */
public class BareJidEvent {
    public BareJid bareJid;

    public BareJidEvent(BareJid bareJid) {
        this.bareJid = bareJid;
    }

    public BareJid getBareJid() {
        return bareJid;
    }
}
