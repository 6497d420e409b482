/*
 * Sends a remote-destroy control stanza for one group chat message to the gremotedestroy service
 * of the configured XMPP domain. The job builds a chat-type Smack Message with control properties
 * and a JSON body that names the room and the message id. It sends the stanza on the current
 * connection, and on any exception hands it to MessageReliabilityWorker for offline resend.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import com.alibaba.fastjson.JSONObject;


import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * @ClassName: GroupRemoteDestroyMessageHandler
 */
public class GroupRemoteDestroyMessageHandler implements Job {
    /**
     * The message being destroyed; its unique id and its with address feed both the stanza
     * properties and the JSON body.
     */
    private final ChatMessage message;

    public GroupRemoteDestroyMessageHandler(ChatMessage message) {
        this.message = message;
    }

    @Override
    public void execute() {
        AppLogger.d("GroupRemoteDestroyMessageHandler", "Handler execute");
        AppLogger.d("GroupRemoteDestroyMessageHandler", "send remote destroy ,destoried msg id:" + message.getUniqueId());
        String timeSend = TimeUtils.getCurDateStr();
        // Created outside the try so the catch can still queue it, however far it was built.
        Message msg = new Message();
        try {
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            MessageManager.addProperty(msg, "message.prop.id", message.getUniqueId());
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(msg, "message.prop.time", timeSend);
            MessageManager.addProperty(msg, "message.prop.with", message.getWith());
            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "remote_destroy");
            // The ctrl.msgtype property marks this stanza as remote_destroy; the receipt handler
            // sends muc_ receipt values in the same property.
            msg.setType(Message.Type.chat);
            ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
            String to = null;
            if (serverConfig != null) {
                to = "gremotedestroy." + serverConfig.getXmppDomain();
            } else {
                to = "gremotedestroy.";
            }
            msg.setTo(to);

            String simpleName=message.getWith().split("@")[0];

            JSONObject jsb = new JSONObject();
            jsb.put("mucroom", simpleName);
            jsb.put("messageid", message.getUniqueId());

            msg.setBody(jsb.toString());
            msg.setFrom(ConnectionManager.Companion.getInstance().getConnection().getUser());
            // send message
            connection.sendStanza(msg);
        } catch (Exception e) {
            // A null connection or a failed send queues the stanza for offline resend, as the
            // receipt handler does.
            e.printStackTrace();
            MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
        }
    }
}
