/*
 * Filters stanzas by type. An IQ passes when its stanza ID equals the one given to the
 * constructor. A Message passes when its sender equals the given JID, and every other stanza is
 * rejected.
 */
package app.smack;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class StanzaIdOrSenderFilter implements StanzaFilter {

    private String stanzaId;
    private String fromJid;

    public StanzaIdOrSenderFilter(String stanzaId, String fromJid) {
        this.stanzaId = stanzaId;
        this.fromJid = fromJid;
    }

    @Override
    public boolean accept(Stanza stanza) {
        // Only one of the two stored values is used per stanza: the ID for an IQ, the sender for a
        // Message.
        if ((stanza instanceof IQ)) {
            return ((IQ)stanza).getStanzaId().equals(stanzaId);
        } else if (stanza instanceof Message) {
            return ((Message)stanza).getFrom().equals(fromJid);
        }
        return false;
    }
}
