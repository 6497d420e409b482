package ak.im.sdk.manager;

import ak.database.DataBaseHelper;
import app.AppResources;
import app.im.module.AKey;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.util.Base64Codec;
import app.util.StringUtils;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;
import java.io.File;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.Jid;

/**
 * Static helpers that turn XMPP messages carrying Jive properties into ChatMessage objects, or
 * null when a message is dropped.
 */
public class ChatHistoryManager {
    private DataBaseHelper dataBaseHelper = null;

    public static ChatMessage parseGroupScreenShotMessage(org.jivesoftware.smack.packet.Message message) {
        Map<String, Object> props = JivePropertiesManager.getProperties(message);
        String from = getJid(message, true);
        String destJid = (String) props.get("message.prop.with");
        String time = (String) props.get("message.prop.time");
        String chat_type = (String) props.get("message.prop.chattype");
        String idHead = (String) props.get("message.prop.id");
        String timestamp = (String) props.get("message.prop.timestamp");
        String seqNo = (String) props.get("message.prop.seqNo");
        long mSeqNo;
        String body = message.getBody();
        try {
            // A missing or non-numeric seqNo, including null, is caught and stored as -1.
            mSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            com.google.a.a.a.a.a.a_2.printStackTrace(e);
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
            mSeqNo = -1;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setUniqueId(idHead);
        chatMessage.setDir("recv_message");
        chatMessage.setFrom(from);
        chatMessage.setWith(destJid);
        chatMessage.setType("tips");
        chatMessage.setDestroy("never_burn");
        chatMessage.setChatType(chat_type);
        chatMessage.setSecurity("plain");
        // Any other body leaves the content unset and keeps the chat type from the property.
        if ("group_chat".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_recv_a_screenshot_group));
        } else if ("burn_message".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_recv_a_screenshot_burn));
        }
        chatMessage.setStatus("success");
        // Time must be filled before timestamp, because a missing timestamp is derived from time.
        // That time may itself be the local clock.
        if (time == null || time.length() == 0) {
            time = TimeUtils.getCurDateStr();
            AppLogger.e("MessageManager", "time is error!  local time:" + time);
        }
        if ((timestamp == null) || (timestamp.isEmpty())) {
            timestamp = TimeUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        return chatMessage;
    }

    public static String getJid(Stanza stanza, boolean flag) {
        return getJid(stanza.getFrom(), flag);
    }

    public static String getJid(Jid from, boolean flag) {
        String jid = from.toString();
        if (!flag) {
            return jid;
        }
        if (jid.contains("@conference.") && jid.contains("/")) {
            return StringUtils2.getJidByName(jid.split("/")[1]);
        }
        return jid.split("/")[0];
    }

    public static String getResource(Stanza stanza) {
        Jid from = stanza.getFrom();
        if (from == null) {
            return null;
        } else {
            // Returns only the segment after the first "/", e.g. "a@h/r1/x" gives "r1". Returns
            // null when there is no sender or no resource.
            String s = from.toString();
            if (s.contains("/")) {
                return s.split("/")[1];
            }
            return null;
        }
    }

    public static Object getProperty(Stanza stanza, String s) {
        return JivePropertiesManager.getProperty(stanza, s);
    }

    public static void addProperty(Stanza stanza, String s, Object o) {
        JivePropertiesManager.addProperty(stanza, s, o);
    }

    public static String getStringProperty(Stanza stanza, String s) {
        return (String) getProperty(stanza, s);
    }

    private static ChatMessage parseMessage(org.jivesoftware.smack.packet.Message message) {
        Map<String, Object> props = JivePropertiesManager.getProperties(message);
        String from = getJid(message, true);
        String myID = AccountManager2.getInstance().getUsername();
        String myName = from.split("@")[0];
        String time = (String) props.get("message.prop.time");
        String destJid = (String) props.get("message.prop.with");
        String destroy = (String) props.get("message.prop.destroy");
        String attention = (String) props.get("message.prop.attention");
        final String security = (String) props.get("message.prop.security");
        String chat_type = (String) props.get("message.prop.chattype");
        final String type = (String) props.get("message.prop.ctrl.msgtype");
        String idHead = (String) props.get("message.prop.id");
        String akey = (String) props.get("message.prop.akey");
        String timestamp = (String) props.get("message.prop.timestamp");
        String at_jids = (String) props.get("message.prop.at");
        String sourceDevice = (String) props.get("message.prop.source_device");
        String ref_uid = (String) props.get("message.prop.ref_uid");
        String ref_src = (String) props.get("message.prop.ref_src");
        String ref_body = (String) props.get("message.prop.ref_body");
        String ref_original_msg_head = (String) props.get("message.prop.ref_original_msg_head");
        String ref_original_msg_type = (String) props.get("message.prop.ref_original_msg_type");
        String seqNo = (String) props.get("message.prop.seqNo");
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setUniqueId(idHead);
        long encryptVer = 1;
        // The sender's local part is compared with the own username. Messages from another of the
        // own devices are stored as sent and already read.
        boolean isMe = myID.equals(myName); // if from me?
        if (isMe) {
            chatMessage.setDir("send_message");
            chatMessage.setReadStatus("read");
        } else {
            chatMessage.setDir("recv_message");
        }
        // Accepts either a Long or a numeric String. Anything else, including an absent property,
        // becomes -1, which routes an encrypted message to the per-user key branch rather than the
        // group E2E branch.
        Object encryptVerTmp = props.get("message.prop.encryptVer");
        if (encryptVerTmp instanceof Long) {
            encryptVer = ((Long) encryptVerTmp).longValue();
        } else if (encryptVerTmp instanceof String) {
            encryptVer = Long.parseLong((String) encryptVerTmp);
        } else {
            encryptVer = -1;
        }
        long mSeqNo;
        try {
            mSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            com.google.a.a.a.a.a.a_2.printStackTrace(e);
            AppLogger.w("MessageManager", "this message is:" + message.toXML());
            mSeqNo = -1;
        }
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setFrom(from);
        chatMessage.setWith(destJid);
        chatMessage.setDestroy(destroy);
        chatMessage.setmAttention(attention);
        chatMessage.setFromHD(sourceDevice);
        // An "attention" message replaces any received at list with just the own username. For
        // example, user "bob" gives ["bob"].
        if ("attention".equals(attention))
            at_jids = "[\"" + AccountManager2.getInstance().getUsername() + "\"]";
        try {
            // If parsing fails, the at list is left unset and parsing continues.
            JSONArray mAtWhoArrayList = (JSONArray) JSONArray.parse(at_jids);
            chatMessage.setmBeAtJidsList(mAtWhoArrayList);
        } catch (JSONException e) {
            AppLogger.w("MessageManager", "receive one at_message,parse be at jids failed");
        }
        chatMessage.setChatType(chat_type);
        boolean isE2e;
        chatMessage.setSecurity(security);
        isE2e = "encryption".equals(chatMessage.getSecurity());
        setSecurity(chatMessage, isE2e);
        // Placeholder content until decryption or the plain body replaces it.
        chatMessage.setContent("");
        String refBody = null;
        String refMsgHead = null;
        if (time == null || time.length() == 0) {
            time = TimeUtils.getCurDateStr();
            AppLogger.e("MessageManager", "time is error!  local time:" + time);
        }
        if ((timestamp == null) || (timestamp.isEmpty())) {
            timestamp = TimeUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setType(type);
        // A missing security property is only logged. The message then takes the not-encrypted
        // branch.
        if (security == null) {
            AppLogger.w("MessageManager", "this illegal message" + message.toXML());
        }
        String content;
        // Every failure on this path returns null, so the message is dropped: unknown sender,
        // unknown group, null decrypt result, missing binding ID, or any exception while parsing
        // or decrypting.
        if (isE2e) {// 是密文,解密
            try {
                // version 1 messages carry an E2E payload
                boolean isE2eVersion = encryptVer == 1;
                User srcUser;
                if (isMe) {
                    srcUser = UserManager.getInstance().getUserMe();
                } else {
                    srcUser = UserManager.getInstance().getUserInfoByName(myName, isE2eVersion, !isE2eVersion);
                }
                // destJid must be non-null here. Its part before "@", or the whole string if there
                // is no "@", is used as the group's simple name.
                Group g = GroupManager.getInstance().getGroupBySimpleName(destJid.split("@")[0]);
                if (srcUser == null) {
                    AppLogger.w("MessageManager", "this guy do not in this group,ignore this message" + message.toXML());
                    return null;
                } else if (g == null) {
                    AppLogger.w("MessageManager", "g is null so will ignore this msg");
                    return null;
                } else {
                    chatMessage.setSecurity(security);
                    if (isE2eVersion) {
                        encryptVer = 1;
                        chatMessage.setEncryptVer(encryptVer);
                        chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                        // Element 0 is the message content. Elements 1 and 2, the quoted body and
                        // quoted head, are present only when the array is long enough.
                        String[] decryptComponent = AKeyManager.getInstance().decryptGroup(g, chatMessage, ref_body, ref_original_msg_head);
                        if (decryptComponent == null) {
                            AppLogger.w("MessageManager", "encrypted data is null so ignore this msg");
                            return null;
                        }
                        content = decryptComponent[0];
                        if (decryptComponent.length > 1) {
                            refBody = decryptComponent[1];
                        }
                        if (decryptComponent.length > 2) {
                            refMsgHead = decryptComponent[2];
                        }
                    } else {
                        if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())) {
                            AppLogger.i("MessageManager", "receive encryption file message but no binding, ignore it." + message.toXML());
                            return null;
                        }
                        //接收密文消息
                        String body = null;
                        // Without a working key, the received ciphertext is kept as the content
                        // and the message is marked raw_encryption and hidden instead of being
                        // dropped.
                        if (AKeyManager.getInstance().getWorkingAKey() != null) {
                            body = AKeyManager.getInstance().decryptData(srcUser, message.getBody(), akey).trim();
                            if (!TextUtils.isEmpty(ref_body)) {
                                refBody = AKeyManager.getInstance().decryptData(srcUser, ref_body, akey).trim();
                            }
                        } else {
                            AppLogger.w("MessageManager", "working key is null parse g file");
                            body = message.getBody();
                            chatMessage.setSecurity("raw_encryption");
                            chatMessage.setStatus("hide");
                            if (!TextUtils.isEmpty(ref_body)) {
                                refBody = ref_body;
                            }
                        }
                        content = body;
                    }
                }
            } catch (Exception e) {
                com.google.a.a.a.a.a.a_2.printStackTrace(e);
                return null;
            }
        } else {
            chatMessage.setSecurity(security);
            content = message.getBody();
            AppLogger.i("MessageManager", "not encryption");
            if (!TextUtils.isEmpty(ref_body)) {
                refBody = ref_body;
            }
        }
        chatMessage.setContent(content);
        if (!"raw_encryption".equals(security)) {
            Attachment att = Attachment.loads(content);
            // Content that does not load as an Attachment drops the whole message.
            if (att == null) {
                AppLogger.w("MessageManager", "att is null");
                return null;
            }
            // Reply data is attached only when uid, source and body are all non-empty. "replyMe"
            // is set when the local part of ref_src equals the logged-in username.
            if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(refBody)) {
                String mLoginSrc = AccountManager2.getInstance().getUsername();
                if (mLoginSrc.equals(ref_src.split("@")[0])) {
                    chatMessage.setReplyInfo("replyMe");
                }
                fillReplyInfo(chatMessage, att, ref_uid, ref_src, refBody, ref_original_msg_type, refMsgHead);
            }
            // destJid is passed to the media path helpers below, so it must pass isFileName before
            // any path is built.
            if (("image".equals(type) || "video".equals(type) || "audio".equals(type)) && !isFileName(destJid)) {
                AppLogger.w("MessageManager", "illegal with:" + destJid);
                return null;
            }
            if ("image".equals(type) || "video".equals(type)) {
                // The origin URI is kept only for anti-shot attachments (antiShot == 1).
                if (att.getAntiShot() != 1) {
                    att.setOriginUri("");
                }
                String conetnt = "";
                String imageFilePath = "";
                if ("video".equals(type)) {
                    imageFilePath = FileUtils.getVideoPathByWith(destJid);
                    if ("recv_message".equals(chatMessage.getDir()))
                        conetnt = StringUtils2.getStrByResId(AppResources.StringKeys.get_a_video);
                    else
                        conetnt = StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_video);

                    if (!isFileName(att.getKey())) {
                        AppLogger.w("MessageManager", "illegal attachment key:" + att.getKey());
                        return null;
                    }
                    // For example, key "k1" gives "<video dir for destJid>k1.decr".
                    att.setSrcUri(FileUtils.getVideoPathByWith(destJid) + att.getKey() + ".decr");
                } else {
                    // A non-zero originTextLen labels the image as a burn message rather than a
                    // picture.
                    if (att.getOriginTextLen() != 0) {
                        if ("recv_message".equals(chatMessage.getDir()))
                            conetnt = StringUtils2.getStrByResId(AppResources.StringKeys.get_a_burn_message);
                        else
                            conetnt = StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_burn);
                    } else {
                        if ("recv_message".equals(chatMessage.getDir()))
                            conetnt = StringUtils2.getStrByResId(AppResources.StringKeys.get_a_picture);
                        else
                            conetnt = StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_picture);
                    }
                    imageFilePath = FileUtils.getImagePathByWith(destJid);
                    // Anti-shot images name the local source file by the origin key, and all other
                    // images by the normal key.
                    String decryptedSrcImge = ImageUtils.getLocalSrcImageNameByKey(att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey());
                    if (!isFileName(decryptedSrcImge)) {
                        AppLogger.w("MessageManager", "illegal attachment key:" + decryptedSrcImge);
                        return null;
                    }
                    att.setSrcUri(FileUtils.getImagePathByWith(destJid) + decryptedSrcImge);
                }
                String decrypted_thumb_name = ImageUtils.getLocalSrcImageNameByKey(att.getThumbKey());
                if (!isFileName(decrypted_thumb_name)) {
                    AppLogger.w("MessageManager", "illegal thumb key:" + decrypted_thumb_name);
                    return null;
                }
                // For video the thumbnail goes under the video directory, because imageFilePath
                // was set in the video branch. For example, thumb name "t1" gives "<dir>t1.decr".
                String thumbUri = imageFilePath + decrypted_thumb_name + ".decr";
                chatMessage.setContent(conetnt);
                att.setThumbUri(thumbUri);
                chatMessage.setAttachment(att);
                chatMessage.setStatus("success");
                // Media messages return here with status success and skip the shared tail below.
                return chatMessage;
            } else if ("audio".equals(type)) {
                if ("recv_message".equals(chatMessage.getDir()))
                    chatMessage.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_voice));
                else
                    chatMessage.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_voice));
                if (!isFileName(ImageUtils.getLocalSrcImageNameByKey(att.getKey()))) {
                    AppLogger.w("MessageManager", "illegal attachment key:" + att.getKey());
                    return null;
                }
                // Encrypted audio gets a ".decr" suffix and plain audio does not. Any other
                // security value leaves srcUri unset.
                if ("encryption".equals(security)) {
                    String decrypted_voice_name = ImageUtils.getLocalSrcImageNameByKey(att.getKey());
                    String voiceSrcPath = FileUtils.getAudioPathByWith(destJid) + decrypted_voice_name + ".decr";
                    att.setSrcUri(voiceSrcPath);
                } else if ("plain".equals(security)) {
                    String decrypted_voice_name = ImageUtils.getLocalSrcImageNameByKey(att.getKey());
                    String voiceSrcPath = FileUtils.getAudioPathByWith(destJid) + decrypted_voice_name;
                    att.setSrcUri(voiceSrcPath);
                } else {
                    AppLogger.w("MessageManager", "other security type:" + security);
                }
            } else if ("file".equals(type)) {
                if ("recv_message".equals(chatMessage.getDir()))
                    chatMessage.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.get_a_file));
                else
                    chatMessage.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_file));
                // Files always start as undownload. A thumbnail path is set only when a thumb key
                // exists, and only for encryption or plain security.
                att.setFileStatus("undownload");
                if (!TextUtils.isEmpty(att.getThumbKey())) {
                    String decrypted_thumb_name = ImageUtils.getLocalSrcImageNameByKey(att.getThumbKey());
                    if (!isFileName(decrypted_thumb_name)) {
                        AppLogger.w("MessageManager", "illegal thumb key:" + decrypted_thumb_name);
                        return null;
                    }
                    if ("encryption".equals(security)) {
                        String thumbSrcPath = FileUtils.getUserFilePath() + decrypted_thumb_name + ".decr";
                        att.setThumbUri(thumbSrcPath);
                    } else if ("plain".equals(security)) {
                        String thumbSrcPath = FileUtils.getUserFilePath() + decrypted_thumb_name;
                        att.setThumbUri(thumbSrcPath);
                    }
                }
            }
            chatMessage.setAttachment(att);
        }
        // Every non-media message that reaches here is marked success unless the security property
        // reads raw_encryption.
        if (!"raw_encryption".equals(security)) {
            chatMessage.setStatus("success");
        }
        return chatMessage;
    }

    /**
     * Accepts null, and otherwise only a bare name: "." and ".." are rejected, and so is anything
     * with a separator, since File.getName keeps only the last segment ("a/b" gives "b", which
     * does not equal "a/b").
     */
    private static boolean isFileName(String name) {
        return name == null || (!".".equals(name) && !"..".equals(name) && new File(name).getName().equals(name));
    }

    public static void setSecurity(ChatMessage message, boolean isEncryption) {
        if (isEncryption) {
            message.setSecurity("encryption");
            // With no working key, the key type falls back to "akey.sw". Plain messages clear the
            // key type.
            AKey aKey = AKeyManager.getInstance().getWorkingAKey();
            if (aKey != null) {
                message.setAKeyType(aKey.getType());
            } else {
                message.setAKeyType("akey.sw");
            }
        } else {
            message.setSecurity("plain");
            message.setAKeyType(null);
        }
    }

    private static void fillReplyInfo(
            ChatMessage chatMessage, Attachment att,
            String ref_uid, String ref_src, String ref_body,
            String ref_msg_type, String ref_msg_head) {
        if (TextUtils.isEmpty(ref_uid) || TextUtils.isEmpty(ref_src) || TextUtils.isEmpty(ref_body)) {
            return;
        }
        AppLogger.i("MessageManager", "recv reply-message and package local message.");
        // The quoted type is resolved first from the message, then from the locally stored message
        // with that uid, and finally defaults to "file".
        if (TextUtils.isEmpty(ref_msg_type)) {
            ChatMessage message = ChatHistoryManager.getInstance().getOneMessageByUniqueId(ref_uid);
            if (message != null) {
                ref_msg_type = message.getType();
                AppLogger.i("MessageManager", "find local replyMsg, and its type is " + ref_msg_type);
            }
        }

        if (TextUtils.isEmpty(ref_msg_type)) {
            ref_msg_type = "file";
            AppLogger.i("MessageManager", "not find local replyMsg, default type is file");
        }

        att.setRefUid(ref_uid);
        att.setRefSrc(ref_src);
        att.setRefMsgType(ref_msg_type);
        if (!TextUtils.isEmpty(ref_msg_head)) {
            att.setRefMsgHead(StringUtils.hexString2Bytes(ref_msg_head));
        }
        // A quoted body that parses as an Attachment is stored re-serialized through dumps(true);
        // otherwise the raw text is kept.
        Attachment refAtt = Attachment.loads(ref_body);
        if (refAtt != null) {
            att.setRefBody(refAtt.dumps(true));
        } else {
            att.setRefBody(ref_body);
        }
        chatMessage.setAttachment(att);
    }
}
