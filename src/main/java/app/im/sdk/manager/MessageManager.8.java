package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.ChatMessageRef;
import ak.event.ToastEvent;
import app.AppContext;
import app.AppResources;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.ImageThumbInfo;
import app.im.module.MessageBase;
import app.im.module.TransmissionBean;
import app.im.module.User;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.util.Base64Codec;
import app.util.StringUtils;
import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * Builds outgoing ChatMessage objects for each content type, parses incoming vote and review
 * packets, keeps vote/review attachment paths, and stores broadcast messages.
 */
public class MessageManager {
    private DataBaseHelper database = null;

    /**
     * Attachment path lists keyed by createTime, shared by all callers and created lazily on first
     * use. Entries mirror rows in the simple_data table.
     */
    private static LongSparseArray<JSONArray> attachPathCache;

    private boolean initialized2 = false;

    public ChatMessage generateOneFileMessage(String filePath,
                                              String with, String chatType, String destroy, String attention, ChatMessage replyedMessage) {
        ChatMessage oneMsg = new ChatMessage();
        long curTime = TimeUtils.getRightTime();
        // The encryption decision depends on both the chat type and the peer. It drives three
        // fields below: encryptVer (set only when encrypted), the security string, and
        // setSecurity.
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);

        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("file");
        // "antiShot" is stored as burn_after_read. Any other value, including null, is stored
        // unchanged.
        if ("antiShot".equals(destroy)) {
            oneMsg.setDestroy("burn_after_read");
        } else {
            oneMsg.setDestroy(destroy);
        }
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        oneMsg.setmAttention(attention);
        oneMsg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_file));
        oneMsg.setTime(TimeUtils.getDate(curTime));
        oneMsg.setTimestamp("" + curTime);
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(chatType);
        oneMsg.setWith(with);
        Attachment attachment = new Attachment();
        // srcUri is set even when the file is missing. Only size depends on the file existing, so
        // a missing file leaves size unset.
        attachment.setSrcUri(filePath);
        final File f = new File(filePath);
        if (f.exists()) {
            attachment.setSize("" + f.length());
            attachment.setSrcUri(filePath);
        }
        attachment.setFileStatus("download");

        // Reply fields are filled before the image branch, which may still add thumb fields to the
        // same attachment.
        inflateReplyContent(attachment, replyedMessage);
        oneMsg.setAttachment(attachment);
        if (ImageUtils.isImage(filePath)) {
            oneMsg.setImageFile(true);
            ImageThumbInfo thumbInfo = AkeyChatUtils.generateAKImageThumb(filePath);
            // Without a thumbnail the message is still returned, but with status "error" and no
            // width, height or thumb fields. Callers must check the status.
            if (thumbInfo != null) {
                attachment.setThumbUri(thumbInfo.thumbPath);
                attachment.setWidth(Integer.toString(thumbInfo.width));
                attachment.setHeight(Integer.toString(thumbInfo.height));
                // Thumb size is the byte length of the generated thumb file, as a decimal string.
                attachment.setThumbSize(Long.toString(new File(thumbInfo.thumbPath).length()));
            } else {
                AppLogger.w("MessageManager", "return null send failed");
                oneMsg.setStatus("error");
            }
        } else {
            oneMsg.setImageFile(false);
        }
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        return oneMsg;
    }

    /**
     * Returns null when the card's user or group can't be resolved. For a non-friend or a group
     * the sender isn't in, a toast event is posted first.
     */
    public static ChatMessage generateOneCardMessage(ChatMessageBuilder builder) {
        JSONObject obj = new JSONObject();
        ChatMessage replyMsg = builder.getReplyedMessage();

        ChatMessage oneMsg = new ChatMessage();
        String content = builder.getContent();
        String name = builder.getCardName();
        // A non-empty content is used as the card JSON as is, and no lookup happens. Only an empty
        // content is built from the card name and type.
        if (TextUtils.isEmpty(content)) {
            // Strips any domain, for example "alice@host" becomes "alice". The lookups below use
            // this bare name.
            String realName = name.contains("@") ? name.split("@")[0] : name;
            if ("single".equals(builder.getCardType())) {
                User acardUser;
                // A card for oneself is taken from the local user, not from the user lookup.
                if (AppConfigManager.getInstance().getUsername().equals(realName)) {
                    acardUser = UserManager.getInstance().getUserMe();
                    if (acardUser == null) {
                        AppLogger.w("MessageManager", "unknow error,send card failed");
                        return null;
                    }
                } else {
                    acardUser = UserManager.getInstance().getUserInfoByName(realName, false, false);
                    if (acardUser == null) {
                        AppLogger.w("MessageManager", "unknow error:" + realName);
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(AppResources.StringKeys.not_friend_ship_snd_card_msg_failed)));
                        return null;
                    }
                }
                // Single cards keep the full name as given, while group cards store the bare name.
                obj.put("name", name);
                obj.put("nickname", acardUser.getDisplayNickName());
                obj.put("akeyid", acardUser.getAkeyId());
                obj.put("photo_thumb_url", acardUser.getHeadImgThumb());
                obj.put("card_type", "single");

                builder.setCardAKeyID(acardUser.getAkeyId()).setCardNickname(acardUser.getNickName()).
                        setCardType("single").setCardAvatarUrl(acardUser.getHeadImgThumb());
            } else if ("group".equals(builder.getCardType())) {
                Group acardGroup = GroupManager.getInstance().getGroupBySimpleName(realName);
                if (acardGroup == null || realName == null) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(AppResources.StringKeys.exclude_in_group_cannt_snd_card_msg)));
                    return null;
                }
                obj.put("name", realName);
                obj.put("nickname", acardGroup.getNickName());
                obj.put("akeyid", acardGroup.getAkeyId());
                obj.put("photo_thumb_url", acardGroup.getAvatarUrl());
                obj.put("card_type", "group");

                builder.setCardAKeyID(acardGroup.getAkeyId()).setCardNickname(acardGroup.getNickName()).
                        setCardType("group").setCardAvatarUrl(acardGroup.getAvatarUrl());
            } else if ("channel".equals(builder.getCardType())) {
                obj.put("name", name);
                obj.put("nickname", builder.getCardNickname());
                obj.put("akeyid", builder.getCardAKeyID());
                obj.put("photo_thumb_url", builder.getCardAvatarUrl());
                obj.put("card_type", "channel");
            } else if ("bot".equals(builder.getCardType())) {
                obj.put("name", name);
                obj.put("nickname", builder.getCardNickname());
                obj.put("akeyid", builder.getCardAKeyID());
                obj.put("photo_thumb_url", builder.getCardAvatarUrl());
                obj.put("card_type", "bot");
            }
            content = obj.toString();
            AppLogger.i("MessageManager", "content:" + content);
        }
        boolean isEncrypted = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("card");
        oneMsg.setDestroy("never_burn");
        oneMsg.setmAttention(builder.getAttention());
        oneMsg.setContent(content);
        // Card fields on the message are parsed back from the final content string. This is why
        // content must be valid card JSON even when the caller supplied it.
        oneMsg.loadsCardInfo(content);
        oneMsg.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
        oneMsg.setTimestamp("" + TimeUtils.getRightTime());
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(builder.getChatType());
        oneMsg.setWith(builder.getWith());
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        if (replyMsg != null) {
            final Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            oneMsg.setAttachment(attachment);
        }
        return oneMsg;
    }

    public static ChatMessage generateOneShareWebMessage(ChatMessageBuilder builder) {
        ChatMessage replyMsg = builder.getReplyedMessage();

        ChatMessage oneMsg = new ChatMessage();

        Akeychat.AKWebShare.Builder akWebShareBuilder = Akeychat.AKWebShare.newBuilder();

        akWebShareBuilder.setTitle(builder.getWebTitle());
        akWebShareBuilder.setDescription(builder.getWebDes());
        akWebShareBuilder.setWebUrl(builder.getWebUrl());
        akWebShareBuilder.setWebLogoUrl(builder.getWebThumbUrl());
        akWebShareBuilder.setAppId(builder.getAppId());
        akWebShareBuilder.setAppName(builder.getAppName());
        akWebShareBuilder.setAppSmallIcon(builder.getAppIcon());

        Akeychat.AKWebShare akWebShare = akWebShareBuilder.build();
        // Content is the Base64 of the serialized AKWebShare protobuf. The next block parses it
        // back from that form.
        String content = Base64Codec.encodeBytes(akWebShare.toByteArray());
        boolean isEncrypted = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("webpage");
        oneMsg.setDestroy("never_burn");
        oneMsg.setmAttention(builder.getAttention());
        oneMsg.setContent(content);
        oneMsg.loadShareInfoFromContent(content);
        oneMsg.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
        oneMsg.setTimestamp("" + TimeUtils.getRightTime());
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(builder.getChatType());
        oneMsg.setWith(builder.getWith());
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        if (replyMsg != null) {
            final Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            oneMsg.setAttachment(attachment);
        }
        return oneMsg;
    }

    public static ChatMessage generateOneFileMessage(ChatMessageBuilder builder) {
        return MessageManager.getInstance().generateOneFileMessage(
                builder.getSrcFilePath(), builder.getWith(),
                builder.getChatType(), builder.getDestroy(), builder.getAttention(), builder.getReplyedMessage());
    }

    public static ChatMessage generateOneAudioMessage(ChatMessageBuilder builder) {
        return MessageManager.getInstance().generateOneAudioMessage(
                builder.getSrcFilePath(), builder.getWith(),
                builder.getChatType(), builder.getDestroy(), builder.getAttention(), builder.getAudioLen(),
                builder.getReplyedMessage());
    }

    /**
     * The Uri is resolved to a file path here; the path overload does the rest.
     */
    public ChatMessage generateOneAudioMessage(Uri uri, String with, String chatType, String destroy, String attention, int playTime,
                                               ChatMessage replyedMessage) {
        String absoluteFilePath = FileUtils.getPath(AppContext.get(), uri);
        AppLogger.i("MessageManager", "send audio uri: " + uri + ", destroy: " + destroy + " to: " + with + ",abp:" + absoluteFilePath);
        return generateOneAudioMessage(absoluteFilePath, with, chatType, destroy, attention, playTime, replyedMessage);
    }

    public ChatMessage generateOneAudioMessage(String filePath,
                                               String with, String chatType, String destroy, String attention, int playTime,
                                               ChatMessage replyedMessage) {
        ChatMessage oneMsg = new ChatMessage();
        long curTime = TimeUtils.getRightTime();
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);

        oneMsg.setReadStatus("read");
        oneMsg.setDir("send_message");
        oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        oneMsg.setType("audio");
        if ("antiShot".equals(destroy)) {
            oneMsg.setDestroy("burn_after_read");
        } else {
            oneMsg.setDestroy(destroy);
        }
        if (isEncrypted) {
            oneMsg.setEncryptVer(1L);
        }
        oneMsg.setmAttention(attention);
        oneMsg.setContent(StringUtils2.getStrByResId(AppResources.StringKeys.you_send_a_voice));
        oneMsg.setTime(TimeUtils.getDate(curTime));
        oneMsg.setTimestamp("" + curTime);
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setChatType(chatType);
        oneMsg.setWith(with);
        Attachment attachment = new Attachment();
        attachment.setSrcUri(filePath);
        attachment.setAudioLength(playTime);
        inflateReplyContent(attachment, replyedMessage);
        attachment.setFileStatus("download");
        oneMsg.setAttachment(attachment);
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        return oneMsg;
    }

    /**
     * Copies quote fields from the replied message; a null reply leaves the attachment untouched.
     * For image, video, audio and file replies, refBody is replaced by the quoted attachment's
     * JSON. That happens only if the JSON parses back into an Attachment; otherwise refBody keeps
     * the plain content.
     */
    public static void inflateReplyContent(Attachment attachment, ChatMessage replyedMessage) {
        if (replyedMessage != null) {
            attachment.setRefUid(replyedMessage.getUniqueId());
            attachment.setRefSrc(replyedMessage.getFrom());
            attachment.setRefBody(replyedMessage.getContent());
            attachment.setRefMsgType(replyedMessage.getType());
            if ("image".equals(replyedMessage.getType()) | "video".equals(replyedMessage.getType()) |
                    "audio".equals(replyedMessage.getType()) | "file".equals(replyedMessage.getType())) {
                Attachment attachment1 = replyedMessage.getAttachment();
                if (attachment1 != null) {
                    String attachmentJsonStr = attachment1.dumps(false);
                    Attachment attachment2 = Attachment.loads(attachmentJsonStr);
                    if (attachment2 != null) {
                        attachment.setRefBody(attachmentJsonStr);
                        attachment.setRefMsgHead(replyedMessage.getE2EHead().toByteArray());
                    }
                }
            }
        }
    }

    public static ChatMessage generateOneTextMessage(String content,
                                                     String chatType, String with, String destroy, ChatMessage replyedMessage, String attention) {
        ChatMessage oneMsg = new ChatMessage();
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);
        long curTime = TimeUtils.getRightTime();
        // For chat type "unstable" a bare ChatMessage comes back with no fields set, not even
        // uniqueId.
        if (!"unstable".equals(chatType)) {
            if (replyedMessage != null) {
                final Attachment attachment = new Attachment();
                inflateReplyContent(attachment, replyedMessage);
                oneMsg.setAttachment(attachment);
            }
            oneMsg.setReadStatus("read");
            oneMsg.setDir("send_message");
            oneMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
            oneMsg.setType("text");
            oneMsg.setDestroy(destroy);
            oneMsg.setmAttention(attention);
            oneMsg.setContent(content);
            oneMsg.setTime(TimeUtils.getDate(curTime));
            oneMsg.setTimestamp("" + curTime);
            oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
            if (isEncrypted) {
                oneMsg.setEncryptVer(1L);
            }
            setSecurity(oneMsg, isEncrypted);
            oneMsg.setChatType(chatType);
            oneMsg.setWith(with);
            oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        }
        return oneMsg;
    }

    /**
     * Returns null if info, chatType or with is missing; otherwise wraps info in a one-element
     * list.
     */
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info,
                                                        String chatType, String with) {
        if (info == null ||
                TextUtils.isEmpty(chatType) ||
                TextUtils.isEmpty(with)) {
            AppLogger.w("MessageManager", "illegal params,info:" + info +
                    ",chatType:" + chatType + ",with:" + with);
            return null;
        }
        ArrayList<IMMessage.ArticleMsgInfo> infos = new ArrayList<>(1);
        infos.add(info);
        return generateOneArticleMessage(infos, chatType, with);
    }

    public static ChatMessage generateOneArticleMessage(ArrayList<IMMessage.ArticleMsgInfo> infos,
                                                        String chatType, String with) {
        // A null or empty list yields null, not a message with no articles.
        if (infos == null || infos.size() == 0) {
            AppLogger.w("MessageManager", "illegal infos:" + infos);
            return null;
        }
        boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, with);
        ChatMessage oneMsg = new ChatMessage();
        oneMsg.setType("articles");
        Akeychat.Articles.Builder articlesBuilder = Akeychat.Articles.newBuilder();
        List<Akeychat.Article> articleList = new ArrayList<>();
        for (IMMessage.ArticleMsgInfo info : infos) {

            Akeychat.Article.Builder builder = Akeychat.Article.newBuilder();
            builder.setArticleId(info.articleId);
            builder.setChannelInnerId(info.channelInnerId);
            builder.setTitle(info.title);
            builder.setAllowForwarding(info.allowForwarding);
            builder.setDigest(info.digest);
            builder.setTitleImgKey(info.titleImgKey);

            articleList.add(builder.build());
        }
        articlesBuilder.addAllArticles(articleList);
        oneMsg.setWith(with);
        oneMsg.setDir("send_message");
        oneMsg.setReadStatus("read");
        // Article messages start with status "success"; the other builders leave the status unset.
        oneMsg.setStatus("success");
        oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
        setSecurity(oneMsg, isEncrypted);
        oneMsg.setDestroy("never_burn");

        oneMsg.setChatType(chatType);
        oneMsg.setTimestamp("" + TimeUtils.getRightTime());
        oneMsg.setTime(TimeUtils.getCurDateStr());
        // The sender comes from the configured username here, not from the local user's JID as in
        // the other builders.
        oneMsg.setFrom(
                StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
        oneMsg.setUniqueId(StringUtils2.genMessageUniqueId());
        // Content is the Base64 of the serialized Articles protobuf, one Article per info, in list
        // order.
        oneMsg.setContent(Base64Codec.encodeBytes(articlesBuilder.build().toByteArray()));
        return oneMsg;
    }

    public static ChatMessage generateOneTextMessage(ChatMessageBuilder builder) {
        return generateOneTextMessage(builder.getContent(), builder.getChatType(), builder.getWith(),
                builder.getDestroy(), builder.getReplyedMessage(), builder.getAttention());
    }

    /**
     * Builds a vote or review message from an XMPP packet. Any exception returns null, for example
     * a missing or non-numeric timestamp making Long.parseLong throw.
     */
    public static ChatMessage parseGroupVoteReviewMessage(Message message) {
        String fromStr = message.getBody();
        ChatMessage oneMsg = new ChatMessage();
        try {
            Map<String, Object> props = JivePropertiesManager.getProperties(message);
            String from = getJid(message, true);
            String fromName = from.split("@")[0];
            String to = (String) props.get("message.prop.with");
            String type = (String) props.get("message.prop.ctrl.msgtype");
            String chatType = (String) props.get("message.prop.chattype");
            String uid = (String) props.get("message.prop.id");
            String timestampStr = (String) props.get("message.prop.timestamp");
            String seqNo = (String) props.get("message.prop.seqNo");
            long timestamp = Long.parseLong(timestampStr);
            boolean isEncrypted = AkeyChatUtils.needEncryption(chatType, to);
            // Direction is decided by comparing the sender's bare name with our own username. Only
            // received messages get "unread"; sent ones leave readStatus unset.
            if (AppConfigManager.getInstance().getUsername().equals(fromName)) {
                oneMsg.setDir("send_message");
            } else {
                oneMsg.setDir("recv_message");
                oneMsg.setReadStatus("unread");
            }
            // An unparseable or missing seqNo doesn't drop the message; it is stored as -1.
            long longSN = -1;
            try {
                longSN = Long.parseLong(seqNo);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.w("MessageManager", "this message is:" + message.toXML());
            }
            oneMsg.setmSeqNO(longSN);
            oneMsg.setFrom(from);
            oneMsg.setType(type);
            oneMsg.setDestroy("never_burn");
            oneMsg.setmAttention(StringUtils.getEmptyString());
            // Only muc_vote and muc_review carry content. Any other ctrl type leaves content and
            // parsed info unset.
            if ("muc_vote".equals(type)) {
                oneMsg.setContent(fromStr);
                oneMsg.loadVoteInfoFromContent(oneMsg.getContent());
            } else if ("muc_review".equals(type)) {
                oneMsg.setContent(fromStr);
                oneMsg.loadReviewInfoFromContent(oneMsg.getContent());
            }
            oneMsg.setTime(TimeUtils.getDate(timestamp));
            oneMsg.setTimestamp(timestamp + StringUtils.getEmptyString());
            oneMsg.setSecurity(isEncrypted ? "encryption" : "plain");
            setSecurity(oneMsg, isEncrypted);
            oneMsg.setChatType(chatType);
            oneMsg.setWith(to);
            oneMsg.setUniqueId(uid);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return oneMsg;
    }


    /**
     * createTime is the key in both the cache and simple_data. A zero key or a null list is
     * ignored. An empty list is stored as "[]".
     */
    public static void addVoteOrReviewAttachPathList(long createTime,
                                                     List<TransmissionBean> transmissionBeans) {
        if (createTime == 0 || transmissionBeans == null) {
            AppLogger.w("MessageManager", "illegal params:" + createTime);
            return;
        }
        if (attachPathCache == null) {
            attachPathCache = new LongSparseArray<>(16);
        }
        int size = transmissionBeans.size();
        JSONArray array = new JSONArray(size);
        for (TransmissionBean b : transmissionBeans
                ) {
            array.add(b.path);
        }
        // The cache is updated before the database insert. An earlier cached list for the same
        // createTime is replaced.
        attachPathCache.put(createTime, array);
        DataBaseHelper dbHelper = MessageManager.getInstance().getDbHelper();
        ContentValues values = new ContentValues();
        values.put("key", createTime);
        values.put("value", array.toJSONString());
        // Each path is stored in list order in a JSON array string under "value".
        dbHelper.insert("simple_data", values);
    }

    /**
     * Looks in the cache first, then in simple_data, and caches a database hit. Returns null for
     * createTime 0, a missing helper, or no stored row.
     */
    public static JSONArray getAttachPathList(long createTime) {
        if (0 == createTime) {
            AppLogger.w("MessageManager", "some var is null:" + createTime);
            return null;
        }
        if (attachPathCache == null) {
            attachPathCache = new LongSparseArray<>(4);
        }
        JSONArray arr = attachPathCache.get(createTime);
        if (arr != null) return arr;
        // not cached yet: read it from the database and cache it
        DataBaseHelper dbHelper = MessageManager.getInstance().getDbHelper();
        if (dbHelper == null) return null;
        // Maps the "value" column back to a JSONArray, the reverse of the write in
        // addVoteOrReviewAttachPathList.
        JSONArray jsonArray = dbHelper.queryForObject((cursor, rowNum) -> {
            if (cursor != null) {
                return JSONArray.parseArray(cursor.getString(cursor.getColumnIndex("value")));
            }
            return null;
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{createTime + StringUtils.EMPTY});
        if (jsonArray == null) return null;
        attachPathCache.put(createTime, jsonArray);
        return jsonArray;
    }

    /**
     * Nothing is saved until subscription. Each message is saved and then posted as a
     * ChatMessageRef, in list order, and a single true is emitted at the end. An exception
     * mid-list goes to onError, and the messages before it stay saved and posted.
     */
    public static Observable<Boolean> saveAndSendMessages(final List<ChatMessage> content) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                for (ChatMessage message :
                        content) {
                    MessageManager.getInstance().saveIMMessage(message);
                    EventBus.getDefault().post(new ChatMessageRef(message));
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    /**
     * Wraps the single message in a one-element list with the same deferred behaviour.
     */
    public static Observable<Boolean> saveAndSendMessages(final ChatMessage content) {
        List<ChatMessage> contents = new ArrayList<>(1);
        contents.add(content);
        return saveAndSendMessages(contents);
    }

    /**
     * Attachments and targets are stored as JSON strings in the broadcast_attach and targets
     * columns.
     */
    private ContentValues buildBroadcastValues(MessageBase msg) {
        ContentValues value = new ContentValues();
        value.put("msg_content_type", msg.getContentType());
        value.put("timestamp", msg.getTimestamp());
        value.put("destroy", msg.getDestroy());
        value.put("broadcast_attach", msg.attachToJson().toJSONString());
        value.put("targets", msg.targetsToJsonArray().toJSONString());
        return value;

    }

    /**
     * Returns whatever insert returns for the broadcast_msg row.
     */
    public long saveBroadcastMessage(MessageBase msg) {
        return insert("broadcast_msg", buildBroadcastValues(msg));
    }

    /**
     * Deferred: the insert runs on subscription and emits its single result.
     */
    public Observable<Long> saveBroadcastMessageWithRx(final MessageBase message) {
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                emitter.onNext(saveBroadcastMessage(message));
                emitter.onComplete();
            }
        });

    }
}
