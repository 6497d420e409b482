/*
 * Builds and sends one group read receipt covering a list of message ids, as a control stanza to
 * the server's muc message status address. The room name comes from the stored message of the
 * first id when one exists, and otherwise from the JID passed in. An empty id list ends the call
 * early with only a warning.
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

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


public class GroupMessageReadReceiptsHandler implements Job {

    /**
     * Unique ids of the messages being acknowledged; only the first is looked up locally.
     */
    private ArrayList<String> messageIds;
    private String roomJid;
    private XMPPConnection connection;

    public GroupMessageReadReceiptsHandler(ArrayList<String> msgUniqueIds, String with) {
        this.messageIds = msgUniqueIds;

        // Captured once here. execute checks it for null and whether it is still connected.
        connection = ConnectionManager.Companion.getInstance().getConnection();
        this.roomJid = with;
    }

    @Override
    public void execute() {
        AppLogger.d("GroupMessageReadReceiptsHandler", "Handler execute");

        String nowTime = TimeUtils.getCurDateStr();

        if (messageIds == null || messageIds.size() <= 0) {
            AppLogger.w("GroupMessageReadReceiptsHandler", "messages is invalid,");
            return;
        }

        // Only the first id decides the room name, and all ids are sent under it. When no stored
        // message is found, roomJid must be non-null, because the split runs outside the try.
        ChatMessage message  = MessageManager.getInstance().getOneMessageByUniqueId(messageIds.get(0));

        String GroupName;
        if (message != null) {
            //通过消息取出群的jid
            GroupName = message.getWith().split("@")[0];
        } else {
            //组装回执需要的群id
            GroupName = roomJid.split("@")[0];
        }

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("mucroom", GroupName);

        // A null or empty conversion also ends the call without sending or queuing anything.
        JSONArray array = StringUtils2.arrayListToJsonArray(messageIds);
        if (array != null && array.size() > 0) {
            bodyJson.put("messageidlist", array);
        } else {
            AppLogger.w("GroupMessageReadReceiptsHandler", "invalid messages");
            return;
        }

        try {
            Message msg = new Message("mucmessagestatus." + AppConfigManager.getInstance().getServer().getXmppDomain(), null);
            String uniqueId;
            if (message != null) {
                uniqueId = StringUtils2.genMessageUniqueId();
            } else {
                uniqueId = StringUtils2.genMessageUniqueId();
            }

            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            msg.setStanzaId(uniqueId);
            MessageManager.addProperty(msg, "message.prop.time", nowTime); //记录读回执指令的发起时间
            MessageManager.addProperty(msg, "message.prop.id", uniqueId);
            // The with property is always the JID passed in, even when the room name came from the
            // stored message.
            MessageManager.addProperty(msg, "message.prop.with", roomJid);
            MessageManager.addProperty(msg, "message.prop.type.chat", "group");
            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "muc_read_receipts");

            // Example: ids [a,b] in room "abc" give the body
            // {"mucroom":"abc","messageidlist":["a","b"]}.
            msg.setBody(bodyJson.toString());

            // Without a connected connection the stanza is typed chat and queued. An exception during
            // sending is only logged, not queued.
            if (connection != null && connection.isConnected()) {
                connection.sendStanza(msg);
            } else {
                AppLogger.w("GroupMessageReadReceiptsHandler", "connection is null,msg:" + messageIds.toString() + "'s read receipt send failed.");
                // 加入离线消息队列
                msg.setType(Message.Type.chat);
                MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
            }
        } catch (Exception e) {
            AppLogger.w("GroupMessageReadReceiptsHandler", "send group chat message read receipt excp, at unique id:" + messageIds.toString());
            e.printStackTrace();
        }
    }
}
