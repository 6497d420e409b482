package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import android.text.TextUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


/**
 * Answers one single-chat remote destroy, like BulkDestroyReceiptHandler does for a bulk one.
 * receiptFlag 0 sends "remote_destroy_receipts" with the message's unique id as body (the message
 * was deleted here); any other flag sends "not_really_remote_destroy_receipts". Mode 0 goes
 * straight to the peer, any other mode through the peer's remotedestroy address, with the
 * destroy command's id in message.prop.received. The device that asked is named in
 * message.prop.to.
 */
public class SendMsgDestroyReceiptsHandler implements Job {
    private final String tag = this.getClass().getName();
    private final ChatMessage message;
    private final int receiptFlag;
    private final int mode;
    private final String receivedId;

    public SendMsgDestroyReceiptsHandler(ChatMessage message, int receiptFlag, int destroyMode, String receivedId) {
        this.message = message;
        this.receiptFlag = receiptFlag;
        this.mode = destroyMode;
        this.receivedId = receivedId;
    }

    @Override
    public void execute() {
        AppLogger.d(tag, "Handler execute");
        String withJid = message.getWith();
        Message packet = new Message();
        try {
            String[] parts = withJid.split("@");
            String to = 0 == mode ? withJid : parts[0] + "@remotedestroy." + parts[1];
            packet.setTo(UserManager.getEntityJid(to));
            packet.setType(Message.Type.chat);
            MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(packet, "message.prop.time", TimeUtils.getCurDateStr());
            MessageManager.addProperty(packet, "message.prop.with", withJid);
            MessageManager.addProperty(packet, "message.prop.ctrl.msgtype",
                    receiptFlag == 0 ? "remote_destroy_receipts" : "not_really_remote_destroy_receipts");
            if (0 != mode) {
                MessageManager.addProperty(packet, "message.prop.received", receivedId);
            }
            if (!TextUtils.isEmpty(message.getFromHD())) {
                MessageManager.addProperty(packet, "message.prop.to", message.getFromHD());
            }
            packet.setBody(message.getUniqueId());
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            if (connection == null) {
                MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
                return;
            }
            connection.sendStanza(packet);
            AppLogger.i(tag, "send destroy receipt for:" + message.getUniqueId() + ",flag:" + receiptFlag);
        } catch (Exception e) {
            e.printStackTrace();
            MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
        }
    }
}
