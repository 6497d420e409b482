/*
 * Base IQ that sets the from and to addresses from a JidPair at construction; with a null pair
 * both stay unset for the subclass to fill.
 */
package app.smack;

import org.jivesoftware.smack.packet.IQ;

public abstract class ProtocolIQ extends IQ {

    public ProtocolIQ(String childElementName, String childElementNamespace, JidPair jid) {
        super(childElementName, childElementNamespace);
        if (jid != null) {
            setFrom(jid.getFrom());
            setTo(jid.getTo());
        }

    }

}
