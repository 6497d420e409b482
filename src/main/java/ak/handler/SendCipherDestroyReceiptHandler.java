/*
 * Wraps a ready-made receipt body in a control message addressed to ciphertextdestroy.<configured
 * domain>. It sends the message on the connection captured at construction.
 */
package ak.handler;

import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.stringprep.XmppStringprepException;


/**
 * 向 ciphertextdestroy 服务发送密文销毁回执，发送失败时放入离线消息
 */
public class SendCipherDestroyReceiptHandler implements Job {
    private String receiptBody;
    private final String tag = this.getClass().getName();
    private XMPPConnection connection;

    public SendCipherDestroyReceiptHandler(String receiptBody) {
        super();
        this.receiptBody = receiptBody;
        connection = ConnectionManager.Companion.getInstance().getConnection();
    }

    @Override
    public void execute() {
        AppLogger.i(tag, "send Cipher destroy receipt");
        Message message = null;
        try {
            message = new Message("ciphertextdestroy." + AppConfigManager.getInstance().getServer().getXmppDomain(), null);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        try {
            // The send date is taken at execute time, not when the handler was built.
            String sendDate = TimeUtils.getCurDateStr();
            // receiptBody is sent unchanged; this handler neither builds nor checks its content.
            message.setBody(receiptBody);
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(message, "message.prop.time", sendDate);
            MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "ciphertext_destroy_receipts");
            // One generated control ID serves as both the stanza ID and message.prop.id, so the
            // two always match.
            String tempPackageID = StringUtils2.genCtrlMessageUniqueId();
            message.setPacketID(tempPackageID);
            MessageManager.addProperty(message, "message.prop.id", tempPackageID);
            connection.sendStanza(message);
        } catch (Exception e) {
            // On any failure while building or sending, the message is queued for a later retry.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
            e.printStackTrace();
        }
    }

}
