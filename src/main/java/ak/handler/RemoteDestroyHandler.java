/*
 * Builds and sends a control message that asks the server-side remote-destroy service to destroy
 * one group room, given by the room JID. execute() stamps the stanza with the time, timestamp,
 * target room and the "room_remote_destroy" control type. It addresses the stanza to the
 * "gremotedestroy." subdomain of the configured XMPP domain and marks the local session as being
 * destroyed. It then sends the stanza over the shared connection, and any exception along the way
 * hands the stanza to MessageReliabilityWorker as an offline message.
 */
package ak.handler;

import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;

public class RemoteDestroyHandler implements Job {

    /**
     * Full room JID from the constructor. It fills the "with" property, and its local part names
     * the room in the body.
     */
    private final String roomJid;

    private final String tag = this.getClass().getName();

    public RemoteDestroyHandler(String roomJid) {
        this.roomJid = roomJid;
    }

    @Override
    public void execute() {
        String time = TimeUtils.getCurDateStr();
        long ts = TimeUtils.getRightTime();

        JSONObject jsonObject = new JSONObject();

        // Created before the try so the catch block can still queue this same stanza offline.
        Message xmppMessage = new Message();
        xmppMessage.setType(Message.Type.groupchat);

        try {
            MessageManager.addProperty(xmppMessage, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(xmppMessage, "message.prop.time", time);
            MessageManager.addProperty(xmppMessage, "message.prop.timestamp", ts+"");
            MessageManager.addProperty(xmppMessage, "message.prop.with", roomJid);
            MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", "room_remote_destroy");

            // Replaces the groupchat type set above, so the stanza goes out as a one-to-one chat
            // to the destroy service, not to the room.
            xmppMessage.setType(Message.Type.chat);
            //设置消息的接收方
            ServerConfig serverCfg = AppConfigManager.getInstance().getServer();
            // Without a server config the address falls back to the bare "gremotedestroy." prefix
            // with no domain appended.
            if (serverCfg != null)
                xmppMessage.setTo("gremotedestroy." + serverCfg.getXmppDomain());
            else
                xmppMessage.setTo("gremotedestroy.");

            xmppMessage.setFrom(ConnectionManager.Companion.getInstance().getConnection().getUser());

            // The part before the first "@". A JID without "@" is used whole.
            String destGroup = roomJid.split("@")[0];

            //设置消息体 {"mucroom":"xxxx"},
            //xxxx为需要销毁的群的简称

            jsonObject.clear();
            jsonObject.put("mucroom", destGroup);
            xmppMessage.setBody(jsonObject.toString());
            String uniqueId = StringUtils2.genCtrlMessageUniqueId();
            xmppMessage.setStanzaId(uniqueId);

            // The local session is marked "on_destroy" before the send, so this mark stays even if
            // sending throws.
            MessageManager.getInstance().updateMessagesBySession(roomJid, "on_destroy");

            MessageManager.addProperty(xmppMessage, "message.prop.id", uniqueId);

            //发消息
            ConnectionManager.Companion.getInstance().getConnection().sendStanza(xmppMessage);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed build or send queues the stanza for later delivery instead of dropping it.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(xmppMessage);
        }
    }

}
