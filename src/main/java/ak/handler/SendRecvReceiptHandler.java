/*
 * Sends the server receipt once, on the calling thread. Unlike the other handlers here, nothing
 * goes to the reliability worker's offline queue, so an ack that can't be sent is only logged and
 * then lost.
 */
package ak.handler;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import app.smack.ServerRequestReceipt;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Acknowledges one stanza received from the server: a message to the server domain carrying
 * &lt;received xmlns='.../server-receipts' id='STANZA_ID'/&gt; (the reliability worker does not
 * track these acks themselves).
 */
public class SendRecvReceiptHandler implements Job {

    private final String stanzaId;

    public SendRecvReceiptHandler(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    @Override
    public void execute() {
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        // A missing connection or a null id ends the job before any stanza is built.
        if (connection == null || stanzaId == null) {
            AppLogger.w("SendRecvReceiptHandler", "no connection or id, receipt not sent:" + stanzaId);
            return;
        }
        try {
            Message ack = new Message();
            // The ack goes to the configured server's XMPP domain, not to any user, so it is built
            // as a domain JID.
            ack.setTo(UserManager.getDomainJid(AppConfigManager.getInstance().getServer().getXmppDomain()));
            ServerRequestReceipt receipt = new ServerRequestReceipt();
            receipt.setId(stanzaId);
            ack.addExtension(receipt);
            // No type is set, so the message keeps Smack's default type.
            connection.sendStanza(ack);
        } catch (Exception e) {
            AppLogger.w("SendRecvReceiptHandler", "send receipt failed:" + e);
        }
    }
}
