/*
 * Sends one-to-one text chat messages over XMPP. execute resolves the recipient and builds the
 * stanza from the head properties, the per-chat-type properties, a plain or encrypted body and the
 * tail properties. It then sends the stanza and reports the message to the listener with status
 * inprogress, or error on failure. A stanza that fails by exception is queued for offline resend;
 * an encryption that returns no data is reported without queueing.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import android.text.TextUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;


public class SendTextMessageHandler extends SendMessageHandler implements Job {
    private final ChatMessage message;
    private final SentResultListener listener;
    BareJid strJidRecipient;
    private XMPPConnection mConnection;

    public SendTextMessageHandler(ChatMessage msg, boolean isEncrypt, SentResultListener liteners) {
        super(isEncrypt);
        message = msg;
        listener = liteners;
    }

    @Override
    public void execute() {
        AppLogger.i("SendTextMsgHandler", "Handler execute:" + message.getWith());
        String withJid = message.getWith();
        mConnection = ConnectionManager.Companion.getInstance().getConnection();
        // The assistant is addressed as the service subdomain of the peer's domain: u1@host gives
        // the domain JID customerservice.host, which also becomes the with property. Other peers
        // get an entity JID.
        if (AkeyChatUtils.isAKeyAssistant(withJid)) {
            withJid = "customerservice." + message.getWith().split("@")[1];
            strJidRecipient = UserManager.getDomainJid(withJid);
        } else {
            strJidRecipient = UserManager.getEntityJid(withJid);
        }

        waitForConnected();
        Message msg = new Message();
        try {
            // Any security other than plain, including null, counts as encrypted.
            boolean isEncryptMsg = !"plain".equals(message.getSecurity());
            msg.setType(Message.Type.chat);
            addHeadProperties(msg, message, withJid);

            String ref_uid = null;
            String ref_src = null;
            String ref_body = null;
            byte[] refheadbytes = null;
            String ref_original_msg_type = null;
            // Only single chats read a quoted message from the attachment. Unstable chats add the
            // owner and the active session id from UnStableManager instead.
            if ("single".equals(message.getChatType())) {
                if (message.getAttachment() != null) {
                    ref_uid = message.getAttachment().getRefUid();
                    ref_src = message.getAttachment().getRefSrc();
                    ref_body = message.getAttachment().getRefBody();
                    refheadbytes = message.getAttachment().getRefMsgHead();
                    ref_original_msg_type = message.getAttachment().getRefMsgType();
                }
            } else if ("unstable".equals(message.getChatType())) {
                MessageManager.addProperty(msg, "message.prop.unstablechatowner", message.getUnStableChatOwner());
                MessageManager.addProperty(msg, "message.prop.unstable.sessionid", UnStableManager.getIntance().getmActiveUnstableChatID());
            }

            String head = null;
            if (isEncryptMsg) {
                User withMember = null;
                // The peer is looked up as the own user when chatting with oneself, otherwise
                // among contacts. A null result makes the call below throw, and the catch handles
                // it.
                if (UserManager.getInstance().isUserMebyJID(message.getWith())) {
                    withMember = UserManager.getInstance().getUserMe();
                } else {
                    withMember = UserManager.getInstance().getUserIncontacters(message.getWith());
                }
                MessageManager.addProperty(msg, "message.prop.security", message.getSecurity());
                withMember.getAppVer();
                //给客户不进行加密，直接发送明文
                if (AkeyChatUtils.isAKeyAssistant(message.getWith())) {
                    AppLogger.i("SendTextMsgHandler", "send to custom ");
                    MessageManager.addProperty(msg, "message.prop.security", "plain");
                    msg.setBody(message.getContent());
                } else {
                    // Records the working key type and encryption version 1, then encrypts the
                    // content together with the quoted body and head bytes.
                    MessageManager.addProperty(msg, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                    MessageManager.addProperty(msg, "message.prop.encryptVer", 1L);
                    String[] result = AKeyManager.getInstance().encryptSingleText(withMember, message.getContent(), ref_body, refheadbytes);
                    // With no result, the error status is reported and the stanza is not queued
                    // for resend.
                    if (result == null) {
                        AppLogger.w("SendTextMsgHandler", "get illegal encrypted data cancel send");
                        message.setStatus("error");
                        listener.onSentResult(message, null);
                        return;
                    }
                    // result[0] is the body. Optional result[1] replaces the quoted body and
                    // result[2] supplies the head; missing entries give null, so the tail skips
                    // them.
                    msg.setBody(result[0]);
                    ref_body = result.length > 1 ? result[1] : null;
                    head = result.length > 2 ? result[2] : null;
                }
            } else {
                MessageManager.addProperty(msg, "message.prop.security", "plain");
                msg.setBody(message.getContent());
            }

            addTailProperties(msg, message, ref_uid, ref_src, ref_body, ref_original_msg_type, head);

            // The stanza id equals the unique id, the same value sent as message.prop.id.
            msg.setStanzaId(message.getUniqueId());
            msg.setTo(strJidRecipient);
            mConnection.sendStanza(msg);
            AppLogger.d("SendTextMsgHandler", "end mSendMsg the getTime is " + message.getTime());

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("SendTextMsgHandler", "send message failure id is:" + message.getUniqueId());
            message.setStatus("error");
            // A failed build or send queues the stanza for offline resend and reports error.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(msg);
            listener.onSentResult(message, null);
            return;
        }
        // Reached only after sendStanza returned. The reported status is inprogress, not a
        // delivered state.
        message.setStatus("inprogress");
        listener.onSentResult(message, null);
    }

    /**
     * The properties a text stanza opens with: id, time, timestamp, chat type, destroy mode and
     * peer. SendGroupTextHandler builds its stanza with these too.
     */
    static void addHeadProperties(Message msg, ChatMessage message, String withJid) {
        MessageManager.addProperty(msg, "message.prop.id", message.getUniqueId());
        String time = message.getTime();
        // An empty time falls back to the timestamp formatted as a date. A non-numeric timestamp
        // makes parseLong throw to the caller.
        MessageManager.addProperty(msg, "message.prop.time", TextUtils.isEmpty(time) ? TimeUtils.getDate(Long.parseLong(message.getTimestamp())) : time);
        MessageManager.addProperty(msg, "message.prop.timestamp", message.getTimestamp());
        MessageManager.addProperty(msg, "message.prop.chattype", message.getChatType());
        MessageManager.addProperty(msg, "message.prop.destroy", message.getDestroy());
        MessageManager.addProperty(msg, "message.prop.with", withJid);
    }

    /**
     * The properties a text stanza closes with: the quoted message, the source device and the
     * message type. SendGroupTextHandler builds its stanza with these too.
     */
    static void addTailProperties(Message msg, ChatMessage message, String ref_uid, String ref_src, String ref_body,
                                  String ref_original_msg_type, String head) {
        // Quoted-message properties go in only when uid, source and body are all non-empty; the
        // original type is then added even if it is null.
        if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(ref_body)) {
            MessageManager.addProperty(msg, "message.prop.ref_uid", ref_uid);
            MessageManager.addProperty(msg, "message.prop.ref_src", ref_src);
            MessageManager.addProperty(msg, "message.prop.ref_body", ref_body);
            MessageManager.addProperty(msg, "message.prop.ref_original_msg_type", ref_original_msg_type);
        }
        if (!TextUtils.isEmpty(head)) {
            MessageManager.addProperty(msg, "message.prop.ref_original_msg_head", head);
        }
        // The source device is the resource of the own full JID: u1@host/phone gives phone. A JID
        // without a resource adds nothing.
        String myJid = ConnectionManager.Companion.getInstance().getConnection().getUser().toString();
        if (myJid.contains("/")){
            MessageManager.addProperty(msg, "message.prop.source_device", myJid.split("/")[1]);
        }
        MessageManager.addProperty(msg, "message.prop.im.msgtype", message.getType());
        // Any type other than text is sent as a control message whose ctrl type is the message
        // type; text stays a chat message.
        if (!"text".equals(message.getType())) {
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", message.getType());
        } else {
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.chat");
        }
    }

    @Override
    protected AKeyManager.AttachEncryptInfo getEncryptInfo() {
        return null;
    }

}
