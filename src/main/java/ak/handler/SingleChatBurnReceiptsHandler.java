package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


/**
 * Tells the sender of a burn-after-read message that it was burned here: a "destroy_receipts"
 * control message whose message.prop.id is the burned message's unique id. It carries no chat-type
 * property, which is what makes the peer act on it. Queued offline without a connection.
 */
public class SingleChatBurnReceiptsHandler implements Job {
    private final ChatMessage message;

    public SingleChatBurnReceiptsHandler(ChatMessage message) {
        this.message = message;
    }

    @Override
    public void execute() {
        AppLogger.d("SingleChatBurnReceiptsHandler", "Handler execute");
        String peer = message.getWith();
        Message packet = new Message();
        try {
            packet.setType(Message.Type.chat);
            MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
            MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(packet, "message.prop.time", TimeUtils.getCurDateStr());
            MessageManager.addProperty(packet, "message.prop.timestamp", "" + TimeUtils.getRightTime());
            MessageManager.addProperty(packet, "message.prop.with", peer);
            MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "destroy_receipts");
            packet.setBody(message.getUniqueId());
            // Assistant peers are reached at customerservice.<domain>, as for read receipts.
            if (AkeyChatUtils.isAKeyAssistant(peer)) {
                packet.setTo(UserManager.getDomainJid("customerservice." + peer.split("@")[1]));
            } else {
                packet.setTo(UserManager.getEntityJid(peer));
            }
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            if (connection == null) {
                MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
            } else {
                connection.sendStanza(packet);
            }
        } catch (Exception e) {
            AppLogger.w("SingleChatBurnReceiptsHandler", "send burn receipt excp, at unique id:" + message.getUniqueId());
            e.printStackTrace();
            MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
        }
    }
}
