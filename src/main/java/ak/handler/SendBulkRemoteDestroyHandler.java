/*
 * Builds and sends a bulk_remote_destroy control message for a group or single chat, listing the
 * message IDs to destroy remotely. The destroy type decides the destination service, the sender
 * JID and the shape of the body. The first ID also serves as the message.prop.id property. If
 * building or sending throws, the message as built so far goes to MessageReliabilityWorker for a
 * later retry.
 */
package ak.handler;

import app.im.module.Group;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


public class SendBulkRemoteDestroyHandler implements Job {
    private String withJid;
    private String destroyType;
    /**
     * Captured when the handler is constructed and used unchanged in execute.
     */
    private XMPPConnection connection;
    private List<String> messageIds;

    public SendBulkRemoteDestroyHandler(String destroyType, String withJid, List<String> messageIds) {
        super();
        this.destroyType = destroyType;
        this.withJid = withJid;
        this.messageIds = messageIds;
        connection = ConnectionManager.Companion.getInstance().getConnection();
    }

    @Override
    public void execute() {
        AppLogger.i("SendBuckRemoteDestroyHandler", "Handler execute with is:" + withJid + " destroy type:" + destroyType);
        if (null == destroyType || null == withJid || null == messageIds) {
            AppLogger.e("SendBuckRemoteDestroyHandler", "value is null");
            return;
        }
        String remoteJid = "";
        String sendTime = TimeUtils.getCurDateStr();
        Message message = new Message();
        JSONObject bulkJsonObject = new JSONObject();
        JSONArray bukckList = new JSONArray();
        try {
            MessageManager.addProperty(message, "message.prop.id", messageIds.get(0));
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(message, "message.prop.time", sendTime);
            MessageManager.addProperty(message, "message.prop.with", withJid);
            MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "bulk_remote_destroy");
            MessageManager.addProperty(message, "message.prop.timestamp", TimeUtils.getRightTime());
            message.setType(Message.Type.chat);
            if ("session_groupchat".equals(destroyType)) {
                // The group target becomes gremotedestroy.<configured domain> once the setTo below
                // appends the domain.
                remoteJid = "gremotedestroy.";
                Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(withJid));
                // An unknown group returns without sending or queuing anything.
                if (group == null) {
                    AppLogger.e("SendBuckRemoteDestroyHandler", "group is null");
                    return;
                }
                // The message is marked as coming from the group owner's full JID, built from the
                // configured domain and resource.
                message.setFrom(group.getOwner() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain() + "/" + AppConfigManager.getInstance().getResource());
            } else if ("session_singlechat".equals(destroyType)) {
                String[] strings = withJid.split("@");
                remoteJid = strings[0] + "@" + "remotedestroy.";
                message.setFrom(ConnectionManager.Companion.getInstance().getConnection().getUser());
            }
            // Any other destroyType leaves remoteJid empty, so the message goes to the bare domain
            // with no sender set and an empty {} body.
            message.setTo(remoteJid + AppConfigManager.getInstance().getServer().getXmppDomain());
            bukckList.clear();
            bulkJsonObject.clear();
            bukckList.addAll(messageIds);
            if ("session_groupchat".equals(destroyType)) {
                bulkJsonObject.put("mucroom", withJid.split("@")[0]);
                bulkJsonObject.put("messageidlist", bukckList);
            } else if ("session_singlechat".equals(destroyType)) {
                bulkJsonObject.put("destroy_msgs_id_list_key", bukckList);
            }
            message.setBody(bulkJsonObject.toString());
            connection.sendStanza(message);
        } catch (Exception e) {
            // The message is queued in whatever state it reached, even when the failure came
            // before its address or body was set.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
            e.printStackTrace();
        }
    }
}
