/*
 * Sends a file message in a one-to-one, self, bot or channel chat. It resolves the recipient and
 * chat type, uploads the attachment through the inherited SendMessageHandler flow, and once the
 * upload completes sends an XMPP control stanza that describes the attachment. execute() fills
 * connection, recipientJid and chatType, and the later callbacks onUploadSize and onUploadFinished
 * read these fields, so execute must run first. The server config picks the upload path:
 * "seaweedfs" goes through sendByType with a seaweed token, and any other backend uses
 * sendAttachment with a token keyed by the peer name. The final stanza is built on an io-scheduler
 * thread and may be encrypted through AKeyManager. The reporter receives "error" or "inprogress".
 */
package ak.handler;

import ak.event.BurnMessageEvent;
import ak.event.ToastEvent;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

/**
 * The fields below carry state from execute() to the upload callbacks. The callbacks also share
 * chatMessage, reporter, attachment, xmppMessage, sendType and encryptInfo with the
 * SendMessageHandler base.
 */
public class SendFileMsgHandler extends SendMessageHandler implements Job {

    /** 是否有错误 */
    private final boolean hasError;

    /**
     * Captured in execute(). onUploadFinished sends on this same connection object.
     */
    private XMPPConnection connection;
    /**
     * Destination of the final stanza. For the assistant account it is a customerservice domain
     * JID, not the peer.
     */
    private BareJid recipientJid;
    /**
     * Protocol chat type derived from the message's chat type string. It is passed to the token
     * requests in onUploadSize and to sendByType.
     */
    private Akeychat.ChatType chatType;

    /**
     * With hasError true, the handler only reports the message as failed when executed and never
     * uploads.
     */
    public SendFileMsgHandler(boolean isEncrypt, boolean hasError, ChatMessage message,
                              UploadProgressReporter n) {
        super(isEncrypt, message, n);
        this.hasError = hasError;
    }

    @Override
    public void execute() {
        AppLogger.d("SendFileMsgHandler","Handler execute");
        String chatJid = chatMessage.getWith();

        connection = ConnectionManager.Companion.getInstance().getConnection();

        // Assistant chats go to "customerservice." plus the domain part of the peer JID. For
        // example, "x@host" gives "customerservice.host".
        if (AkeyChatUtils.isAKeyAssistant(chatJid)) {
            recipientJid = UserManager.getDomainJid("customerservice."
                    + chatMessage.getWith().split("@")[1]);
        } else {
            recipientJid = UserManager.getEntityJid(chatJid);
            // Without a connection the message is marked error and reported before any upload
            // starts.
            if (connection == null) {
                chatMessage.setStatus("error");
                reporter.onSentResult(chatMessage, null);
                AppLogger.w("SendFileMsgHandler","chat is null");
                return;
            }
        }
        // Any value other than "channel" or "bot", including "single" and "unstable", maps to
        // SingleChat.
        String chatTypeStr = chatMessage.getChatType();
        if ("channel".equals(chatTypeStr)) {
            this.chatType = Akeychat.ChatType.ChannelChat;
        } else if ("bot".equals(chatTypeStr)) {
            this.chatType = Akeychat.ChatType.BotChat;
        } else {
            this.chatType = Akeychat.ChatType.SingleChat;
        }
        // This check runs after chatType is set, so an errored handler still has chatType filled
        // but stops before prepareAttachment.
        if (hasError) {
            chatMessage.setStatus("error");
            reporter.onSentResult(chatMessage, null);
            AppLogger.w("SendFileMsgHandler","is error");
            return;
        }

        // Inherited preparation step. It runs before either upload path below.
        prepareAttachment();

        String sessionType = null;

        ServerConfig serverConfig =  AppConfigManager.getInstance().getServer();
        // The self-chat test comes first, so a message to the user's own JID gets "miyun" and
        // sendType 1 whatever its chat type. Otherwise single and unstable give 2, channel gives 3
        // and bot gives 5.
        if(UserManager.getInstance().isUserMebyJID(chatMessage.getWith())){
            sessionType = "miyun";
            sendType = 1;
        } else if ("single".equals(chatMessage.getChatType()) || "unstable".equals(chatMessage.getChatType())) {
            sessionType = "chat";
            sendType = 2;
        } else if ("channel".equals(chatMessage.getChatType())) {
            sessionType = "channel";
            sendType = 3;
        } else if ("bot".equals(chatMessage.getChatType())) {
            sessionType = "bot";
            sendType = 5;
        } else {
            // Any other chat type is rejected through sendError, with no upload.
            AppLogger.w("SendFileMsgHandler","illegal session");
            sendError();
            return;
        }
        //上传文件
        if (serverConfig != null && "seaweedfs".equals(serverConfig.getCloudFS())) {
            sendByType(this.chatType);
        } else {
            sendAttachment(sessionType);
        }

    }

    @Override
    protected void onUploadSize(String fileName, long fileSize) {
        // Peer name for the non-seaweed token: the part of the peer JID before "@".
        String userName = chatMessage.getWith().split("@")[0];

        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        if (serverConfig != null && "seaweedfs".equals(serverConfig.getCloudFS())) {
            // A seaweed token is tied to file name, size and chatType. The other backend returns a
            // file URI keyed by peer name and size.
            uploadToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(fileName, fileSize, chatType);
        } else {
            fileUri = TokenManager.getSingleton().getUploadToken(userName, chatType, fileSize);
        }

    }

    @Override
    protected User getKeyOwner() {
        return UserManager.getInstance().isUserMebyJID(chatMessage.getWith()) ?
                UserManager.getInstance().getUserMe() :
                UserManager.getInstance().getUserInfoByName(chatMessage.getWith().split("@")[0]);
    }

    /**
     * 上传完成后,发送消息
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onUploadFinished() {
        // A zero-delay timer moves stanza building and sending onto the RxJava io scheduler, so
        // network work leaves the thread that reported the upload.
        io.reactivex.Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> {
            try {
                String uniqueId = chatMessage.getUniqueId();
                // If the message was destroyed during upload, it is burned in the UI through an
                // event and deleted from the database instead of sent. The reporter is not called
                // on this path.
                if (MessageManager.isInDestroy(uniqueId)) {
                    EventBusUtils.sendEvent(new BurnMessageEvent(chatMessage));
                    MessageManager.getInstance().delMessageByUniqueId(uniqueId);
                    AppLogger.w("SendFileMsgHandler","you destroy msg so we burn it and del it in db:" + uniqueId);
                    return;
                }

                // Falls back to the message's stored attachment when the inherited field is empty.
                // With neither, nothing is sent and nothing is reported.
                if (attachment==null) {
                    attachment = chatMessage.getAttachment();
                    if(null==attachment) {
                        AppLogger.i("SendFileMsgHandler","error msg do not continue");
                        return;
                    }
                }

                xmppMessage = new Message();
                xmppMessage.setType(Message.Type.chat);
                MessageManager.addProperty(xmppMessage, "message.prop.id", uniqueId);
                MessageManager.addProperty(xmppMessage, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(xmppMessage, "message.prop.time", chatMessage.getTime());
                MessageManager.addProperty(xmppMessage, "message.prop.timestamp", chatMessage.getTimestamp());
                String abosluteWith = chatMessage.getWith();
                // Mirrors the recipient rewrite in execute(), so assistant chats carry the
                // customerservice domain as "with".
                if (AkeyChatUtils.isAKeyAssistant(abosluteWith)) {
                    abosluteWith = "customerservice." + abosluteWith.split("@")[1];
                }
                MessageManager.addProperty(xmppMessage, "message.prop.with", abosluteWith);
                MessageManager.addProperty(xmppMessage, "message.prop.destroy", chatMessage.getDestroy());
                String fullJid = ConnectionManager.Companion.getInstance().getConnection().getUser().toString();
                // The resource after "/" in the full JID is sent as the source device. A bare JID
                // adds no such property.
                if (fullJid.contains("/")) {
                    String device = fullJid.split("/")[1];
                    MessageManager.addProperty(xmppMessage, "message.prop.source_device", device);
                }

                MessageManager.addProperty(xmppMessage, "message.prop.chattype", chatMessage.getChatType());

                String ref_uid = attachment.getRefUid();
                String ref_src = attachment.getRefSrc();
                String ref_body = attachment.getRefBody();
                String refMsgType = attachment.getRefMsgType();
                byte[] refMsgHead = attachment.getRefMsgHead();
                // Any security value other than "plain" counts as encrypted.
                boolean isEnrcy = !"plain".equals(chatMessage.getSecurity());

                MessageManager.addProperty(xmppMessage, "message.prop.security", chatMessage.getSecurity());
                String newRefBody = null;
                String newRefOrginalMsgHead = null;

                if (isEnrcy) {
                    String akeyType = chatMessage.getAKeyType();
                    // An empty key type defaults to "akey.sw".
                    if (TextUtils.isEmpty(akeyType))akeyType = "akey.sw";
                    MessageManager.addProperty(xmppMessage, "message.prop.akey", akeyType);
                    MessageManager.addProperty(xmppMessage, "message.prop.encryptVer", 1L);
                    String sendAttachmentSub = attachment.dumps(false);
                    AppLogger.i("SendFileMsgHandler","before sending size:" + sendAttachmentSub );
                    AKeyManager.AttachEncryptInfo encryptInfo = getEncryptInfo();
                    // The result holds the encrypted body at index 0, an optional encrypted quoted
                    // body at index 1 and an optional quoted message head at index 2. A null
                    // result fails the message.
                    String[] encryptedData = AKeyManager.getInstance().encryptAttachment(encryptInfo,
                            sendAttachmentSub, ref_body, refMsgHead, chatMessage);
                    if (encryptedData == null) {
                        chatMessage.setStatus("error");
                        reporter.onSentResult(chatMessage, null);
                        AppLogger.w("SendFileMsgHandler","encrypted data is null");
                        return;
                    }
                    xmppMessage.setBody(encryptedData[0]);
                    if (encryptedData.length > 1) {
                        newRefBody = encryptedData[1];
                    }
                    if (encryptedData.length > 2) {
                        newRefOrginalMsgHead = encryptedData[2];
                    }
                } else {
                    // Plain messages send the serialised attachment as is and reuse the quoted
                    // body unchanged.
                    xmppMessage.setBody(chatMessage.getAttachment().dumps(false));
                    if (!TextUtils.isEmpty(ref_body)) {
                        newRefBody = ref_body;
                    }
                }
                // Quote properties need uid, source and original body all present. The body sent
                // is newRefBody, and the head is added only when encryption produced one.
                if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(ref_body)) {
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_uid", ref_uid);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_src", ref_src);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_body", newRefBody);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_type", refMsgType);
                    if (!TextUtils.isEmpty(newRefOrginalMsgHead)) {
                        MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_head", newRefOrginalMsgHead);
                    }
                }
                AppLogger.w("SendFileMsgHandler","mSendMsg the getTime is " + chatMessage.getTime());
                String msgType = chatMessage.getType();
                MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", msgType);
                xmppMessage.setStanzaId(chatMessage.getUniqueId());

                // for unstable chat
                if ("unstable".equals(chatMessage.getChatType())) {
                    AppLogger.i("SendFileMsgHandler","is unstable msg");
                    MessageManager.addProperty(xmppMessage, "message.prop.unstablechatowner", chatMessage.getUnStableChatOwner());
                    MessageManager.addProperty(xmppMessage, "message.prop.unstable.sessionid", UnStableManager.getIntance().getmActiveUnstableChatID());
                }

                // If the source path is no longer valid, the user sees a toast and the message
                // fails. This check comes after the stanza is fully built but before sending.
                if (!FileUtils.checkPathValid(chatMessage.getAttachment().getSrcUri())) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.media_file_does_not)));

                    chatMessage.setStatus("error");
                    reporter.onSentResult(chatMessage, null);
                    return;
                }

                // The inherited helper adds the storage details for this message type before the
                // stanza goes to recipientJid.
                addStorageProperty(xmppMessage, msgType);
                xmppMessage.setTo(recipientJid);
                connection.sendStanza(xmppMessage);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("SendFileMsgHandler","send file msg error");
                // Any exception queues the stanza, which may be only partly built, for offline
                // retry and skips the status report below.
                MessageReliabilityWorker.getInstance().addOFFLineMessage(xmppMessage);
                return;
            }

            // After sending, the status is "inprogress" rather than success.
            chatMessage.setStatus("inprogress");
            reporter.onSentResult(chatMessage, null);
        });
    }

    /**
     * Computed once from getKeyOwner() and the source path, then cached in encryptInfo.
     */
    @Override
    protected AKeyManager.AttachEncryptInfo getEncryptInfo() {
        // Reads the source path from the stored attachment, so chatMessage must already have one.
        if (encryptInfo == null) {
            String attachmentPathSub = chatMessage.getAttachment().getSrcUri();
            encryptInfo = AKeyManager.getInstance().getSingleAttachEncryptInfo(
                    getKeyOwner(), attachmentPathSub);
        }
        return encryptInfo;
    }
}
