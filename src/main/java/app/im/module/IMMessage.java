/*
 * Holds the fields shared by every chat and control message and turns the content text of four
 * message types into parsed payloads. The payloads are never parcelled: writeToParcel sends only
 * the seventeen plain fields, and the Parcel constructor rebuilds the card, web share, vote or
 * review payload from content according to type. Outside parcelling, the load methods must be
 * called by hand after content changes, because the setters store text only. ArticleMsgInfo is a
 * separate Parcelable that carries one article under several sets of field names.
 */
package app.im.module;

import app.util.Base64Codec;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

/**
 * What every chat and control message has: ids, type, chat type, sender (from) and peer (with),
 * direction, send and read status, security and burn setting, time, content and the encryption
 * version, plus the payloads parsed from the content of card, web-share, vote and review
 * messages. Parcelable; subclasses write their own fields after these.
 */
public class IMMessage implements Parcelable {

    private String id;
    private String uniqueId;
    private String type;
    private String chatType;
    private String from;
    private String fromHD;
    private String with;
    private String dir;
    private String status;
    /**
     * Default for a new message; a parcelled copy takes whatever value was written, which may be
     * null.
     */
    private String readStatus = "unread";
    private String security;
    private String destroy;
    private String time;
    private String timestamp;
    /**
     * Protected so subclasses can read the body directly; the derived payloads below are refreshed
     * only by the load methods.
     */
    protected String content;
    /**
     * Sent as a long in the parcel, between content and unStableChatOwner; moving it shifts every
     * later read.
     */
    private long encryptVer;
    private String unStableChatOwner;
    /**
     * Set only by loadsCardInfo; null for other types or for content that does not parse.
     */
    private CardInfo cardInfo;
    /**
     * Set only by loadShareInfoFromContent; like the vote and review payloads below, it is null
     * until its load method succeeds.
     */
    private Akeychat.AKWebShare shareInfo;
    private Akeychat.MucVoteMessageInfo voteInfo;
    private Akeychat.MucReviewMessageInfo reviewInfo;

    /**
     * A contact, group or channel card, read from the JSON content of a "card" message
     * ({"name", "nickname", "akeyid", "photo_thumb_url", "card_type"}). A single card may name the
     * user by JID; username and userId are then the part before "@".
     */
    public static class CardInfo {
        public String type;
        public String name;
        public String username;
        /**
         * Equal to username after loadsCardInfo; both stay null when the JSON has no name.
         */
        public String userId;
        /**
         * Set only when name holds an '@'; otherwise it stays null.
         */
        public String jid;
        public String nickname;
        /**
         * A copy of nickname made at load time; later changes to nickname do not update it.
         */
        public String displayName;
        public String akeyId;
        public String avatarUrl;
        public String description;

        @Override
        public String toString() {
            // Leaves out the JID, user name, avatar and description.
            return "CardInfo{type=" + type + ", name=" + name + ", nickname=" + nickname + ", akeyId=" + akeyId + "}";
        }
    }

    /**
     * One article (channel post) of an "articles" message or an article list; Parcelable. Several
     * readers use other names for the title (c), the image (e, imageUrl, coverUrl), the digest
     * (description), the article id (id), the update time (timestamp) and allowForwarding
     * (shareable, transmittable, forwardable, collectable); shareNames fills them.
     */
    public static class ArticleMsgInfo implements Parcelable {
        public String articleId;
        public String channelInnerId;
        public String channelName;
        public String title;
        public String digest;
        public String titleImgKey;
        public long updateTime;
        /**
         * The five forwarding flags start true, so a new article allows every action until set
         * otherwise; shareNames copies allowForwarding over the other four.
         */
        public boolean allowForwarding = true;
        public boolean shareable = true;
        public boolean transmittable = true;
        public boolean forwardable = true;
        public boolean collectable = true;
        public String url;
        public String displayTime;
        public String id;
        public long timestamp;
        public String imageUrl;
        public String coverUrl;
        public String description;
        public String c;
        public String e;

        public ArticleMsgInfo() {
        }

        /**
         * One-way copy from the primary fields (title, titleImgKey, digest, articleId, updateTime,
         * allowForwarding) to their aliases; call it after those are set, since every alias it
         * touches is overwritten. For example, allowForwarding false makes shareable,
         * transmittable, forwardable and collectable false too. channelInnerId, channelName and
         * displayTime are not touched.
         */
        public void shareNames() {
            c = title;
            e = imageUrl = coverUrl = titleImgKey;
            description = digest;
            id = url = articleId; // the article page's key (WebViewActivity)
            timestamp = updateTime;
            shareable = transmittable = forwardable = collectable = allowForwarding;
        }

        /**
         * Reads all 21 fields in exactly the order writeToParcel writes them; a change to one side
         * must be made to the other or every later field shifts. Each boolean comes back from one
         * byte, nonzero meaning true.
         */
        private ArticleMsgInfo(Parcel in) {
            articleId = in.readString();
            channelInnerId = in.readString();
            channelName = in.readString();
            title = in.readString();
            digest = in.readString();
            titleImgKey = in.readString();
            updateTime = in.readLong();
            allowForwarding = in.readByte() != 0;
            shareable = in.readByte() != 0;
            transmittable = in.readByte() != 0;
            forwardable = in.readByte() != 0;
            collectable = in.readByte() != 0;
            url = in.readString();
            displayTime = in.readString();
            id = in.readString();
            timestamp = in.readLong();
            imageUrl = in.readString();
            coverUrl = in.readString();
            description = in.readString();
            c = in.readString();
            e = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(articleId);
            dest.writeString(channelInnerId);
            dest.writeString(channelName);
            dest.writeString(title);
            dest.writeString(digest);
            dest.writeString(titleImgKey);
            dest.writeLong(updateTime);
            dest.writeByte((byte) (allowForwarding ? 1 : 0));
            dest.writeByte((byte) (shareable ? 1 : 0));
            dest.writeByte((byte) (transmittable ? 1 : 0));
            dest.writeByte((byte) (forwardable ? 1 : 0));
            dest.writeByte((byte) (collectable ? 1 : 0));
            dest.writeString(url);
            dest.writeString(displayTime);
            dest.writeString(id);
            dest.writeLong(timestamp);
            dest.writeString(imageUrl);
            dest.writeString(coverUrl);
            dest.writeString(description);
            dest.writeString(c);
            dest.writeString(e);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        /**
         * Android finds this field by the name CREATOR to rebuild an ArticleMsgInfo; it must stay
         * public static final.
         */
        public static final Parcelable.Creator<ArticleMsgInfo> CREATOR = new Parcelable.Creator<ArticleMsgInfo>() {
            @Override
            public ArticleMsgInfo createFromParcel(Parcel source) {
                return new ArticleMsgInfo(source);
            }

            @Override
            public ArticleMsgInfo[] newArray(int size) {
                return new ArticleMsgInfo[size];
            }
        };
    }

    /**
     * Leaves everything null apart from readStatus, with encryptVer at 0.
     */
    public IMMessage() {
    }

    /**
     * Subclasses must call this before reading their own fields, because it consumes the first
     * seventeen values of the parcel. After reading, it rebuilds the one payload that type calls
     * for; other types keep all payloads null.
     */
    protected IMMessage(Parcel in) {
        id = in.readString();
        uniqueId = in.readString();
        type = in.readString();
        chatType = in.readString();
        from = in.readString();
        fromHD = in.readString();
        with = in.readString();
        dir = in.readString();
        status = in.readString();
        readStatus = in.readString();
        security = in.readString();
        destroy = in.readString();
        time = in.readString();
        timestamp = in.readString();
        content = in.readString();
        encryptVer = in.readLong();
        unStableChatOwner = in.readString();
        // Dispatch on type: for example, a parcel with type card and content {"name":"u1@host"}
        // comes back with a card whose jid is u1@host and whose username is u1.
        if ("card".equals(type)) {
            loadsCardInfo(content);
        } else if ("webpage".equals(type)) {
            loadShareInfoFromContent(content);
        } else if ("muc_vote".equals(type)) {
            loadVoteInfoFromContent(content);
        } else if ("muc_review".equals(type)) {
            loadReviewInfoFromContent(content);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract for the Parcel constructor above; the parsed payloads are
        // left out because content already holds them.
        dest.writeString(id);
        dest.writeString(uniqueId);
        dest.writeString(type);
        dest.writeString(chatType);
        dest.writeString(from);
        dest.writeString(fromHD);
        dest.writeString(with);
        dest.writeString(dir);
        dest.writeString(status);
        dest.writeString(readStatus);
        dest.writeString(security);
        dest.writeString(destroy);
        dest.writeString(time);
        dest.writeString(timestamp);
        dest.writeString(content);
        dest.writeLong(encryptVer);
        dest.writeString(unStableChatOwner);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True for a message stored still encrypted because it could not be decrypted yet.
     */
    public static boolean isRawEncryption(ChatMessage message) {
        // Substring test, so any security value containing raw_encryption counts; a null message
        // or null security yields false.
        return message != null && message.getSecurity() != null && message.getSecurity().contains("raw_encryption");
    }

    /**
     * Reads the card from JSON content; content that is not a JSON object leaves no card.
     */
    public void loadsCardInfo(String content) {
        // Cleared first so that a failed or null parse does not leave the card of earlier content.
        cardInfo = null;
        JSONObject json;
        try {
            json = JSON.parseObject(content);
        } catch (Exception e) {
            return;
        }
        // The parser can give null without throwing; that also leaves no card.
        if (json == null) {
            return;
        }
        CardInfo card = new CardInfo();
        card.type = json.getString("card_type");
        card.name = json.getString("name");
        card.nickname = json.getString("nickname");
        card.displayName = card.nickname;
        card.akeyId = json.getString("akeyid");
        card.avatarUrl = json.getString("photo_thumb_url");
        card.description = json.getString("description");
        // Only the text before the first '@' becomes the user name: u1@host gives jid u1@host and
        // username u1, while u1 alone gives username u1 and no jid.
        if (card.name != null && card.name.contains("@")) {
            card.jid = card.name;
            card.username = card.name.substring(0, card.name.indexOf('@'));
        } else {
            card.username = card.name;
        }
        card.userId = card.username;
        cardInfo = card;
    }

    /**
     * Content of a "webpage" message: Base64 of an AKWebShare; anything else leaves none.
     */
    public void loadShareInfoFromContent(String content) {
        try {
            // Decode and parse failures both land in the catch, so callers only ever see a payload
            // or null.
            shareInfo = Akeychat.AKWebShare.parseFrom(Base64Codec.decode(content));
        } catch (Exception e) {
            shareInfo = null;
        }
    }

    /**
     * Content of a "muc_vote" message: Base64 of a MucVoteMessageInfo; anything else leaves none.
     */
    public void loadVoteInfoFromContent(String content) {
        try {
            // Same pattern as the share info: bad Base64 text or bytes that do not parse as the
            // protobuf give null rather than an exception.
            voteInfo = Akeychat.MucVoteMessageInfo.parseFrom(Base64Codec.decode(content));
        } catch (Exception e) {
            voteInfo = null;
        }
    }

    /**
     * Content of a "muc_review" message: Base64 of a MucReviewMessageInfo; anything else leaves
     * none.
     */
    public void loadReviewInfoFromContent(String content) {
        try {
            reviewInfo = Akeychat.MucReviewMessageInfo.parseFrom(Base64Codec.decode(content));
        } catch (Exception e) {
            reviewInfo = null;
        }
    }

    /**
     * Null unless loadsCardInfo ran on a JSON object, either called directly or from the Parcel
     * constructor for type card.
     */
    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public Akeychat.AKWebShare getShareInfo() {
        return shareInfo;
    }

    /**
     * Null unless type was muc_vote when parcelled or loadVoteInfoFromContent succeeded.
     */
    public Akeychat.MucVoteMessageInfo getmVoteInfo() {
        return voteInfo;
    }

    public Akeychat.MucReviewMessageInfo getmReviewInfo() {
        return reviewInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getType() {
        return type;
    }

    /**
     * Changing the type does not reload or clear any payload; call the matching load method
     * afterwards.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromHD() {
        return fromHD;
    }

    public void setFromHD(String fromHD) {
        this.fromHD = fromHD;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    /**
     * Stores text only; the derived payloads keep describing the old content until a load method
     * runs.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public long getEncryptVer() {
        return encryptVer;
    }

    public void setEncryptVer(long encryptVer) {
        this.encryptVer = encryptVer;
    }

    public String getUnStableChatOwner() {
        return unStableChatOwner;
    }

    public void setUnStableChatOwner(String unStableChatOwner) {
        this.unStableChatOwner = unStableChatOwner;
    }

    @Override
    public String toString() {
        // Leaves out content, time, fromHD and unStableChatOwner.
        return "id: " + id + ", uniqueId: " + uniqueId + ", type: " + type + ", chatType: " + chatType
                + ", from: " + from + ", with: " + with + ", dir: " + dir + ", status: " + status
                + ", readStatus: " + readStatus + ", security: " + security + ", destroy: " + destroy
                + ", timestamp: " + timestamp + ", encryptVer: " + encryptVer;
    }
}
