package ak.handler;

import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Job that sends one text-like ChatMessage to a group room, as SendTextMessageHandler does for a
 * single chat: groupchat type, addressed to the room, encrypted with the group's key unless the
 * message is plain. The listener gets status "inprogress" after hand-off or "error" on failure.
 */
public class SendGroupTextHandler extends SendMessageHandler implements Job {
    private final ChatMessage message;
    private final SentResultListener listener;
    private final Group group;

    public SendGroupTextHandler(ChatMessage msg, boolean isEncrypt, SentResultListener listener, String with) {
        super(isEncrypt);
        this.message = msg;
        this.listener = listener;
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
    }

    @Override
    public void execute() {
        AppLogger.i("SendGroupTextHandler", "Handler execute:" + message.getWith());
        MultiUserChat muc = group == null ? null : group.getMuc();
        if (muc == null) {
            AppLogger.w("SendGroupTextHandler", "group or muc is null:" + message.getWith());
            message.setStatus("error");
            listener.onSentResult(message, null);
            return;
        }
        waitForConnected();
        Message msg = new Message();
        try {
            boolean isEncryptMsg = !"plain".equals(message.getSecurity());
            msg.setType(Message.Type.groupchat);
            MessageManager.addProperty(msg, "message.prop.id", message.getUniqueId());
            String time = message.getTime();
            MessageManager.addProperty(msg, "message.prop.time", TextUtils.isEmpty(time) ? TimeUtils.getDate(Long.parseLong(message.getTimestamp())) : time);
            MessageManager.addProperty(msg, "message.prop.timestamp", message.getTimestamp());
            MessageManager.addProperty(msg, "message.prop.chattype", "group");
            MessageManager.addProperty(msg, "message.prop.destroy", message.getDestroy());
            MessageManager.addProperty(msg, "message.prop.with", message.getWith());
            MessageManager.addProperty(msg, "message.prop.attention", message.getmAttention());
            if (message.getmBeAtJidsList() != null) {
                MessageManager.addProperty(msg, "message.prop.at", message.getmBeAtJidsList().toString());
            }

            String ref_uid = null;
            String ref_src = null;
            String ref_body = null;
            byte[] refheadbytes = null;
            String ref_original_msg_type = null;
            if (message.getAttachment() != null) {
                ref_uid = message.getAttachment().getRefUid();
                ref_src = message.getAttachment().getRefSrc();
                ref_body = message.getAttachment().getRefBody();
                refheadbytes = message.getAttachment().getRefMsgHead();
                ref_original_msg_type = message.getAttachment().getRefMsgType();
            }

            String head = null;
            if (isEncryptMsg) {
                MessageManager.addProperty(msg, "message.prop.security", message.getSecurity());
                MessageManager.addProperty(msg, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                MessageManager.addProperty(msg, "message.prop.encryptVer", 1L);
                // result[0] is the body, result[1] the encrypted quoted body and result[2] the head.
                String[] result = AKeyManager.getInstance().encryptGroupText(group, message.getContent(), ref_body, refheadbytes);
                if (result == null) {
                    AppLogger.w("SendGroupTextHandler", "get illegal encrypted data cancel send");
                    message.setStatus("error");
                    listener.onSentResult(message, null);
                    return;
                }
                msg.setBody(result[0]);
                ref_body = result.length > 1 ? result[1] : null;
                head = result.length > 2 ? result[2] : null;
            } else {
                MessageManager.addProperty(msg, "message.prop.security", "plain");
                msg.setBody(message.getContent());
            }

            if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(ref_body)) {
                MessageManager.addProperty(msg, "message.prop.ref_uid", ref_uid);
                MessageManager.addProperty(msg, "message.prop.ref_src", ref_src);
                MessageManager.addProperty(msg, "message.prop.ref_body", ref_body);
                MessageManager.addProperty(msg, "message.prop.ref_original_msg_type", ref_original_msg_type);
            }
            if (!TextUtils.isEmpty(head)) {
                MessageManager.addProperty(msg, "message.prop.ref_original_msg_head", head);
            }
            String myJid = ConnectionManager.Companion.getInstance().getConnection().getUser().toString();
            if (myJid.contains("/")) {
                MessageManager.addProperty(msg, "message.prop.source_device", myJid.split("/")[1]);
            }
            MessageManager.addProperty(msg, "message.prop.im.msgtype", message.getType());
            if (!"text".equals(message.getType())) {
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", message.getType());
            } else {
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.chat");
            }

            msg.setStanzaId(message.getUniqueId());
            msg.setTo(message.getWith());
            muc.sendMessage(msg);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            AppLogger.w("SendGroupTextHandler", "send group message failure id is:" + message.getUniqueId());
            message.setStatus("error");
            MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
            listener.onSentResult(message, null);
            return;
        }
        message.setStatus("inprogress");
        listener.onSentResult(message, null);
    }

    @Override
    protected AKeyManager.AttachEncryptInfo getEncryptInfo() {
        return null;
    }
}
