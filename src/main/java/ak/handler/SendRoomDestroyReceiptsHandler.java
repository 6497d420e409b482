/*
 * Builds one control message back to the member who asked for the room destroy and sends it at
 * once, or hands it to the reliability worker's offline queue. The queue is used both when there
 * is no connection and when building or sending throws. Each run makes a fresh control id, so a
 * second run for the same command sends a second receipt with a different id.
 */
package ak.handler;

import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


/**
 * Tells the member who destroyed their messages in a room (src, a user's simple name) that this
 * client removed them: a "room_remote_destroy_receipts" control message, body {"mucroom": room},
 * with the destroy command's id in message.prop.received. Queued offline when it can't be sent.
 */
public class SendRoomDestroyReceiptsHandler implements Job {
    private final String tag = this.getClass().getName();
    private final String mucRoom;
    private final String src;
    private final String receivedId;

    public SendRoomDestroyReceiptsHandler(String mucRoom, String src, String receivedId) {
        this.mucRoom = mucRoom;
        this.src = src;
        this.receivedId = receivedId;
    }

    @Override
    public void execute() {
        AppLogger.d(tag, "Handler execute");
        // Both values are needed: src gives the address and mucRoom the body. Without either,
        // nothing is sent or queued.
        if (mucRoom == null || src == null) {
            AppLogger.w(tag, "mucroom or src is null, no receipt");
            return;
        }
        // The packet is made before the try so that the catch can still queue it for a later
        // resend.
        Message packet = new Message();
        try {
            // src is a simple name. It is turned into a full JID once, and that JID is used for
            // both the destination and message.prop.with.
            String srcJid = StringUtils2.getJidByName(src);
            packet.setTo(UserManager.getEntityJid(srcJid));
            packet.setType(Message.Type.chat);
            // The same generated id serves as the stanza id and as message.prop.id, so the two
            // always agree.
            String uniqueId = StringUtils2.genCtrlMessageUniqueId();
            packet.setStanzaId(uniqueId);
            MessageManager.addProperty(packet, "message.prop.id", uniqueId);
            MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(packet, "message.prop.time", TimeUtils.getCurDateStr());
            // Both a formatted time and a numeric timestamp go out. This matches the burn receipt
            // but not the single-chat destroy receipt, which sends only the formatted time.
            MessageManager.addProperty(packet, "message.prop.timestamp", "" + TimeUtils.getRightTime());
            MessageManager.addProperty(packet, "message.prop.with", srcJid);
            MessageManager.addProperty(packet, "message.prop.received", receivedId);
            MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "room_remote_destroy_receipts");
            JSONObject body = new JSONObject();
            body.put("mucroom", mucRoom);
            packet.setBody(body.toString());
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            // Only a missing connection is checked here. An unauthenticated connection still gets
            // sendStanza, and an exception from it lands in the catch below.
            if (connection == null) {
                MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
                return;
            }
            connection.sendStanza(packet);
            AppLogger.i(tag, "send room destroy receipt, room:" + mucRoom + ",to:" + src);
        } catch (Exception e) {
            e.printStackTrace();
            MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
        }
    }
}
