/*
 * Collects the fields a chat message may need (text, files, audio, cards, web links and app
 * entries) through setters that return this same builder so calls can be chained. Message
 * constructors then read what they need through the getters: ChatCustomMessage uses getContent,
 * and FileMessage uses getSrcFilePath and getThumbnailPath. Nothing is checked or required, so an
 * unset field stays null, zero or false, except attention, which starts empty.
 */
package app.im.module;

/**
 * 消息对象的构建器,用来创建具体对象
 */
public class ChatMessageBuilder {

    private String srcPath;
    private String thumbnailPath;
    private String with;
    private String chatType;
    private String content;
    /**
     * Starts as an empty string rather than null, so getAttention returns "" unless a caller
     * explicitly sets null.
     */
    private String attention = "";
    private String destroy;
    private String messageContentType;
    /**
     * Kept and returned as the same reference through getReplyedMessage, with no copy made here.
     */
    private ChatMessage replyedMessage;
    private boolean imageFile;
    private int audioLen;
    private int noShotLength;
    /**
     * Stays 0 when setTimestamp is never called.
     */
    private long timestamp;

    private String destroyType;

    // 名片设置
    private String cardName;
    private String cardNickname;
    private String cardAKeyID;
    private String cardType;
    private String cardAvatarUrl;

    //网页消息设置
    private String webTitle;
    private String webUrl;
    private String webDes;
    private String webThumbUrl;

    //APP扩展的字段赋值
    private String appId;
    private String appName;
    private String appIcon;

    public String getContent() {
        return content;
    }




    public String getDestroyType() {
        return destroyType;
    }


    /**
     * The getter's spelling differs in case from setNoShotLength, but both use the noShotLength
     * field.
     */
    public int getNoshotLength() {
        return noShotLength;
    }


    public ChatMessageBuilder setWith(String with) {
        this.with = with;
        return this;
    }

    public ChatMessageBuilder setChatType(String chatType) {
        this.chatType = chatType;
        return this;
    }

    public ChatMessageBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public ChatMessageBuilder setAttention(String attention) {
        this.attention = attention;
        return this;
    }

    public ChatMessageBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ChatMessageBuilder setSrcPath(String srcPath) {
        this.srcPath = srcPath;
        return this;
    }

    /**
     * Each card setter fills one field on its own; setting one leaves the other card fields as
     * they were.
     */
    public ChatMessageBuilder setCardName(String cardName) {
        this.cardName = cardName;
        return this;
    }

    public ChatMessageBuilder setCardNickname(String cardNickname) {
        this.cardNickname = cardNickname;
        return this;
    }

    public ChatMessageBuilder setCardAKeyID(String cardAKeyID) {
        this.cardAKeyID = cardAKeyID;
        return this;
    }

    public ChatMessageBuilder setCardType(String cardType) {
        this.cardType = cardType;
        return this;
    }

    public ChatMessageBuilder setCardAvatarUrl(String cardAvatarUrl) {
        this.cardAvatarUrl = cardAvatarUrl;
        return this;
    }

    public ChatMessageBuilder setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
        return this;
    }

    public ChatMessageBuilder setDestroy(String destroy) {
        this.destroy = destroy;
        return this;
    }

    public ChatMessageBuilder setMessageContentType(String messageContentType) {
        this.messageContentType = messageContentType;
        return this;
    }

    public ChatMessageBuilder setReplyedMessage(ChatMessage replyedMessage) {
        this.replyedMessage = replyedMessage;
        return this;
    }


    /**
     * Stored as given; no unit or range is applied or checked here.
     */
    public ChatMessageBuilder setAudioLen(int audioLen) {
        this.audioLen = audioLen;
        return this;
    }


    public ChatMessageBuilder setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
        return this;
    }



    /**
     * Stores the length with no range check, so zero or negative values pass through.
     */
    public ChatMessageBuilder setNoShotLength(int length){
        this.noShotLength = length;
        return this;
    }


    public ChatMessageBuilder setDestroyType(String destroyType) {
        this.destroyType = destroyType;
        return this;
    }

    /**
     * Returns the value set by setSrcPath; the getter and setter names differ.
     */
    public String getSrcFilePath() {
        return srcPath;
    }


    public String getWith() {
        return with;
    }



    public String getDestroy() {
        return destroy;
    }



    public String getMessageContentType() {
        return messageContentType;
    }

    public String getChatType() {
        return chatType;
    }

    public String getAttention() {
        return attention;
    }

    public boolean isImageFile() {
        return imageFile;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public ChatMessage getReplyedMessage() {
        return replyedMessage;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardAKeyID() {
        return cardAKeyID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCardNickname() {
        return cardNickname;
    }


    public String getCardAvatarUrl() {
        return cardAvatarUrl;
    }


    public String getCardType() {
        return cardType;
    }

    public int getAudioLen() {
        return audioLen;
    }

    public String getWebTitle() {
        return webTitle;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot sit inside a chain of calls
     * and must be called on its own.
     */
    public void setWebTitle(String webTitle) {
        this.webTitle = webTitle;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public ChatMessageBuilder setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public String getWebDes() {
        return webDes;
    }

    public ChatMessageBuilder setWebDes(String webDes) {
        this.webDes = webDes;
        return this;
    }

    public String getWebThumbUrl() {
        return webThumbUrl;
    }

    public ChatMessageBuilder setWebThumbUrl(String webThumbUrl) {
        this.webThumbUrl = webThumbUrl;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public ChatMessageBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ChatMessageBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public ChatMessageBuilder setAppIcon(String appIcon) {
        this.appIcon = appIcon;
        return this;
    }
}
