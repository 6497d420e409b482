package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import com.alibaba.fastjson.JSONObject;


import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Asks the peer of a single (or unstable, channel, bot) chat to destroy one message: a
 * "remote_destroy" control message through the peer's remotedestroy address, body
 * {"messageid": unique id}. The peer answers with a remote_destroy_receipts message. A stanza that
 * can't be sent is queued offline.
 */
public class ChatRemoteDestroyHandler implements Job {
    private final ChatMessage message;

    public ChatRemoteDestroyHandler(ChatMessage message) {
        this.message = message;
    }

    @Override
    public void execute() {
        AppLogger.i("ChatRemoteDestroyHandler", "send remote destroy, msg id:" + message.getUniqueId());
        Message msg = new Message();
        try {
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            msg.setType(Message.Type.chat);
            MessageManager.addProperty(msg, "message.prop.id", message.getUniqueId());
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(msg, "message.prop.time", TimeUtils.getCurDateStr());
            MessageManager.addProperty(msg, "message.prop.timestamp", "" + TimeUtils.getRightTime());
            MessageManager.addProperty(msg, "message.prop.with", message.getWith());
            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "remote_destroy");
            String peer = message.getWith().split("@")[0];
            msg.setTo(UserManager.getEntityJid(peer + "@remotedestroy." + AppConfigManager.getInstance().getServer().getXmppDomain()));
            JSONObject body = new JSONObject();
            body.put("messageid", message.getUniqueId());
            msg.setBody(body.toString());
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
        }
    }
}
