/*
 * Builds and sends one "recv_receipts" control message for a received ChatMessage, with its unique
 * id as both the id property and the body. Assistant contacts are addressed at "customerservice."
 * plus their domain, and that same string is stored as the with property. Plain contacts use their
 * own address. All failures inside execute, including a malformed contact, are caught and printed.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class RecvReceiptsHandler implements Job {

	private final ChatMessage chatMessage;
	XMPPConnection connection;
	BareJid recipientJid;

	public RecvReceiptsHandler(ChatMessage chatMessage) {
		this.chatMessage = chatMessage;
	}

	@Override
	public void execute() {
		AppLogger.debug("MessageRecvReceiptsHandler", "Handler execute");
		String strTime = TimeUtils.getCurDateStr();
		connection = ConnectionManager.Companion.getInstance().getConnection();
		
		try {
			final Message packet = new Message();
			packet.setType(Message.Type.chat);
			MessageManager.addProperty(packet, "message.prop.id", chatMessage.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", strTime);
			MessageManager.addProperty(packet, "message.prop.timestamp", TimeUtils.getRightTime());
			
			if (AkeyChatUtils.isAKeyAssistant(chatMessage.getWith())) {
				String with = chatMessage.getWith().split("@")[1];
				with = "customerservice." + with;
				recipientJid = UserManager.getDomainJid(with);
				MessageManager.addProperty(packet, "message.prop.with", with);

			} else {
				String receiver = chatMessage.getWith();
				recipientJid = UserManager.getEntityJid(receiver);
				MessageManager.addProperty(packet, "message.prop.with", receiver);
				
			}
			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "recv_receipts");
			
			// The "unstable" chat type is copied onto the receipt only when the privacy switch
			// returns false.
			if ("unstable".equals(chatMessage.getChatType()) && !AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
				MessageManager.addProperty(packet, "message.prop.chattype", "unstable");
			}
			
			packet.setBody(chatMessage.getUniqueId());
			packet.setTo(recipientJid);
			// Only a null connection sends the receipt to the offline queue. A disconnected but
			// non-null connection still gets sendStanza, and any exception is printed.
			if (connection == null) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
			} else {
				connection.sendStanza(packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
