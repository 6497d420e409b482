/*
 * Mutable holder for a sender and a recipient JID; either may be null and both can be replaced
 * after construction through the setters.
 */
package app.smack;

import org.jxmpp.jid.Jid;

public class JidPair {
    public Jid getTo() {
        return to;
    }

    public void setTo(Jid to) {
        this.to = to;
    }

    public Jid getFrom() {
        return from;
    }

    public void setFrom(Jid from) {
        this.from = from;
    }

    private Jid from;
    private Jid to;

    public JidPair (Jid from, Jid to){
        this.from = from;
        this.to = to;
    }
}
