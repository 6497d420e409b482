/*
 * Holds one chat message on top of IMMessage, adding its attachment, end-to-end encryption data,
 * read, burn and @-mention jid lists, sequence number and decoded article list. writeToParcel and
 * the private Parcel constructor must stay in step, writing and reading the added fields in the
 * same order after the base fields, and CREATOR uses that constructor. Fields they do not write,
 * such as the keys, reply info, privacy flag and thumbnail paths, come back at their defaults
 * after unparceling. Article data is decoded lazily from the Base64 protobuf content the first
 * time getArticlesInfo is called. The security string and akeyType are joined and split as
 * "security@akeyType".
 */
package app.im.module;

import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.chat.utils.StringUtils2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import org.pjsip.pjsua2.app.CallLog;

import app.util.Base64Codec;

/**
 * 消息
 */
public class ChatMessage extends IMMessage implements Cloneable {

    /**
     * Added after "@" by getSecurityOptions, and only when the security value contains
     * "encryption".
     */
    private String akeyType;

    private Attachment attachment;

    /**
     * When true, getArticlesInfo returns articles as it is, without parsing; nothing in this class
     * sets it.
     */
    protected boolean articlesLoaded;

    private String replyInfo;
    private boolean privacy = false;
    /**
     * -1 means no sequence number yet; hasNormalSeqNO counts only positive values.
     */
    private long seqNO = -1;
    private CallLog callLog;
    /**
     * Each of these three lists may be null; writeToParcel and toString treat null as an empty
     * array.
     */
    private JSONArray shouldReadJidList;
    private JSONArray shouldBurnJidList;
    private JSONArray beAtJidsList;
    private String attention = "";
    /**
     * -1 is the default for both counts and is parcelled as is.
     */
    private int unReadCount = -1;
    private int unBurnCount = -1;
    private Akeychat.E2EMessageHead e2eHead;
    private Akeychat.E2EMessage e2eMessage;
    /**
     * The key, IV and MAC key are not parcelled, so they are lost when the message crosses a
     * Parcel.
     */
    private byte[] messageKey;
    private byte[] messageIV;
    private byte[] macKey;
    private boolean imageFile;
    private String localThumbnailPath;
    private String localRefThumbnailPath;
    private boolean gifImg;
    /**
     * Filled by parseArticleContent; stays null until at least one article has been decoded.
     */
    public ArrayList<ArticleMsgInfo> articles;

    public String getReplyInfo() {
        return replyInfo;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    public ChatMessage() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a string that fails to parse as
     * JSON gives an empty list instead of an exception.
     */
    private ChatMessage(Parcel in) {
        super(in);
        attachment = in.readParcelable(Attachment.class.getClassLoader());
        akeyType = in.readString();
        callLog = in.readParcelable(CallLog.class.getClassLoader());
        unReadCount = in.readInt();
        unBurnCount = in.readInt();
        String tempStr;
        try {
            tempStr = in.readString();
            shouldReadJidList = JSON.parseArray(tempStr);
        } catch (JSONException e) {
            shouldReadJidList = new JSONArray();
            e.printStackTrace();
        }

        try {
            tempStr = in.readString();
            shouldBurnJidList = JSON.parseArray(tempStr);
        } catch (JSONException e) {
            shouldBurnJidList = new JSONArray();
            e.printStackTrace();
        }

        try {
            tempStr = in.readString();
            beAtJidsList = JSON.parseArray(tempStr);
        } catch (JSONException e) {
            beAtJidsList = new JSONArray();
            e.printStackTrace();
        }

        attention = in.readString();
        seqNO = in.readLong();
        // The flag travels as the text "true" or "false"; any other text reads as false.
        imageFile = Boolean.parseBoolean(in.readString());
    }

    public boolean isImageFile() {
        return imageFile;
    }

    public void setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
    }

    public long getmSeqNO() {
        return seqNO;
    }

    public void setmSeqNO(long mSeqNO) {
        this.seqNO = mSeqNO;
    }

    public JSONArray getmBeAtJidsList() {
        return beAtJidsList;
    }

    public void setmBeAtJidsList(JSONArray mBeAtJidsList) {
        this.beAtJidsList = mBeAtJidsList;
    }

    public String getmAttention() {
        return attention;
    }

    public void setmAttention(String mAttention) {
        this.attention = mAttention;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment mAttachment) {
        this.attachment = mAttachment;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public void setCallLog(CallLog callLog) {
        this.callLog = callLog;
    }

    public Akeychat.E2EMessageHead getE2EHead() {
        return e2eHead;
    }

    public void setE2EHead(Akeychat.E2EMessageHead e2eHead) {
        this.e2eHead = e2eHead;
    }

    public Akeychat.E2EMessage getE2EMessage() {
        return e2eMessage;
    }

    public byte[] getMessageKey() {
        return messageKey;
    }

    public byte[] getMessageIV() {
        return messageIV;
    }

    public byte[] getMacKey() {
        return macKey;
    }

    public void setMessageKey(byte[] messageKey) {
        this.messageKey = messageKey;
    }

    public void setMessageIV(byte[] messageIV) {
        this.messageIV = messageIV;
    }

    public void setMacKey(byte[] macKey) {
        this.macKey = macKey;
    }

    public void setE2EMessage(Akeychat.E2EMessage e2eMessage) {
        this.e2eMessage = e2eMessage;
    }

    public String getAKeyType() {
        return akeyType;
    }

    public void setAKeyType(String mAKeyType) {
        this.akeyType = mAKeyType;
    }

    /**
     * Example: security "encryption" with akeyType "k1" gives "encryption@k1"; security "plain"
     * stays "plain" even when akeyType is set; a null security gives null.
     */
    public String getSecurityOptions() {
        String mSecurity = getSecurity();
        if (mSecurity == null) return null;
        if (akeyType != null && mSecurity.contains("encryption")) {
            return mSecurity + "@" + akeyType;
        }
        return mSecurity;
    }


    /**
     * Takes the piece after the first "@", so "encryption@k1" gives "k1". With nothing after the
     * "@", split drops the empty tail and index 1 throws.
     */
    public void setAKeyTypeBySecurityOptions(String securityOptions) {
        if (securityOptions != null && securityOptions.contains("@")) {
            akeyType = securityOptions.split("@")[1];
        } else {
            akeyType = null;
        }
    }

    /**
     * Null, or any text containing "plain", becomes "plain"; otherwise the part before "@" is
     * kept, so "encryption@k1" gives "encryption".
     */
    public void setSecurityBySecurityOptions(String securityOptions) {
        if (securityOptions != null && !securityOptions.contains("plain")) {
            setSecurity(securityOptions.split("@")[0]);
        } else {
            setSecurity("plain");
        }
    }

    /**
     * The single "|" makes every comparison run; the result is true when the type equals any
     * listed name, and a null type gives false.
     */
    public boolean isSupportedMessage() {
        String msgType = getType();
        boolean isSupported = "text".equals(msgType)
                | "image".equals(msgType)
                | "audio".equals(msgType)
                | "video".equals(msgType)
                | "file".equals(msgType)
                | "card".equals(msgType)
                | "history_msg_hint".equals(msgType)
                | "tips".equals(msgType)
                | "screenshot".equals(msgType)
                | "call".equals(msgType)
                | "sip_call".equals(msgType)
                | "voip_call".equals(msgType)
                | "muc_vote".equals(msgType)
                | "muc_review".equals(msgType)
                | "articles".equals(msgType);
        isSupported |= "webpage".equals(msgType);
        return isSupported;
    }

    /**
     * As a side effect, replaces null jid lists with empty arrays, so after logging those fields
     * are no longer null.
     */
    @Override
    public String toString() {
        if (shouldReadJidList == null) {
            shouldReadJidList = new JSONArray();
        }
        if (shouldBurnJidList == null) {
            shouldBurnJidList = new JSONArray();
        }
        if (beAtJidsList == null) {
            beAtJidsList = new JSONArray();
        }
        return super.toString()
                + ", akeyType: " + akeyType
                + ", attachment: " + attachment
                + ",mUnReadCount:" + unReadCount + ",mShouldReadJidList" + shouldReadJidList.toString()
                + ",mUnBurnCount:" + unBurnCount + ",mShouldBurnJidList" + shouldBurnJidList.toString()
                + ",mBeAtJidsList" + beAtJidsList.toString()
                + ",mAttention:" + attention
                + ",replyInfo:" + replyInfo
                + ",owner:" + getUnStableChatOwner()
                + ",fromHD:" + getFromHD()
                + ",mSeqNO:" + seqNO
                + ",isImageFile:" + imageFile;
    }

    /**
     * Order must match the Parcel constructor. Null lists are written as an empty JSON array, a
     * null attention is set to "" in the field itself, and imageFile is written as text.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(attachment, flags);
        dest.writeString(akeyType);
        dest.writeParcelable(callLog, flags);
        dest.writeInt(unReadCount);
        dest.writeInt(unBurnCount);
        if (shouldReadJidList == null) {
            dest.writeString(new JSONArray().toString());
        } else {
            dest.writeString(shouldReadJidList.toString());
        }

        if (shouldBurnJidList == null) {
            dest.writeString(new JSONArray().toString());
        } else {
            dest.writeString(shouldBurnJidList.toString());
        }

        if (beAtJidsList == null) {
            dest.writeString(new JSONArray().toString());
        } else {
            dest.writeString(beAtJidsList.toString());
        }
        if (attention == null) {
            attention = "";
        }
        dest.writeString(attention);
        dest.writeLong(seqNO);
        dest.writeString("" + imageFile);
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * Unstable chats ask UnStableManager and all other chats ask MessageManager, both keyed by
     * unique id; a null chat type throws here.
     */
    public String msgRecvFileStatus() {
        if (getChatType().equals("unstable")) {
            return UnStableManager.getIntance().getFileMsgStatus(getUniqueId());
        } else {
            return MessageManager.getInstance().getFileMsgStatus(getUniqueId());
        }
    }

    /**
     * True only when the reported status is exactly "download".
     */
    public boolean msgRecvFileisDownloaded() {
        return "download".equals(msgRecvFileStatus());
    }

    public boolean ispPrivacy() {
        return privacy;
    }

    public void setpPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    /**
     * Copies just status, read status and sequence number from another instance; every other field
     * is left as it was.
     */
    public void updateStatus(ChatMessage message) {
        this.setStatus(message.getStatus());
        this.setReadStatus(message.getReadStatus());
        this.setmSeqNO(message.getmSeqNO());
    }

    /**
     * Both the default -1 and 0 count as no sequence number.
     */
    public boolean hasNormalSeqNO() {
        return seqNO > 0;
    }

    /**
     * If the copy throws CloneNotSupportedException, it is printed and null is returned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object o = null;
        try {
            o = (ChatMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * An attachment counts as an article only when both its title and its content URL are
     * non-empty.
     */
    public static boolean isArticle(Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        return !TextUtils.isEmpty(attachment.getArticleTitle()) && !TextUtils.isEmpty(attachment.getArticleContentUrl());
    }

    public boolean isMultipleArticleMsg() {
        ArrayList<ArticleMsgInfo> articles = getArticlesInfo();
        if (articles != null && articles.size() > 1)
            return true;
        return false;
    }

    /**
     * Parses content only when articles is still null. If parsing yields no article, articles
     * stays null and each later call parses again.
     */
    public ArrayList<ArticleMsgInfo> getArticlesInfo() {
        if (articlesLoaded) {
            return articles;
        }
        if (articles == null) {
            parseArticleContent(getContent());
        }
        return articles;
    }

    /**
     * Also overwrites content. Articles are appended to any existing list, and a decode or parse
     * error is printed and swallowed, keeping whatever was appended before it. allowForwarding is
     * copied only when the protobuf has it, otherwise ArticleMsgInfo's own default remains.
     */
    public void parseArticleContent(String content) {
        try {
            this.content = content;
            Akeychat.Articles articlesPb = Akeychat.Articles.parseFrom(Base64Codec.decode(content));
            if (articlesPb != null) {
                for (Akeychat.Article article : articlesPb.getArticlesList()) {
                    ArticleMsgInfo articleMsgInfo = new ArticleMsgInfo();
                    articleMsgInfo.articleId = article.getArticleId();
                    articleMsgInfo.channelInnerId = article.getChannelInnerId();
                    articleMsgInfo.title = article.getTitle();
                    if (article.hasAllowForwarding()) {
                        articleMsgInfo.allowForwarding = article.getAllowForwarding();
                    }
                    articleMsgInfo.digest = article.getDigest();
                    articleMsgInfo.titleImgKey = article.getTitleImgKey();
                    articleMsgInfo.shareNames();
                    if (articles == null) {
                        articles = new ArrayList<>();
                    }
                    articles.add(articleMsgInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title of the first article, or "" when there is no list, the list is empty or its first
     * entry is null.
     */
    public String getArticleTitle() {
        ArrayList<ArticleMsgInfo> articlesInfo = getArticlesInfo();
        if (articlesInfo != null && articlesInfo.size() != 0) {
            ArticleMsgInfo articleInfo = articlesInfo.get(0);
            if (articleInfo == null) {
                return "";
            } else {
                return articleInfo.title;

            }
        }
        return "";

    }

    /**
     * Image key of the first article, with the same "" fallbacks as getArticleTitle.
     */
    public String getArticleImg() {
        ArrayList<ArticleMsgInfo> articlesInfo = getArticlesInfo();
        if (articlesInfo != null && articlesInfo.size() != 0) {
            ArticleMsgInfo articleInfo = articlesInfo.get(0);
            if (articleInfo == null) {
                return "";
            } else {
                return articleInfo.titleImgKey;
            }
        }
        return "";
    }

    /**
     * Joins title, tab and digest for every article with no separator between articles; two
     * articles ("A","a") and ("B","b") give "A\taB\tb". Returns null when no list could be
     * decoded.
     */
    public String articleTitleAndAbstract() {
        ArrayList<ArticleMsgInfo> infos = getArticlesInfo();
        if (infos == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ArticleMsgInfo info : infos) {
            sb.append(info.title);
            sb.append("\t");
            sb.append(info.digest);
        }
        return sb.toString();
    }

    /**
     * Builds a new message with a fresh unique id, copying this message's fields. The attachment
     * is first shared and then replaced by one rebuilt from its dumped form, which needs a
     * non-null attachment.
     */
    public ChatMessage copyNewMessage() {
        ChatMessage newMessage = new ChatMessage();
        newMessage.setUniqueId(StringUtils2.genMessageUniqueId());
        newMessage.setType(getType());
        newMessage.setChatType(getChatType());
        newMessage.setFrom(getFrom());
        newMessage.setSecurity(getSecurity());
        newMessage.setDestroy(getDestroy());
        newMessage.setmAttention(getmAttention());
        newMessage.setWith(getWith());
        newMessage.setStatus(getStatus());
        newMessage.setReadStatus(getReadStatus());
        newMessage.setReadStatus(getReadStatus());
        newMessage.setAttachment(attachment);
        newMessage.setContent(content);
        newMessage.setId(getId());
        newMessage.setmBeAtJidsList(getmBeAtJidsList());
        newMessage.setmSeqNO(getmSeqNO());
        newMessage.setFromHD(getFromHD());
        newMessage.setTimestamp(getTimestamp());
        newMessage.setReplyInfo(getReplyInfo());
        newMessage.setTime(getTime());
        newMessage.setAttachment(Attachment.loads(getAttachment().dumps(false)));
        // Card details are loaded again from the copied content.
        newMessage.loadsCardInfo(getContent());
        // The copy's encryption version is always set to 1, whatever the source had.
        newMessage.setEncryptVer(1L);
        return newMessage;
    }
    /**
     * 判断是否为广义的单聊消息。
     */
    public static final boolean isGeneralizedSingleMessage(String chatType) {

        // Null or empty gives false; only the four chat types listed count as single chats.
        if (TextUtils.isEmpty(chatType)) {
            return false;
        }
        if ("single".equals(chatType) || "channel".equals(chatType) ||
                "bot".equals(chatType) || "unstable".equals(chatType)) {
            return true;
        }
        return false;
    }


    /**
     * 是否是语音视频通话内容
     */
    public static final boolean isCallType(String msgType) {
        // True for the three call types only; "sip_call" and "voip_call" count as well as "call".
        return "call".equals(msgType) || "voip_call".equals(msgType) || "sip_call".equals(msgType);
    }

    public String getLocalRefThumbnailPath() {
        return localRefThumbnailPath;
    }

    public void setLocalRefThumbnailPath(String localRefThumbnailPath) {
        this.localRefThumbnailPath = localRefThumbnailPath;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }

    public boolean isGifImg() {
        return gifImg;
    }

    public void setGifImg(boolean gifImg) {
        this.gifImg = gifImg;
    }

    /**
     * 0 tells Parcelable that no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
