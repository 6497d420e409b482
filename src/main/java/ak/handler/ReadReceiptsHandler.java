/*
 * Sends a "read_receipts" control message to a peer for each message id in the batch. Every
 * receipt carries its id both as a property and as the body, and all of them share one date
 * string. Assistant peers are addressed at "customerservice." plus the domain part of the peer.
 * When the connection is missing or not connected, each receipt goes to MessageReliabilityWorker's
 * offline queue, which accepts these control messages rather than rejecting them as chat or media.
 */
package ak.handler;

import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class ReadReceiptsHandler implements Job {

	private ArrayList<String> messageIds;
	private BareJid recipientJid;
	private String peer;

	public ReadReceiptsHandler(String peer, ArrayList<String> ids) {
		this.messageIds = ids;
		this.peer = peer;
	}

	@Override
	public void execute() {
		AppLogger.debug("MessageReadReceiptsHandler", "Handler execute");
		
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		
		if (AkeyChatUtils.isAKeyAssistant(peer)) {
			recipientJid = UserManager.getDomainJid("customerservice." + peer.split("@")[1]);

		} else {
			recipientJid = UserManager.getEntityJid(peer);
		}
		
		// One date string serves the whole batch, while the timestamp property is fetched again
		// for each message.
		String strTime = TimeUtils.getCurDateStr();
		
		for (String msgId : messageIds) {
			
			try {
				final Message packet = new Message();
				packet.setType(Message.Type.chat);
				MessageManager.addProperty(packet, "message.prop.id", msgId);
				MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
				MessageManager.addProperty(packet, "message.prop.time", strTime);
				MessageManager.addProperty(packet, "message.prop.with", peer);
				MessageManager.addProperty(packet, "message.prop.timestamp", TimeUtils.getRightTime());
				MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "read_receipts");
				packet.setBody(msgId);
				packet.setTo(recipientJid);
				// Tests isConnected, not authentication, and queues the receipt when there is no
				// usable connection.
				if (connection == null || !connection.isConnected()) {
					packet.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
				} else {
					connection.sendStanza(packet);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
