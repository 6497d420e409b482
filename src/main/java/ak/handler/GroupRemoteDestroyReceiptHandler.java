/*
 * Sends a group remote-destroy receipt as a control stanza to the gremotedestroy service of the
 * configured XMPP domain. The connection is taken once at construction, while the from address is
 * read from the connection that is current at execute time. The body is JSON with the room's local
 * name and the message id. The ctrl.msgtype property picks one of two receipt kinds from the type
 * field.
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

public class GroupRemoteDestroyReceiptHandler implements Job {
    private final ChatMessage message;
    private XMPPConnection connection;
    /**
     * Set from the constructor's time argument; 0 selects muc_remote_destroy_receipts and any
     * other value selects muc_not_really_remote_destroy_receipts.
     */
    private int type = 0;

    public GroupRemoteDestroyReceiptHandler(ChatMessage msg, int time) {
        this.message = msg;
        // Captured at construction rather than in execute, so a null connection shows up as an
        // exception inside execute and the stanza goes to the offline queue.
        this.connection = ConnectionManager.Companion.getInstance().getConnection();
        this.type = time;
    }

    @Override
    public void execute() {

        // Created before the try so the catch can log its XML and queue it.
        Message msg = new Message();
        try {
            String timeStr = TimeUtils.getCurDateStr();
            ServerConfig serverConfig = AppConfigManager.getInstance().getServer();

            String to = null;
            if (serverConfig != null) {
                to = "gremotedestroy." + serverConfig.getXmppDomain();
            } else {
                to = "gremotedestroy.";
            }
            msg.setTo(to);

            msg.setType(Message.Type.chat);

            String simpleName = message.getWith().split("@")[0];
            JSONObject jsb = new JSONObject();
            jsb.put("mucroom", simpleName);
            jsb.put("messageid", message.getUniqueId());

            msg.setBody(jsb.toString());
            MessageManager.addProperty(msg, "message.prop.id", message.getUniqueId());//消息ID
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");//消息类型
            MessageManager.addProperty(msg, "message.prop.time", timeStr);//发送时间
            MessageManager.addProperty(msg, "message.prop.with", message.getWith());//发送对象

            if (type == 0){
                MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "muc_remote_destroy_receipts");//控制类消息
            }else {
                MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "muc_not_really_remote_destroy_receipts");//控制类消息
            }
            msg.setFrom(ConnectionManager.Companion.getInstance().getConnection().getUser());
            // send message
            connection.sendStanza(msg);
            AppLogger.i("GroupRemoteDestroyReceiptHandler", "destroy receipts send");
        } catch (Exception e) {
            // A null connection or a failed send logs and queues the built stanza for offline resend.
            AppLogger.w("GroupRemoteDestroyReceiptHandler", "send group remote destroy receipt excp at unique id:" + msg.toXML());
            e.printStackTrace();
            // 放入离线消息
            MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
        }

    }
}
