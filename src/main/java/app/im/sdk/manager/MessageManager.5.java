package app.im.sdk.manager;

import app.util.Base64Codec;
import app.util.StringUtils;
import ak.database.DataBaseHelper;
import app.AppResources;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager {

    private HashMap<String, List<String>> articleUrlMap;

    private DataBaseHelper database = null;
    private boolean initialized2 = false;

    // lazily created singleton holder
    private static class InstanceHolder {
        /**
         * The JVM initializes this holder class once, on first access, so creating the instance
         * needs no locking.
         */
        static MessageManager instance = new MessageManager();
    }

    /**
     * Both paths are made canonical first, so "..", "." and symbolic links are resolved before
     * comparing. For example, folder "/data/img" with path "/data/img/../x" gives "/data/x", which
     * is rejected.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder == null ? "" : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a sibling such as "/data/img2/a" does not match
            // the base "/data/img". As a result, a path equal to the folder itself is also
            // rejected. A null folder is treated as the current directory.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // If canonicalization fails, the path counts as outside, and every caller then drops
            // the whole message.
            return false;
        }
    }

    /**
     * Reply data is attached only when ref uid, ref src and ref body are all non-empty. When
     * attached, it replaces any attachment already on the message.
     */
    private static void attachReplyInfo(ChatMessage message, String refUid, String refSrc, String refBody, String refType, String refMsgHead) {

        boolean has_reply_text = (!TextUtils.isEmpty(refUid)) && (!TextUtils.isEmpty(refSrc)) && (!TextUtils.isEmpty(refBody));

        if (has_reply_text) {
            AppLogger.i("MessageManager", "recv reply-message and package local message.");
            // The referenced type is taken from the property first, then from the locally stored
            // message with that unique id, and "file" is the last fallback.
            if (TextUtils.isEmpty(refType)) {
                ChatMessage replyMsg = getInstance().getOneMessageByUniqueId(refUid);
                if (replyMsg != null) {
                    refType = replyMsg.getType();
                    AppLogger.i("MessageManager", "find local replyMsg, and its type is " + refType);
                }
            }
            // default to the file type
            if (TextUtils.isEmpty(refType)) {
                refType = "file";
                AppLogger.i("MessageManager", "not find local replyMsg, default type is file");
            }

            Attachment replyAtt = new Attachment();
            replyAtt.setRefUid(refUid);
            replyAtt.setRefSrc(refSrc);
            replyAtt.setRefMsgType(refType);
            if (!TextUtils.isEmpty(refMsgHead)) {
                replyAtt.setRefMsgHead(StringUtils.hexString2Bytes(refMsgHead));
            }
            // If the referenced body parses as an Attachment, it is re-serialized with
            // dumps(false). Otherwise the text is stored unchanged.
            Attachment tempAtt = Attachment.loads(refBody);
            if (tempAtt != null) {
                String replyMsgBody = tempAtt.dumps(false);
                AppLogger.i("MessageManager", "reference message body:" + replyMsgBody);
                replyAtt.setRefBody(replyMsgBody);
            } else {
                replyAtt.setRefBody(refBody);
            }
            message.setAttachment(replyAtt);
        }
    }

    /**
     * Builds a ChatMessage from a text-like stanza (text, card, articles, webpage). Any exception
     * inside is caught at the end and the message is dropped as null.
     */
    private static ChatMessage parseTxtMessage(Message raw) {
        if (raw == null) {
            AppLogger.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        try {
            String from = getJid(raw, true);
            String sourceHD = getResource(raw);

            // customer service messages use the common customerservice jid
            if (from.contains("customerservice")) {
                from = StringUtils2.getJidByName("customerservice");
            }

            Map<String, Object> properties = JivePropertiesManager.getProperties(raw);
            String UniqueId = (String) properties.get("message.prop.id");
            long encryVer = -1;
            ChatMessage msg = new ChatMessage();
            // Header
            String msgType = (String) properties.get("message.prop.ctrl.msgtype");
            String time = (String) properties.get("message.prop.time");
            String destroy = (String) properties.get("message.prop.destroy");
            String security = (String) properties.get("message.prop.security");
            String chatType = (String) properties.get("message.prop.chattype");
            String timestamp = (String) properties.get("message.prop.timestamp");
            String source_device = (String) properties.get("message.prop.source_device");
            String ref_uid = (String) properties.get("message.prop.ref_uid");
            String ref_src = (String) properties.get("message.prop.ref_src");
            String ref_body = (String) properties.get("message.prop.ref_body");
            String ref_original_msg_head = (String) properties.get("message.prop.ref_original_msg_head");
            String ref_original_msg_type = (String) properties.get("message.prop.ref_original_msg_type");
            String seqNo = (String) properties.get("message.prop.seqNo");
            // A missing seqNo becomes "-1", so the parse below yields -1. A non-numeric value is
            // logged and also leaves -1.
            if (null == seqNo) {
                seqNo = "-1";
            }
            String with = (String) properties.get("message.prop.with");

            // encryptVer may arrive as a Long or a String. Any other type, or no value, keeps -1.
            Object temp = properties.get("message.prop.encryptVer");
            if (temp instanceof Long) {
                encryVer = (Long) temp;
            } else if (temp instanceof String){
                encryVer = Long.parseLong((String) temp);
            }

            // time must be settled before timestamp, because a missing timestamp is derived from
            // it.
            if (time == null || time.length() == 0) {
                // 默认当前时间
                time = TimeUtils.getCurDateStr();
                // 给予一个错误警告
                AppLogger.w("MessageManager", "time is error!  local time:" + time);
            }
            //timestamp
            if (timestamp == null || timestamp.isEmpty()) {
                timestamp = TimeUtils.dateToStr(time);
            }
            msg.setTime(time);
            msg.setTimestamp(timestamp);
            // The local part of the JID decides direction. For example, "alice@host/phone" gives
            // "alice", which is compared to the configured username.
            String user_from = from.split("@")[0];
            boolean isSelfSend = AppConfigManager.getInstance().getUsername().equals(user_from);
            if (isSelfSend) {
                msg.setDir("send_message");
                msg.setReadStatus("read");
            } else {
                msg.setDir("recv_message"); // default is "recv_message"
            }

            // For received messages the peer is the sender. For self-sent ones the "with" property
            // is kept, since the sender is the local user.
            boolean use_from = !isSelfSend;
            if (use_from) with = from;

            // Use source device when current is null.
            if (sourceHD == null || sourceHD.equals("")) {
                if (AkeyChatUtils.isAKeyAssistant(from)) {
                    sourceHD = "";
                } else {
                    sourceHD = source_device;
                }
            }
            msg.setUniqueId(UniqueId);
            msg.setFrom(from);
            msg.setFromHD(sourceHD);
            msg.setWith(with);
            msg.setDestroy(destroy);
            msg.setChatType(chatType);
            long nSeqNo = -1;
            try {
                nSeqNo = Long.parseLong(seqNo);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("MessageManager", "this message is:" + raw.toXML());
            }

            msg.setmSeqNO(nSeqNo);

            boolean isEncry = security.contains("encryption");
            setSecurity(msg, isEncry);
            String realBody;
            String refMsgHead = null;
            if (isEncry) {
                String akey = (String) properties.get("message.prop.akey");
                // A missing akey, or one containing "null", marks a sender that did not encrypt
                // with an akey, so the body is kept as received.
                if (akey == null || akey.contains("null")) {
                    AppLogger.i("MessageManager", "recv encr message from old app ver  user");
                    realBody = raw.getBody();
                    msg.setSecurity(security);
                    if (TextUtils.isEmpty(ref_body)) ref_body = null;
                } else {
                    AppLogger.i("MessageManager", "recv encryption message and akey online, decrypt it,ver:"+encryVer);
                    // Version 1 bodies are Base64-encoded E2EMessage protobufs. decryptSingle
                    // returns the body, then optionally the reference body and the reference head.
                    // A null result drops the message.
                    if (1 == encryVer) {
                        msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(raw.getBody())));
                        msg.setEncryptVer(encryVer);
                        User fromUser = UserManager.getInstance().getUserInfoByName(with.split("@")[0],true,false);

                        String[] result = AKeyManager.getInstance().decryptSingle(fromUser, msg, ref_body,ref_original_msg_head);
                        if(result == null){
                            AppLogger.w("MessageManager","decrypt msg failed or excp");
                            return null;
                        }
                        realBody = result[0];

                        if(result.length > 1){
                            ref_body = result[1];
                        }else{
                            ref_body = null;
                        }

                        if (result.length > 2) {
                            refMsgHead = result[2];
                        }
                    } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                        User fromUser;
                        if (!isSelfSend) {
                            fromUser = UserManager.getInstance().getUserInfoByName(user_from);
                        } else {
                            fromUser = UserManager.getInstance().getUserMe();
                        }
                        realBody = AKeyManager.getInstance().decryptData(fromUser, raw.getBody(), akey).trim();
                        ref_body = !TextUtils.isEmpty(ref_body) ? AKeyManager.getInstance().decryptData(fromUser, ref_body, akey).trim(): null;
                    } else {
                        AppLogger.i("MessageManager", "receive encryption message and akey offline, save the raw data.");
                        realBody = raw.getBody();
                        msg.setSecurity("raw_encryption");
                        msg.setStatus("hide");
                        ref_body = TextUtils.isEmpty(ref_body) ? null : ref_body;
                    }
                    msg.setSecurity(security);
                } // end if( akey == null || akey.contains("null"))
            } else {
                // isEncry == false
                realBody = raw.getBody();
                if (TextUtils.isEmpty(ref_body)) ref_body = null;
                msg.setSecurity(security);
            }
            msg.setContent(realBody);

            // filter card info
            if("card".equals(msgType)){
                msg.setType("card");
                msg.loadsCardInfo(realBody);
            }else if("articles".equals(msgType)){
                msg.setType("articles");
            }else if("webpage".equals(msgType)){
                msg.loadShareInfoFromContent(msg.getContent());
                msg.setType(msgType);
            }else{
                msg.setType("text");
            }

            if (!"raw_encryption".equals(msg.getSecurity())) {
                msg.setStatus("success");
                AppLogger.i("MessageManager","get message status success");
            }

            // This runs after decryption so that the reply info receives the decrypted reference
            // body and head.
            attachReplyInfo(msg, ref_uid, ref_src, ref_body, ref_original_msg_type, refMsgHead);

            getInstance().handleTopicInText(msg.getContent(),msg.getWith(),msg.getChatType());

            return msg;
        } catch (Exception e) {
            AppLogger.e("MessageManager", "parse received txt-like message error.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 处理文件消息
     * 支持的文件型消息: 图片 音频 文件 视频
     * 注意: 加密的文件消息需要先解密
     */
    private static ChatMessage parseFileMessage(Message message) {
        if (message == null) {
            AppLogger.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        String from = getJid(message, true);
        // Customer-service messages never take the stanza resource. They fall back to
        // source_device, as do other senders without a resource.
        String sourceHD = null;
        if (!from.contains("customerservice")) {
            sourceHD = getResource(message);
        }

        // customer service messages use the common customerservice jid
        if (from.contains("customerservice")) {
            from = StringUtils2.getJidByName("customerservice");
        }

        //Header
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String time = (String) properties.get("message.prop.time");
        String destroy = (String) properties.get("message.prop.destroy");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String uniqueId = (String) properties.get("message.prop.id");
        String timestamp = (String) properties.get("message.prop.timestamp");
        String source_device = (String) properties.get("message.prop.source_device");
        String ref_uid = (String) properties.get("message.prop.ref_uid");
        String ref_src = (String) properties.get("message.prop.ref_src");
        String ref_body = (String) properties.get("message.prop.ref_body");
        String ref_original_msg_head = (String) properties.get("message.prop.ref_original_msg_head");
        String ref_original_msg_type = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNo = (String) properties.get("message.prop.seqNo");
        String with = (String) properties.get("message.prop.with");

        if (sourceHD == null || sourceHD.equals("")) {
            if (!AkeyChatUtils.isAKeyAssistant(from)) {
                sourceHD = source_device;
            }
        }

        Object temp = properties.get("message.prop.encryptVer");
        long encryVer = -1;
        if(temp instanceof Long){
            encryVer = (Long) temp;
        }else if(temp instanceof String){
            encryVer = Long.parseLong((String) temp);
        }

        ChatMessage msg = new ChatMessage();
        boolean isSelfSend = AppConfigManager.getInstance().getUsername().equals(
                from.split("@")[0]);
        String realBody;
        if (isSelfSend) {
            msg.setDir("send_message");
            msg.setReadStatus("read");
        } else {
            msg.setDir("recv_message");
        }
        if (!isSelfSend) with = from;
        msg.setUniqueId(uniqueId);
        msg.setFrom(from);
        msg.setFromHD(sourceHD);
        msg.setWith(with);
        msg.setDestroy(destroy);
        msg.setChatType(chatType);
        long nSeqNo = -1;
        try {
            // A null seqNo also throws NumberFormatException here, so a missing value ends as -1.
            nSeqNo = Long.parseLong(seqNo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
        }

        msg.setmSeqNO(nSeqNo);
        String ref_msg_head = null;
        // File msg Encry
        if (security.contains("encryption")) {
            try {
                String akey = (String) properties.get("message.prop.akey");
                if (akey == null || akey.contains("null")) {
                    AppLogger.i("MessageManager", "recv encr file message from old app ver user");
                    realBody = message.getBody();
                    if (TextUtils.isEmpty(ref_body)) {
                        ref_body = null;
                        ref_msg_head = null;
                    }
                } else {
                    AppLogger.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                    if (1 == encryVer) {
                        msg.setEncryptVer(encryVer);

                        msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                        User fromUser = UserManager.getInstance().getUserInfoByName(with.split("@")[0],true,false);

                        String[] result = AKeyManager.getInstance().decryptSingle(fromUser,msg,ref_body,ref_original_msg_head);
                        if(null == result){
                            AppLogger.w("MessageManager","we get attach single msg but decrypt failed");
                            return null;
                        }
                        realBody = result[0];
                        if(result.length > 1){
                            ref_body = result[1];
                        }else {
                            ref_body = null;
                        }

                        if (result.length > 2) {
                            ref_msg_head = result[2];
                        } else {
                            ref_msg_head = null;
                        }

                    } else {
                        if (AKeyManager.getInstance().getWorkingAKey() != null) {
                            User fromUser;
                            if (!isSelfSend) {
                                fromUser = UserManager.getInstance().getUserInfoByName(from.split("@")[0]);
                            } else {
                                fromUser = UserManager.getInstance().getUserMe();
                            }
                            realBody = AKeyManager.getInstance().decryptData(fromUser,message.getBody(), akey);
                            ref_body = !TextUtils.isEmpty(ref_body) ? AKeyManager.getInstance().decryptData(fromUser, ref_body, akey) : null;

                        } else {
                            AppLogger.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                            realBody = message.getBody();
                            msg.setStatus("hide");
                            ref_body = TextUtils.isEmpty(ref_body) ? null : ref_body;
                            ref_msg_head = null;
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.e("MessageManager", "decrypt the received file message error.");
                e.printStackTrace();
                return null;
            }
        } else {
            realBody = message.getBody();
            ref_body = !TextUtils.isEmpty(ref_body) ? ref_body : null;
            ref_msg_head = null;
        }
        // End File Msg Encry

        boolean isEncryptedFile = security.equals("encryption");
        setSecurity(msg, isEncryptedFile);
        msg.setContent(realBody);

        if (time == null || time.length() == 0) {
            // 默认当前时间
            time = TimeUtils.getCurDateStr();
            // 给予一个错误警告
            AppLogger.e("MessageManager", "time is error!  local time:" + time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = TimeUtils.dateToStr(time);
        }

        msg.setTime(time);
        msg.setTimestamp(timestamp);
        msg.setType(msgType);


        // The attachment is parsed only when the message is not raw_encryption. A body that does
        // not parse as an Attachment drops the message.
        if (!"raw_encryption".equals(msg.getSecurity())) {

            AppLogger.i("MessageManager", "recv file handler content " + realBody);
            Attachment att = Attachment.loads(realBody);
            AppLogger.i("MessageManager", "recv file handler content,att: " + att);
            if (null == att) {
                AppLogger.w("MessageManager", "att is null");
                return null;
            }

            fillReplyInfo(msg, att, ref_uid, ref_src, ref_body, ref_original_msg_type, ref_msg_head);

            // Images and videos return early with their attachment and success status. Audio and
            // file fall through to the shared tail below.
            if ("image".equals(msgType) || "video".equals(msgType)) {

                if (att.getAntiShot() != 1) {
                    // 不需要保存原文URI
                    att.setOriginUri("");
                }

                String dir = msg.getDir();
                String filePath;
                boolean isVideo = "video".equals(msgType);
                if (isVideo) {
                    filePath = FileUtils.getVideoPathByWith(with);
                    // 修改通知
                    if ("recv_message".equals(dir)) {
                        // The visible content becomes a localized placeholder, while the parsed
                        // attachment carries the actual media data.
                        msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_video));
                    } else {
                        msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_video));
                    }
                    // The attachment key comes from the received body, so the built path is
                    // checked against the chat's video folder before it is stored as the source
                    // URI.
                    String srcUri = filePath + att.getKey() + ".decr";
                    if (!isInsideFolder(filePath, srcUri)) {
                        AppLogger.w("MessageManager", "invalid attachment key");
                        return null;
                    }
                    att.setSrcUri(srcUri);
                } else {
                    filePath = FileUtils.getImagePathByWith(with);
                    // 修改通知
                    int textLen = att.getOriginTextLen();
                    // A non-zero origin text length marks a burn message, which gets its own
                    // placeholder text.
                    if (textLen != 0) {
                        if ("recv_message".equals(dir)) {
                            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_burn_message));
                        } else {
                            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_burn));
                        }
                    } else {
                        if ("recv_message".equals(dir)) {
                            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_picture));
                        } else {
                            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_picture));
                        }
                    }
                    // With anti-shot set to 1, the local source file is named after the origin key
                    // instead of the display key.
                    String srcUri = filePath + ImageUtils.getLocalSrcImageNameByKey(att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey());
                    if (!isInsideFolder(filePath, srcUri)) {
                        AppLogger.w("MessageManager", "invalid attachment key");
                        return null;
                    }
                    att.setSrcUri(srcUri);
                }
                // The thumb key is passed through decreaseFileNameLength before the path is built,
                // and that result is what gets checked against the folder.
                String thumbUri = filePath + ImageUtils.decreaseFileNameLength(att.getThumbKey()) + ".decr";
                if (!isInsideFolder(filePath, thumbUri)) {
                    AppLogger.w("MessageManager", "invalid attachment thumb key");
                    return null;
                }
                att.setThumbUri(thumbUri);

                msg.setAttachment(att);
                msg.setStatus("success");
                return msg;
            } else if ("audio".equals(msgType)) {
                if (isSelfSend) {
                    msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_voice));
                } else {
                    msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_voice));
                }
            } else if ("file".equals(msgType)) {
                if ("recv_message".equals(msg.getDir())) {
                    msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_file));
                } else {
                    msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_file));
                }

                // 接收到文件立刻更新文件为未下载状态
                att.setFileStatus("undownload");
                // Generate thumbnail file path
                if(!TextUtils.isEmpty(att.getThumbKey())){
                    String userFilePath = FileUtils.getUserFilePath();
                    if(security.equals("encryption")){
                        // Only security values exactly "encryption" (with ".decr") or "plain" get
                        // a thumb URI. Any other value leaves it unset.
                        String uri = userFilePath + att.getThumbKey() + ".decr";
                        if (!isInsideFolder(userFilePath, uri)) {
                            AppLogger.w("MessageManager", "invalid attachment thumb key");
                            return null;
                        }
                        att.setThumbUri(uri);
                    }else if(security.equals("plain")){
                        String uri = userFilePath + att.getThumbKey();
                        if (!isInsideFolder(userFilePath, uri)) {
                            AppLogger.w("MessageManager", "invalid attachment thumb key");
                            return null;
                        }
                        att.setThumbUri(uri);
                    }
                }
            } else {
                // 未知类型不接收
                AppLogger.i("MessageManager", "RECV A UNKWON");
                return null;
            }
            msg.setAttachment(att);
        }

        if (!"raw_encryption".equals(msg.getSecurity()))
            msg.setStatus("success");
        return msg;
    }

    /**
     * Turns a screenshot notice into a plain "tips" message. The body selects the variant:
     * "single_chat", "unstable_chat" or "burn_message".
     */
    public static ChatMessage parseSingleScreenShotMessage(Message message) {

        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String uniqueId = (String) properties.get("message.prop.id");
        ChatMessage msg = new ChatMessage();

        String from = getJid(message, true);

        //Header
        String time = (String) properties.get("message.prop.time");
        String timestamp = (String) properties.get("message.prop.timestamp");
        String body =  message.getBody();
        String seqNo = (String) properties.get("message.prop.seqNo");
        long nSeqNo = -1;
        try {
            // A missing or non-numeric seqNo is logged and leaves -1.
            nSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
        }
        msg.setmSeqNO(nSeqNo);

        boolean isSelfSend = AppConfigManager.getInstance().getUsername().equals(
                from.split("@")[0]);
        String with;
        // For self-sent notices the peer comes from the "with" property; otherwise it is the
        // sender.
        with = isSelfSend ? (String) properties.get("message.prop.with") : from;

        // For any other body, only seqNo, timestamp and status are set on the message.
        if ("single_chat".equals(body)) {
            msg.setUniqueId(uniqueId);
            msg.setDir("recv_message");
            msg.setFrom(from);
            msg.setWith(with);
            AppLogger.i("MessageManager","recv one screen shot,with:"+with.length());
            msg.setType("tips");
            msg.setDestroy("never_burn");
            msg.setChatType("single");
            msg.setTime(time);
            msg.setSecurity("plain");
        } else if ("unstable_chat".equals(body)) {
            msg.setUniqueId(uniqueId);
            msg.setDir("recv_message");
            msg.setFrom(from);
            msg.setWith(with);
            msg.setType("tips");
            msg.setDestroy("never_burn");
            msg.setChatType("unstable");
            msg.setSecurity("plain");
            msg.setTime(time);
            String unstableOwner = (String) properties.get("message.prop.unstablechatowner");
            msg.setUnStableChatOwner(unstableOwner);

        } else if ("burn_message".equals(body)) {
            msg.setUniqueId(uniqueId);
            msg.setDir("recv_message");
            msg.setFrom(from);
            msg.setWith(with);
            msg.setChatType("single");
            msg.setType("tips");
            msg.setDestroy("never_burn");
            msg.setSecurity("plain");
            msg.setTime(time);
        }
        //timestamp
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = TimeUtils.dateToStr(time);
        }
        msg.setTimestamp(timestamp);

        if ("single_chat".equals(body)) {
            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_recv_a_screenshot_single));
        } else if ("unstable_chat".equals(body)) {
            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_recv_a_screenshot_unstable));
        } else if ("burn_message".equals(body)) {
            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_recv_a_screenshot_burn));
        }
        // This runs after the variant text is set, so a self-sent notice always ends with
        // direction "send_message" and the "you sent a screenshot" text.
        if (isSelfSend) {
            msg.setDir("send_message");
            msg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_screenshot));
        }

        msg.setStatus("success");
        return msg;
    }
}
