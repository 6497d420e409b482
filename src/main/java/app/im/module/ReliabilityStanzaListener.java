/*
 * Smack stanza listener that passes each Message or Presence it receives to the
 * MessageReliabilityWorker instance. Stanzas of any other type are ignored.
 */
package app.im.module;

import ak.handler.MessageReliabilityWorker;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class ReliabilityStanzaListener implements StanzaListener{

    private MessageReliabilityWorker reliabilityManager;

    public ReliabilityStanzaListener(){
        super();
        // The worker is fetched once at construction, so this listener keeps the instance returned
        // at that time.
        reliabilityManager = MessageReliabilityWorker.getInstance();
    }

    @Override
    public void processStanza(Stanza stanza) {
        // Message is tested first. A stanza that is neither a Message nor a Presence, such as an
        // IQ, falls through with no action.
        if(stanza instanceof Message) {
            reliabilityManager.addMessageForReliability((Message)stanza);
        }
        else if(stanza instanceof Presence){
            reliabilityManager.addPresenceForReliability((Presence) stanza);
        }

    }
}
