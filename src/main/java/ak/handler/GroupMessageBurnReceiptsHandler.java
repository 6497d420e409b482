/*
 * Sends a burn-after-reading receipt for one group message as a control stanza to the server's muc
 * message status address. The connection is taken when the handler is built and used in execute.
 * If building or sending the stanza throws after msg exists, the stanza is retyped as chat and put
 * in the offline queue.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


public class GroupMessageBurnReceiptsHandler implements Job {

    private ChatMessage message;
    private XMPPConnection connection;

    public GroupMessageBurnReceiptsHandler(ChatMessage m) {
        this.message = m;

        connection = ConnectionManager.Companion.getInstance().getConnection();
    }

    @Override
    public void execute() {
        AppLogger.d("GroupMessageBurnReceiptsHandler", "Handler execute");

        String nowTime = TimeUtils.getCurDateStr();
        Message msg = null;

        try {
            // The address is "mucmessagestatus." plus the configured XMPP domain. An exception
            // here leaves msg null, so nothing is queued.
            msg = new Message("mucmessagestatus." + AppConfigManager.getInstance().getServer().getXmppDomain(), null);
            String uniqueId = StringUtils2.genMessageUniqueId();
            msg.setStanzaId(uniqueId);
            MessageManager.addProperty(msg, "message.prop.id", uniqueId);
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(msg, "message.prop.time", nowTime);        // 阅后即焚消息回执的时间是当前时间
            // with is the sender of the burned message, while the body's room comes from the
            // message's with JID.
            MessageManager.addProperty(msg, "message.prop.with", message.getFrom());
            MessageManager.addProperty(msg, "message.prop.type.chat", "group");
            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "muc_destroy_receipts");

            JSONObject bodyJson = new JSONObject();
            // Body example: with "abc@host" and unique id X, the body is
            // {"mucroom":"abc","messageidlist":[X]}.
            bodyJson.put("mucroom", message.getWith().split("@")[0]);

            JSONArray array = new JSONArray();
            array.add(message.getUniqueId());

            bodyJson.put("messageidlist", array);
            msg.setBody(bodyJson.toString());

            // A null connection throws here and ends in the offline-queue path below.
            connection.sendStanza(msg);

        } catch (Exception e) {
            AppLogger.w("GroupMessageBurnReceiptsHandler", "send group chat message read receipt excp, at unique id:"
                    + message.getUniqueId());
            e.printStackTrace();
            // 加入离线消息队列
            if(msg != null) {
                msg.setType(Message.Type.chat);
                MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
            }
        }
    }
}
