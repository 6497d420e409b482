/*
 * Sends a file message to a group chat. The constructor resolves the Group from the room name.
 * execute() checks the group's MultiUserChat, prepares the attachment, caches the encryption info
 * and starts the upload through the inherited SendMessageHandler flow. onUploadFinished then
 * builds and sends the groupchat stanza through the muc that execute() stored, so execute must run
 * first. The server config picks the upload path: "seaweedfs" uses sendByType with a group-chat
 * token, and any other backend uses sendAttachment("groupchat") with a token scoped to the group's
 * simple name. The stanza carries a plain or encrypted body, quote data and a storage description
 * of the uploaded keys and files, and the reporter receives "error" or "success".
 */
package ak.handler;

import ak.event.BurnMessageEvent;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 群附件消息
 */
public class SendGroupFileMsgHandler extends SendMessageHandler implements Job {

    /**
     * Set in execute() from the group. A null value stops the send with an error.
     */
    private MultiUserChat muc;
    /**
     * Resolved once at construction. It is null when the room name matches no known group.
     */
    private final Group group;
    /**
     * Copy of the non-seaweed file URI token, filled by onUploadSize.
     */
    protected String storageUploadToken = null;

    public SendGroupFileMsgHandler(boolean isEncrypt, ChatMessage chatMessage, UploadProgressReporter n,
                                   String with) {
        super(isEncrypt, chatMessage, n);
        // Two-step lookup: the full room name is reduced to its simple name, which then keys the
        // group lookup.
        String groupSimpleName = GroupManager.getInstance().getSimpleNameByGroupname(with);
        group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
    }

    @Override
    public void execute() {
        AppLogger.d("SendGroupFileMsgHandler","Handler execute");

        if (group != null) {
            muc = group.getMuc();
        } else {
            AppLogger.w("SendGroupFileMsgHandler","group doesn't exist.");
            muc = null;
        }

        // A missing group and a group without a MultiUserChat both end here as error, before any
        // upload.
        if (null == muc) {
            AppLogger.w("SendGroupFileMsgHandler","muc is null");
            chatMessage.setStatus("error");
            reporter.onSentResult(chatMessage, null);
            return;
        }
        AppLogger.i("SendGroupFileMsgHandler","mGroup :" + group.getName());
        AppLogger.i("SendGroupFileMsgHandler","mGroup.isjion :" + group.isJoined());

        prepareAttachment();
        // Called for its side effect: the cached encryptInfo is filled before the upload, and
        // onUploadFinished reuses it.
        getEncryptInfo();
        // Group messages use send type 4.
        sendType = 4;
        ServerConfig serverConfig =  AppConfigManager.getInstance().getServer();
        if (serverConfig != null && "seaweedfs".equals(serverConfig.getCloudFS())) {
            sendByType(Akeychat.ChatType.GroupChat);
        } else {
            sendAttachment("groupchat");
        }
    }

    /**
     * The token is scoped to the group's simple name. Outside seaweedfs the result is also kept in
     * storageUploadToken.
     */
    @Override
    protected void onUploadSize(String fileName, long fileSize) {
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        if (serverConfig != null && "seaweedfs".equals(serverConfig.getCloudFS())) {
            uploadToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(fileName, fileSize, Akeychat.ChatType.GroupChat);
        } else {
            fileUri = TokenManager.getSingleton().getUploadToken(group.getSimpleName(), Akeychat.ChatType.GroupChat, fileSize);
            storageUploadToken = fileUri;
        }
    }

    @Override
    protected User getKeyOwner() {
        return UserManager.getInstance().getUserMe();
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onUploadFinished() {
        // The inherited step runs on the calling thread before the stanza work is scheduled.
        super.onUploadFinished();
        // A zero-delay timer moves stanza building and sending onto the RxJava io scheduler.
        io.reactivex.Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> {

            try {
                String uniqueId = chatMessage.getUniqueId();
                // Messages destroyed during upload are burned and deleted instead of sent, with no
                // reporter callback.
                if (MessageManager.isInDestroy(uniqueId)) {
                    EventBusUtils.sendEvent(new BurnMessageEvent(chatMessage));
                    MessageManager.getInstance().delMessageByUniqueId(uniqueId);
                    AppLogger.w("SendGroupFileMsgHandler","you destroy msg so we burn it and del it in db:" + uniqueId);
                    return;
                }

                if (attachment==null) {
                    attachment = chatMessage.getAttachment();
                    if(null==attachment) {
                        AppLogger.i("SendGroupFileMsgHandler","error msg do not continue");
                        return;
                    }
                }

                xmppMessage = new Message();
                MessageManager.addProperty(xmppMessage, "message.prop.id", uniqueId);
                MessageManager.addProperty(xmppMessage, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(xmppMessage, "message.prop.time", chatMessage.getTime());
                MessageManager.addProperty(xmppMessage, "message.prop.timestamp", chatMessage.getTimestamp());
                MessageManager.addProperty(xmppMessage, "message.prop.with", chatMessage.getWith());
                MessageManager.addProperty(xmppMessage, "message.prop.destroy", chatMessage.getDestroy());
                // Group stanzas also carry the attention flag and chattype "group". When mentions
                // exist, they carry the mentioned JIDs in the list's toString() form.
                MessageManager.addProperty(xmppMessage, "message.prop.attention", chatMessage.getmAttention());
                MessageManager.addProperty(xmppMessage, "message.prop.chattype", "group");

                if (chatMessage.getmBeAtJidsList() != null) {
                    MessageManager.addProperty(xmppMessage, "message.prop.at", chatMessage.getmBeAtJidsList().toString());
                }

                String fullJid = ConnectionManager.Companion.getInstance().getConnection().getUser().toString();
                if (fullJid.contains("/")) {
                    String device = fullJid.split("/")[1];
                    MessageManager.addProperty(xmppMessage, "message.prop.source_device", device);
                }
                xmppMessage.setStanzaId(chatMessage.getUniqueId());
                xmppMessage.setType(Message.Type.groupchat);
                xmppMessage.setTo(chatMessage.getWith());

                // This local variable shadows the field, so the rest of the block reads the
                // attachment resolved above.
                Attachment attachment = this.attachment;


                // Any security other than "plain" encrypts. getSecurity() must be non-null here,
                // or the catch below queues the stanza offline.
                boolean isEncrytAttachment = !chatMessage.getSecurity().equals("plain");
                String ref_uid = attachment.getRefUid();
                String ref_src = attachment.getRefSrc();
                String ref_body = attachment.getRefBody();
                byte[] refBodyHead = attachment.getRefMsgHead();
                String refBodyType = attachment.getRefMsgType();
                String newRefBody = null;
                if (isEncrytAttachment) {
                    AKeyManager.AttachEncryptInfo encryptInfo = getEncryptInfo();
                    String sendAttachmentSub = attachment.dumps(false);
                    // Index 0 becomes the body and index 1 the quoted body. A null result fails
                    // the message.
                    String[] encryptedData = AKeyManager.getInstance().encryptAttachment(encryptInfo,
                            sendAttachmentSub, ref_body, refBodyHead, chatMessage);
                    if (encryptedData == null) {
                        chatMessage.setStatus("error");
                        reporter.onSentResult(chatMessage, null);
                        AppLogger.w("SendGroupFileMsgHandler","encrypted data is null");
                        return;
                    }
                    xmppMessage.setBody(encryptedData[0]);
                    MessageManager.addProperty(xmppMessage, "message.prop.security", chatMessage.getSecurity());
                    MessageManager.addProperty(xmppMessage, "message.prop.encryptVer", 1L); // 版本号
                    String akeyType = chatMessage.getAKeyType();
                    // An empty key type defaults to "akey.sw".
                    if(TextUtils.isEmpty(akeyType))akeyType = "akey.sw";
                    MessageManager.addProperty(xmppMessage, "message.prop.akey", akeyType);
                    if (encryptedData.length > 1) {
                        newRefBody = encryptedData[1];
                    }
                } else {
                    MessageManager.addProperty(xmppMessage, "message.prop.security", "plain");
                    xmppMessage.setBody(attachment.dumps(false));
                    if (!TextUtils.isEmpty(ref_body)) {
                        newRefBody = ref_body;
                    }
                }

                // Quote properties need uid, source and original body all present. No quoted
                // message head property is added here.
                if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src)
                        && !TextUtils.isEmpty(ref_body)) {
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_uid", ref_uid);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_src", ref_src);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_body", newRefBody);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_type", refBodyType);
                }

                AppLogger.i("SendGroupFileMsgHandler","send file with attachment: " + xmppMessage.getBody());
                String ctrlMsgType = chatMessage.getType();
                MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", ctrlMsgType);
                // 构建storage
                JSONObject jsonStorage = new JSONObject();
                JSONArray jsonKeys = new JSONArray();
                JSONArray jsonFiles = new JSONArray();
                // The storage property lists what was uploaded. File and audio list the main key
                // and file name, and a file also lists its thumbnail when it has a thumb key.
                // Image and video always list both, so keys are [key, thumbKey] and files are
                // [fileName, thumbFileName]. Other types list nothing.
                if ("file".equals(ctrlMsgType) || "audio".equals(ctrlMsgType)) {
                    jsonKeys.add(attachment.getKey());
                    jsonFiles.add(fileName);
                    if ("file".equals(ctrlMsgType) && !TextUtils.isEmpty(chatMessage.getAttachment().getThumbKey())) {
                        jsonKeys.add(chatMessage.getAttachment().getThumbKey());
                        jsonFiles.add(thumbFileName);
                    }
                    // With "encryption" security, the file at the source path plus ".encr" is
                    // deleted once it is listed.
                    if ("encryption".equals(chatMessage.getSecurity())) {
                        FileUtils.deleteFile(chatMessage.getAttachment().getSrcUri() + ".encr");
                    }
                } else if ("image".equals(ctrlMsgType) || "video".equals(ctrlMsgType)) {
                    jsonKeys.add(attachment.getKey());
                    jsonKeys.add(attachment.getThumbKey());
                    jsonFiles.add(fileName);
                    jsonFiles.add(thumbFileName);
                }
                jsonStorage.put("keys", jsonKeys);
                jsonStorage.put("files", jsonFiles);
                // size is the inherited totalUploadedSize.
                jsonStorage.put("size", totalUploadedSize);
                MessageManager.addProperty(xmppMessage, "message.prop.storage", jsonStorage.toJSONString());

                File file = new File(chatMessage.getAttachment().getSrcUri());
                // 文件不存在, 或者数据库中没找到
                if (!file.exists() || MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId()) == null) {
                    chatMessage.setStatus("error");
                    reporter.onSentResult(chatMessage, null);
                    return;
                }
                // Sent through the room's MultiUserChat, addressed to the room JID set above.
                muc.sendMessage(xmppMessage);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("SendGroupFileMsgHandler","send group file excp");
                // A failure queues the stanza for offline retry and skips the success report.
                MessageReliabilityWorker.getInstance().addOFFLineMessage(xmppMessage);
                return;
            }

            // Group sends report "success" as soon as sendMessage returns.
            chatMessage.setStatus("success");
            reporter.onSentResult(chatMessage, null);
        });
    }

    @Override
    protected AKeyManager.AttachEncryptInfo getEncryptInfo() {
        // Cached after the first call. The key data comes from the group and the stored
        // attachment's source path.
        if (encryptInfo == null) {
            String attachmentPathSub = chatMessage.getAttachment().getSrcUri();
            encryptInfo = AKeyManager.getInstance().getGroupAttachEncryptInfo(group, attachmentPathSub);
        }
        return encryptInfo;
    }
}
