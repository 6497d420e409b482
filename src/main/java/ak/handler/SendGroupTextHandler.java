/*
 * Builds one groupchat stanza from a ChatMessage and sends it through the group's MultiUserChat.
 * The constructor resolves the Group once. execute checks the room, waits for the connection, and
 * then adds head properties, attention and at lists, quote fields, security, a cipher or plain
 * body and tail properties before sending. Each path sets the message status before calling the
 * listener, and a send failure also queues the stanza offline.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;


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
        // isEncrypt goes to the base class only; execute picks encryption from the message's
        // security value.
        super(isEncrypt);
        this.message = msg;
        this.listener = listener;
        // Resolved once from the constructor's address; a group that is missing at that time stays
        // null and execute reports error.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
    }

    @Override
    public void execute() {
        AppLogger.i("SendGroupTextHandler", "Handler execute:" + message.getWith());
        MultiUserChat muc = group == null ? null : group.getMuc();
        // Ends before waiting for the connection and queues nothing offline.
        if (muc == null) {
            AppLogger.w("SendGroupTextHandler", "group or muc is null:" + message.getWith());
            message.setStatus("error");
            listener.onSentResult(message, null);
            return;
        }
        waitForConnected();
        // Created outside the try so that the catch can queue whatever was built for a later
        // resend.
        Message msg = new Message();
        try {
            // Any security value other than "plain", null included, takes the encrypted path.
            boolean isEncryptMsg = !"plain".equals(message.getSecurity());
            msg.setType(Message.Type.groupchat);
            // MessageManager makes this job for messages of chat type "group" only.
            SendTextMessageHandler.addHeadProperties(msg, message, message.getWith());
            MessageManager.addProperty(msg, "message.prop.attention", message.getmAttention());
            if (message.getmBeAtJidsList() != null) {
                MessageManager.addProperty(msg, "message.prop.at", message.getmBeAtJidsList().toString());
            }

            String ref_uid = null;
            String ref_src = null;
            String ref_body = null;
            byte[] refheadbytes = null;
            String ref_original_msg_type = null;
            // Without an attachment the quote fields stay null and reach addTailProperties as
            // null.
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
                // A missing working key throws here and ends in the catch, with error status and
                // offline queueing.
                MessageManager.addProperty(msg, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                MessageManager.addProperty(msg, "message.prop.encryptVer", 1L);
                // result[0] is the body, result[1] the encrypted quoted body and result[2] the head.
                String[] result = AKeyManager.getInstance().encryptGroupText(group, message.getContent(), ref_body, refheadbytes);
                // A null result cancels the send with error status; nothing is queued offline.
                if (result == null) {
                    AppLogger.w("SendGroupTextHandler", "get illegal encrypted data cancel send");
                    message.setStatus("error");
                    listener.onSentResult(message, null);
                    return;
                }
                msg.setBody(result[0]);
                // Shorter results null the rest: a one-element result keeps the body, drops the
                // quoted body read from the attachment and leaves head null.
                ref_body = result.length > 1 ? result[1] : null;
                head = result.length > 2 ? result[2] : null;
            } else {
                MessageManager.addProperty(msg, "message.prop.security", "plain");
                // Plain text keeps the attachment's quoted body as read and sends no head.
                msg.setBody(message.getContent());
            }

            SendTextMessageHandler.addTailProperties(msg, message, ref_uid, ref_src, ref_body, ref_original_msg_type, head);

            // The stanza id is the message's unique id, the same id that is logged on failure.
            msg.setStanzaId(message.getUniqueId());
            msg.setTo(message.getWith());
            muc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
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
        // No attachment key info here: the text is encrypted inside execute.
        return null;
    }
}
