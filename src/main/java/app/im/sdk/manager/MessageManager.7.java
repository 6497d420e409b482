package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.ToastEvent;
import ak.handler.ReOperationWorker;
import app.AppContext;
import app.AppResources;
import app.im.module.AKStrException;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;
import app.im.module.ChatMsgPage;
import app.im.module.Directory;
import app.im.module.IQException;
import app.im.module.ImageThumbInfo;
import app.im.module.ThirdAppInfo;
import app.chat.utils.AppLogger;
import app.chat.utils.ChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;
import app.smack.MiyunDirectoryCreateIq;
import app.smack.MiyunDirectoryDeleteIq;
import app.smack.MiyunDirectoryModifyIq;
import app.smack.MiyunDirectoryQueryIq;
import app.smack.MiyunMessageDirectoryQueryIq;
import app.smack.MiyunMessageSetIq;
import android.net.Uri;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager {
    private static ReOperationWorker cacheHelper;
    private static PriorityBlockingQueue<PriorityTask> pendingQueue;
    private static Map<String, String> collectMsgs;
    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfoMap;
    private DataBaseHelper dbHelper = null;
    private boolean isLoaded = false;

    private static class CapabilityFlags {
        static short idColumn = -1;
        static short index1 = -1;
        static short destroyColumn = -1;
        static short index3 = -1;
        static short broadcastAttachColumn = -1;
        static short index5 = -1;
        static boolean initialized;

        /**
         * Reads elements 0 to 5, so at least six values are required; fewer throw
         * ArrayIndexOutOfBoundsException. Element 2 goes to index3 and element 3 to destroyColumn,
         * which is not declaration order. Until this runs, every field keeps -1 and initialized
         * stays false.
         */
        static void init2(short... quintet) {
            CapabilityFlags.idColumn = quintet[0];
            CapabilityFlags.index1 = quintet[1];
            CapabilityFlags.index3 = quintet[2];
            CapabilityFlags.destroyColumn = quintet[3];
            CapabilityFlags.broadcastAttachColumn = quintet[4];
            CapabilityFlags.index5 = quintet[5];
            CapabilityFlags.initialized = true;
        }
    }

    /**
     * The instance is created when the holder class is first used. The JVM runs class
     * initialization once, so concurrent first calls share one instance.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();

    }

    //查询消息管理 start
    public ChatMsgPage queryMessageManagementToServer(
            long directoryId,
            int startIndex,
            int pageSize) {
        // The start time feeds only the timing logs below.
        long starttime = System.currentTimeMillis();
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null, query-msgManagement failed");
            return null;
        }
        MiyunMessageDirectoryQueryIq iqQuery = new
                MiyunMessageDirectoryQueryIq(directoryId, startIndex, pageSize);
        // The collector is created before sendStanza so a reply that arrives quickly is still
        // captured. The stanza-id filter accepts only the reply to this request.
        StanzaIdFilter stanzaFilter = new StanzaIdFilter(iqQuery.getStanzaId());
        StanzaCollector stanzaCollector =
                connection.createStanzaCollector(stanzaFilter);
        try {
            connection.sendStanza(iqQuery);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            AppLogger.warn("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            return null;
        }

        MiyunMessageDirectoryQueryIq iqResult = null;
        try {
            // nextResult returns null on timeout. A reply of another type fails the cast, the
            // ClassCastException is caught by the catch, and the method returns null.
            iqResult = (MiyunMessageDirectoryQueryIq)
                    stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            stanzaCollector.cancel();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            AppLogger.warn("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            return null;
        }
        if (iqResult == null) {
            AppLogger.warn("MessageManager", "encounter excp (no resp) when send query-msgManagement info.");
            return null;
        }
        if (iqResult.getError() != null) {
            AppLogger.warn("MessageManager", "encounter excp (err code) when send query-msgManagement info." + iqResult.getError().toString());
            return null;
        }
        Akeychat.MiyunMessageDirectoryQueryResponse msgDirectoryQueryResp = iqResult.getResponse();
        // Every failure path in this method returns null: no connection, send error, timeout,
        // error IQ or non-zero return code. Callers cannot tell these apart.
        if (msgDirectoryQueryResp != null && msgDirectoryQueryResp.getResult().getReturnCode() == 0) {
            long tempTime = System.currentTimeMillis();
            AppLogger.warn("MessageManager","query attach file time:" + (tempTime - starttime));
            // totalCount is the server's total for the directory, used for paging. It is not the
            // size of this page.
            long totalCount = msgDirectoryQueryResp.getTotalCount();
            List<String> msgContents = msgDirectoryQueryResp.getMsgContentList();
            AppLogger.info("MessageManager", "query-msgManagement successful." +
                    "total count:" + totalCount + ",list size:" + msgContents.size());
            List<ChatMessage> mChatMsgs = new ArrayList<>();
            // Empty entries and entries that fail to parse are dropped. The page can therefore
            // hold fewer messages than were received, and totalCount is the server's figure, not
            // the list size. For example, totalCount 120 with pageSize 20 gives at most 20
            // messages here.
            for (String msgContent : msgContents) {
                if (!TextUtils.isEmpty(msgContent)) {
                    Message packet = MessageManager.parsePacket(msgContent);
                    long parseTime = System.currentTimeMillis();
                    ChatMessage chatMessage = parseStanzaMessage(packet);
                    AppLogger.warn("MessageManager","parseMsg time:" + (System.currentTimeMillis()-parseTime));
                    if (chatMessage == null) {
                        AppLogger.warn("MessageManager", "parse msgContent,chat message is null.");
                    } else {
                        //未下载的文件若本地已存在，则标记为已下载
                        if ("file".equals(chatMessage.getType())) {
                            // Matching is by file name alone under the user file path. Any
                            // existing file with that name marks the message as downloaded and
                            // points srcUri at it.
                            if ("undownload".equals(chatMessage.getAttachment().getFileStatus())) {
                                String userPath = FileUtils.getUserFilePath() +
                                        chatMessage.getAttachment().getFilename();
                                if (FileUtils.checkPathValid(userPath)) {
                                    chatMessage.getAttachment().setFileStatus("download");
                                    chatMessage.getAttachment().setSrcUri(userPath);
                                }
                            }
                        }
                        mChatMsgs.add(chatMessage);
                    }
                }
            }

            AppLogger.warn("MessageManager","parse attach file time:" +
                    (System.currentTimeMillis() - tempTime));
            ChatMsgPage chatMsgPage = new ChatMsgPage();
            chatMsgPage.setTotalCount(totalCount);
            chatMsgPage.setmChatMsgs(mChatMsgs);

            return chatMsgPage;

        } else {
            AppLogger.warn("MessageManager", "query-msgManagement failed");
            return null;
        }
    }

    private ChatMessage parseStanzaMessage(Stanza packet) {
        if (!(packet instanceof Message)) {
            AppLogger.warn("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        Message message = (Message) packet;

        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        // A message already stored locally with the same unique id is returned as is, and the
        // server copy is not parsed.
        ChatMessage chatMessage =
                getOneMessageByUniqueId((String) properties.get("message.prop.id"));
        if (chatMessage != null) {
            return chatMessage;
        }
        String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
        String chatType = (String) properties.get("message.prop.chattype");
        String type = (String) properties.get("message.prop.type");

        // ctrlMsgType is checked before type. A media control type wins even when type is
        // "message.prop.type.chat".
        if ("image".equals(ctrlMsgType) ||
                "audio".equals(ctrlMsgType) ||
                "video".equals(ctrlMsgType) ||
                "file".equals(ctrlMsgType)) {
            if (ChatMessage.isGeneralizedSingleMessage(chatType)) {
                //多媒体单聊
                chatMessage = parseFileMessage(message);
            } else {
                //多媒体多聊
                chatMessage = parseMessage(message);
            }
        } else if ("message.prop.type.chat".equals(type)
                || "card".equals(ctrlMsgType)
                || "articles".equals(ctrlMsgType)) {            //文本消息
            chatMessage = parseTxtMessage(message);
        } else { //其他类型的消息
            AppLogger.warn("MessageManager", "ctrlType:" + ctrlMsgType
                    + " chatType:" + chatType + " type:" + type);
        }

        return chatMessage;
    }
    //查询消息管理 end

    //重新设置消息目录
    public Observable<Boolean> resetMsgsDirectory(final long directoryId, final List<Long> ids) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
                XMPPConnection connection = connectionMgr.getConnection();
                if (connection == null) {
                    AppLogger.warn("MessageManager", "connection is null when delete classify");
                    e.onNext(false);
                    e.onComplete();
                    return;
                }

                // The given ids are moved into directoryId on the server.
                MiyunMessageSetIq miyunMsgSetIq = new MiyunMessageSetIq(directoryId, ids);

                StanzaIdFilter idFilter =
                        new StanzaIdFilter(miyunMsgSetIq.getStanzaId());
                StanzaCollector msgSetIqCollector =
                        connection.createStanzaCollector(idFilter);

                try {
                    connection.sendStanza(miyunMsgSetIq);
                    Stanza childStanza =
                            msgSetIqCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    // Only a reply of the matching type with return code 0 emits true. A non-zero
                    // code, a timeout (null reply) or a reply of another type emits nothing, so
                    // subscribers see only onComplete and never a false.
                    if ((childStanza instanceof MiyunMessageSetIq)) {
                        MiyunMessageSetIq msgSetIq = (MiyunMessageSetIq) childStanza;
                        if (msgSetIq.getResponse().getResult().getReturnCode() == 0) {
                            e.onNext(true);
                        }
                    }
                } catch (Exception e1) {
                    // Only an exception emits false. onComplete follows on every path.
                    ThrowableExtension.printStackTrace(e1);
                    e.onNext(false);
                }
                e.onComplete();
            }
        });
    }

    public static void handleAKCloudFavoriteEvent(final String uniqueId, String messageid) {
        // Only messages registered in the collect map are moved to directory 1. Others are
        // ignored.
        if (MessageManager.getInstance().getCollectMsg().get(uniqueId) != null) {
            AppLogger.info("MessageManager", "collect msg " + uniqueId + " to collection");
            List<Long> ids = new ArrayList<>();
            // messageid must be a decimal long; otherwise parseLong throws NumberFormatException
            // before any request is made.
            ids.add(Long.parseLong(messageid));
            // The request runs on the io scheduler and onNext runs on the main thread, where the
            // directory counts and toasts are updated.
            MessageManager.getInstance().resetMsgsDirectory(1, ids)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new SafeObserver<Boolean>() {
                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        // Counts change locally only after the server accepted the move: item 0
                        // goes down by one and item 1 goes up by one. A missing item is skipped.
                        Directory defaultDir = MessageManager.getInstance().getClassifyItem(0);
                        Directory collectDir = MessageManager.getInstance().getClassifyItem(1);
                        if (defaultDir != null) {
                            defaultDir.setCount(defaultDir.getCount() - 1);
                        }
                        if (collectDir != null) {
                            collectDir.setCount(collectDir.getCount() + 1);
                        }
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId
                                (AppResources.StringKeys.collect_success)));
                    } else {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId
                                (AppResources.StringKeys.collect_fail)));
                    }
                    // The entry leaves the collect map only here, inside onNext. When the request
                    // completes without emitting, the uniqueId stays in the map.
                    MessageManager.getInstance().getCollectMsg().remove(uniqueId);
                }
            });
        }
    }

    //查询分类接口
    public List<Akeychat.MiyunDirectory> queryClassifyFromServer() {
        List<Akeychat.MiyunDirectory> miyunDirectoryList = null;
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null");
            return miyunDirectoryList;    //fail
        }
        // The query is sent with an empty string.
        MiyunDirectoryQueryIq miyunDirQueryIq = new MiyunDirectoryQueryIq("");

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirQueryIq.getStanzaId());
        StanzaCollector stanzaCollector = connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirQueryIq);
            Stanza stanza = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if ((stanza instanceof MiyunDirectoryQueryIq)) {
                MiyunDirectoryQueryIq miyunDirectoryQueryIq = (MiyunDirectoryQueryIq) stanza;
                miyunDirectoryList = miyunDirectoryQueryIq.getResponse().getMiyunDirectoryList();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return miyunDirectoryList;
    }

    //创建目录接口
    public long createClassifyFromServer(String directoryName) {
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null when create classify");
            return -1;
        }

        MiyunDirectoryCreateIq miyunDirCreateIq = new MiyunDirectoryCreateIq(directoryName, 0);

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirCreateIq.getStanzaId());
        StanzaCollector dirCreateStanzaCollector = connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirCreateIq);
        } catch (SmackException.NotConnectedException e) {
            ThrowableExtension.printStackTrace(e);
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }

        Stanza childStanza;
        try {
            // A timed-out wait returns null rather than throwing, so it ends in -1 below. Only an
            // interrupt while waiting throws IQException TIMEOUT.
            childStanza = dirCreateStanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());


        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
            throw new IQException(IQException.TIMEOUT);
        }
        if ((childStanza instanceof MiyunDirectoryCreateIq)) {
            MiyunDirectoryCreateIq resultIq = (MiyunDirectoryCreateIq) childStanza;
            Akeychat.MiyunDirectoryCreateResponse response = resultIq.getResponse();
            // A non-zero return code throws AKStrException with the server's description instead
            // of returning -1.
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }

            return response.getDirectoryId();
        }
        return -1;
    }

    //删除目录接口
    public boolean deleteClassifyFromServer(long directoryId) {
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null when delete classify");
            return false;
        }

        MiyunDirectoryDeleteIq miyunDirDeleteIq = new MiyunDirectoryDeleteIq(directoryId);

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirDeleteIq.getStanzaId());
        StanzaCollector dirDeleteStanzaCollector =
                connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirDeleteIq);

        } catch (SmackException.NotConnectedException e) {
            ThrowableExtension.printStackTrace(e);
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }

        Stanza childstanza;
        try {
            childstanza = dirDeleteStanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());

        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
            throw new IQException(IQException.TIMEOUT);
        }

        if ((childstanza instanceof MiyunDirectoryDeleteIq)) {
            MiyunDirectoryDeleteIq resultIq = (MiyunDirectoryDeleteIq) childstanza;

            Akeychat.MiyunDirectoryDeleteResponse response = resultIq.getResponse();
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }
            return true;
        }
        return false;
    }

    //修改目录接口
    public boolean modifyClassifyFromServer(long directoryId, String directoryName) {
        ConnectionManager connectionMgr = ConnectionManager.Companion.getInstance();
        XMPPConnection connection = connectionMgr.getConnection();
        if (connection == null) {
            AppLogger.warn("MessageManager", "connection is null when modify classify");
            return false;
        }
        MiyunDirectoryModifyIq miyunDirModifyIq =
                new MiyunDirectoryModifyIq(directoryName, directoryId);

        StanzaIdFilter idFilter = new StanzaIdFilter(miyunDirModifyIq.getStanzaId());
        StanzaCollector dirModifyStanzaCollector = connection.createStanzaCollector(idFilter);

        try {
            connection.sendStanza(miyunDirModifyIq);
        } catch (SmackException.NotConnectedException e) {
            ThrowableExtension.printStackTrace(e);
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        Stanza childstanza;
        try {
            childstanza = dirModifyStanzaCollector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());

        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
            throw new IQException(IQException.TIMEOUT);
        }

        if ((childstanza instanceof MiyunDirectoryModifyIq)) {
            MiyunDirectoryModifyIq resultIq = (MiyunDirectoryModifyIq) childstanza;

            Akeychat.MiyunDirectoryModifyResponse response = resultIq.getResponse();
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }
            return true;
        }
        return false;
    }

    public static ChatMessage generateOneImageMessage(String abp, String with, String chatType,
                                                      String attention, String destroyType, int noshotLength, String destroyEffect,
                                                      ChatMessage replyMsg) {
        ChatMessage chatMessage = new ChatMessage();
        long nowTime = TimeUtils.getRightTime();

        boolean needEncrypt = ChatUtils.needEncryption(chatType, with);         //是否需要加密

        chatMessage.setReadStatus("read");
        chatMessage.setDir("send_message");
        // Runs before getUserMe so the sender JID can be read.
        UserManager.getInstance().checkUserMe();
        chatMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMessage.setType("image");
        chatMessage.setmAttention(attention);
        chatMessage.setContent(StringUtils2.getStrByResId((AppResources.StringKeys.you_send_a_picture)));
        chatMessage.setTime(TimeUtils.getDate(nowTime));
        chatMessage.setTimestamp(Long.toString(nowTime));
        chatMessage.setSecurity(needEncrypt ? "encryption" : "plain");

        // encrypt_ver is set only for encrypted messages. Plain messages keep the ChatMessage
        // default.
        if (needEncrypt) {
            chatMessage.setEncryptVer(1);      //如果确定使用AES加密，就可以在填充信息时候填充encrypt_ver=1
        }

        MessageManager.setSecurity(chatMessage, needEncrypt);   //根据是否加密设置安全类型

        chatMessage.setChatType(chatType);
        chatMessage.setWith(with);

        Attachment attachment = new Attachment();
        // "antiShot" is stored as burn_after_read. This branch also fills originUri and antiShot,
        // and it never attaches reply content; only the other branch calls inflateReplyContent.
        if ("antiShot".equals(destroyType)) {
            chatMessage.setDestroy("burn_after_read");       //destroy属性
            attachment.setSrcUri(abp);
            attachment.setOriginUri(abp);

            attachment.setOriginTextLen(noshotLength);
            attachment.setAntiShot(1);

            // A non-zero noshotLength switches the preview text to the burn string. With zero, the
            // picture text set above remains.
            if (noshotLength != 0) {
                chatMessage.setContent(StringUtils2.getStrByResId((AppResources.StringKeys.you_send_a_burn)));
            }

            if (destroyEffect != null) {
                attachment.setNoshotEffect(destroyEffect);
            }
        } else {
            attachment.setSrcUri(abp);

            // Any other destroyType is stored unchanged, including null.
            chatMessage.setDestroy(destroyType);

            MessageManager.inflateReplyContent(attachment, replyMsg);
        }

        // An existing "<path>.thumb" file is reused, and its bitmap size gives width and height.
        // Otherwise a thumbnail is generated from the source image.
        String thumbImgPath = abp + ".thumb";
        if (FileUtils.checkPathValid(thumbImgPath)) { //存在缩略图文件
            int[] thumbSize = ImageUtils.readBitmapSize(thumbImgPath);
            attachment.setWidth(Integer.toString(thumbSize[0]));
            attachment.setHeight(Integer.toString(thumbSize[1]));
            attachment.setThumbUri(thumbImgPath);
        } else {
            //生成缩略图
            ImageThumbInfo imgThumbInfo = ChatUtils.generateAKImageThumb(abp);
            attachment.setWidth(Integer.toString(imgThumbInfo.width));
            attachment.setHeight(Integer.toString(imgThumbInfo.height));
            attachment.setThumbUri(imgThumbInfo.thumbUri);
        }

        chatMessage.setAttachment(attachment);

        // The unique id is assigned last, after all fields are filled.
        chatMessage.setUniqueId(StringUtils2.genMessageUniqueId());

        return chatMessage;
    }

    public ChatMessage generateOneImageMessage(Uri uri, String jid,
                                               String chatType, String from, String destroyEffect,
                                               int noshotLength, String noshotEffect,
                                               ChatMessage replyMsg) {
        String absolutePath = FileUtils.getPath(AppContext.get(), uri);

        // Arguments bind by position, not by name: from becomes attention, destroyEffect becomes
        // destroyType, and noshotEffect becomes destroyEffect.
        return generateOneImageMessage(absolutePath, jid, chatType, from, destroyEffect,
                noshotLength, noshotEffect, replyMsg);
    }
    public Observable<ChatMessage> generateOneImageMessageByRx(final Uri uri, final String jid,
                                                      final String chatType, final String from, final String destroyEffect,
                                                      final int noshotLength, final String noshotEffect,
                                                      final ChatMessage replyMsg) {
        // Nothing runs until subscription, and the work runs on the subscribing thread. An
        // exception thrown while building reaches subscribers through onError.
        return Observable.create(new ObservableOnSubscribe<ChatMessage>() {
            @Override
            public void subscribe(ObservableEmitter<ChatMessage> e) throws Exception {
                ChatMessage chatMessage = generateOneImageMessage(uri, jid, chatType, from, destroyEffect, noshotLength, noshotEffect, replyMsg);
                e.onNext(chatMessage);
                e.onComplete();
            }
        });
    }

    /**
     * Every default builder starts as never_burn until the caller sets another destroy value.
     */
    private static ChatMessageBuilder createDefaultBuilder() {
        ChatMessageBuilder builder = new ChatMessageBuilder();
        builder.setDestroy("never_burn");
        return builder;
    }

    public static ChatMessageBuilder generateDefaultImageMessageBuilder(String abp) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setSrcPath(abp).setMessageContentType("image");
        return builder;
    }

    public static ChatMessageBuilder generateDefaultTextMessageBuilder(String content) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("text")
                .setContent(content);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultCardMessageBuilder(String wing, String content) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("card")
                .setCardName(wing)
                .setContent(content);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultVideoMessageBuilder(
            String videoPath, String thumbnailPath) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("video")
                .setSrcPath(videoPath)
                .setThumbnailPath(thumbnailPath);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultFileMessageBuilder(String path, boolean imageFile) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder
                .setMessageContentType("file")
                .setSrcPath(path)
                .setImageFile(imageFile);
        return builder;
    }

    public static ChatMessageBuilder generateDefaultAudioMessageBuilder(
            String audioPath,
            int audioDuration) {
        ChatMessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("audio")
                .setSrcPath(audioPath)
                .setAudioLen(audioDuration);
        return builder;
    }

    public static ChatMessage generateOneImageMessage(ChatMessageBuilder builder) {
        // Positional mapping: getDestroy() fills destroyType, which is compared with "antiShot",
        // and getDestroyType() fills destroyEffect.
        return generateOneImageMessage(
                builder.getSrcFilePath(),
                builder.getWith(),
                builder.getChatType(),
                builder.getAttention(),
                builder.getDestroy(),
                builder.getNoshotLength(),
                builder.getDestroyType(),
                builder.getReplyedMessage());
    }
    public static Observable<ChatMessage> generateOneImageMessageByRX(ChatMessageBuilder builder) {
        // The message is built when flatMap applies, at emission on the subscribing thread, not
        // when this method is called.
        return Observable.just(builder).flatMap(new Function<ChatMessageBuilder, Observable<ChatMessage>>() {
            @Override
            public Observable<ChatMessage> apply(ChatMessageBuilder builder) {
                return Observable.just(generateOneImageMessage(builder));
            }
        });
    }

    /**
     * Unlike the image path, this method does not call checkUserMe before getUserMe.
     */
    public static ChatMessage generateOneVideoMessage(ChatMessageBuilder builder) {
        ChatMessage mChatMessage = new ChatMessage();
        long time = TimeUtils.getRightTime();
        boolean security = ChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        mChatMessage.setReadStatus("read");
        mChatMessage.setDir("send_message");
        mChatMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
        mChatMessage.setType("video");

        String destroy = builder.getDestroy();

        // Only "antiShot" is renamed to burn_after_read; any other value is kept as given.
        if ("antiShot".equals(destroy)) {     //如果是阅后即焚倒计时
            mChatMessage.setDestroy("burn_after_read");
        } else {
            mChatMessage.setDestroy(destroy);
        }

        mChatMessage.setmAttention(builder.getAttention());
        mChatMessage.setContent(StringUtils2.getStrByResId((AppResources.StringKeys.you_send_a_video)));
        mChatMessage.setTime(TimeUtils.getDate(time));
        mChatMessage.setTimestamp(time + "");
        mChatMessage.setSecurity(security ? "encryption" : "plain");
        if (security) {
            mChatMessage.setEncryptVer(1);      //如果确定使用AES加密，就可以在填充信息时候填充encrypt_ver=1
        }
        MessageManager.setSecurity(mChatMessage, security);   //根据是否加密设置安全类型

        mChatMessage.setChatType(builder.getChatType());
        mChatMessage.setWith(builder.getWith());

        Attachment attachment = new Attachment();

        attachment.setSrcUri(builder.getSrcFilePath());
        // Replaced below in both branches. When the given thumbnail path is invalid, a thumbnail
        // is generated from the video source path instead.
        attachment.setThumbUri(builder.getThumbnailPath());
        //generate thumb img
        String thumbImgPath = builder.getThumbnailPath();

        if (FileUtils.checkPathValid(thumbImgPath)) { //存在缩略图文件
            int[] thumbSize = ImageUtils.readBitmapSize(thumbImgPath);
            attachment.setWidth(Integer.toString(thumbSize[0]));
            attachment.setHeight(Integer.toString(thumbSize[1]));
            attachment.setThumbUri(thumbImgPath);
        } else {
            //生成缩略图
            ImageThumbInfo imgThumbInfo = ChatUtils.generateAKImageThumb(builder.getSrcFilePath());
            attachment.setWidth(Integer.toString(imgThumbInfo.width));
            attachment.setHeight(Integer.toString(imgThumbInfo.height));
            attachment.setThumbUri(imgThumbInfo.thumbUri);
        }

        // Reply content is attached whatever the destroy setting, unlike the image path.
        MessageManager.inflateReplyContent(attachment, builder.getReplyedMessage());

        // The file is local, so it starts as downloaded and needs no fetch.
        attachment.setFileStatus("download");   //本地下载完毕
        mChatMessage.setAttachment(attachment);

        mChatMessage.setUniqueId(StringUtils2.genMessageUniqueId());

        return mChatMessage;
    }

    public ChatMessage generateOneFileMessage(Uri uri, String jid,
                                              String chatType, String destroyEffect, String noshotEffect,
                                              ChatMessage replyMsg) {
        // The uri string is tried first as a plain file path and resolved through the content
        // resolver only when that path is invalid.
        String abPath = uri.toString();
        if (!FileUtils.checkPathValid(abPath)) { //uri不是有效路径时，按媒体库uri解析出路径
            abPath = FileUtils.getPath(AppContext.get(), uri);
        }
        AppLogger.info("MessageManager", "send file uri: " + uri + ", destroy: " + destroyEffect + " to: " + jid + ",abp:" + abPath);
        return generateOneFileMessage(abPath, jid, chatType, destroyEffect, noshotEffect, replyMsg);
    }
}
