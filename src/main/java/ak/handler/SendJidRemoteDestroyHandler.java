/*
 * Looks up the connection and the current user's JID at execute time. It then sends one
 * jid_remote_destroy control stanza to the peer's remotedestroy address.
 */
package ak.handler;

import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;


/**
 * 向对方的 remotedestroy 地址发送 jid_remote_destroy 控制消息，消息体为本人的 JID
 */
public class SendJidRemoteDestroyHandler implements Job {
    EntityBareJid remoteJid;
    private String userJid = null;
    private final String tag = this.getClass().getName();
    private final String with;

    public SendJidRemoteDestroyHandler(String with) {
        this.with = with;
    }

    @Override
    public void execute() {
        AppLogger.d(tag, "Handler execute");
        String[] strings = with.split("@");
        String tempTo = strings[0] + "@" + "remotedestroy."
                + strings[1];
        XMPPConnection connection = ConnectionManager.Companion.getInstance()
                .getConnection();
        remoteJid = UserManager.getEntityJid(tempTo);
        String sendTime = TimeUtils.getCurDateStr();
        long sendTimestamp = TimeUtils.getRightTime();
        // The sender's own JID is read at execute time and becomes the message body.
        userJid = UserManager.getInstance().getUserMe().getJID();
        try {
            Message message = new Message(remoteJid, Message.Type.chat);
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(message, "message.prop.time", sendTime);
            // Both a formatted send time and a numeric timestamp are attached; the timestamp is
            // converted to text.
            MessageManager.addProperty(message, "message.prop.timestamp", "" + sendTimestamp);
            MessageManager.addProperty(message, "message.prop.with", with);
            MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "jid_remote_destroy");
            message.setBody(userJid);
            connection.sendStanza(message);
            AppLogger.i(tag, "send jid remote destroy");
        } catch (Exception e) {
            // Failures are printed only; unlike the cipher and bulk handlers, this one does not
            // queue the message for retry.
            e.printStackTrace();
        }
    }

}
