/*
 * Sends one read-receipt control stanza per message id to a single peer, whose entity JID is
 * resolved in the constructor. execute reads one time string and the current connection for the
 * whole batch. An exception on one id is logged without stopping the rest.
 */
package ak.handler;

import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;


public class UnstableMessageReadReceiptsHandler implements Job {

    private ArrayList<String> messageIds;
    private String withJid;
    private XMPPConnection connection;

    EntityBareJid entityJid;

    public UnstableMessageReadReceiptsHandler(String withJid, ArrayList<String> ids) {
        messageIds = ids;
        this.withJid = withJid;
        this.entityJid = UserManager.getEntityJid(withJid);
    }

    @Override
    public void execute() {
        AppLogger.d("UnstableMessageReadReceiptsHandler", "Handler execute");
        String time = TimeUtils.getCurDateStr();
        connection = ConnectionManager.Companion.getInstance().getConnection();
        // An empty id list sends nothing.
        for (String messageId : messageIds) {
            try {
                // Both the id property and the body carry the acknowledged message id: id m1 sends
                // body m1 with message.prop.id m1.
                Message msg = new Message(this.entityJid, Message.Type.chat);
                MessageManager.addProperty(msg, "message.prop.id", messageId);
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(msg, "message.prop.time", time);
                MessageManager.addProperty(msg, "message.prop.with", withJid);
                MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "read_receipts");
                msg.setBody(messageId);
                // With no connected connection, each receipt is queued for offline resend instead of being
                // sent.
                if (connection == null || !connection.isConnected()) {
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
                } else {
                    connection.sendStanza(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
