/*
 * A contact-card message whose five card fields (name, nickname, AKeyID, card type, avatar URL)
 * travel in the attachment JSON. The send constructor copies them from the builder. On receipt the
 * base constructor calls parseAttachment, which reads them back before this class's own
 * constructor body runs. attachToJson writes the same keys, so the two methods must stay paired
 * for a card to survive a round trip.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class CardMessage extends MessageBase {
    /**
     * 名片名称 也就是用户名
     */
    private String cardName;
    /**
     * 昵称
     */
    private String nickname;
    /**
     * AKeyID
     */
    private String akeyId;
    /**
     * 卡类型
     */
    private String cardType;
    /**
     * 头像URL
     */
    private String avatarUrl;

    /*************************************************
     * 发送消息的构造方法
     *************************************************/
    public CardMessage(ArrayList<String> sendTargetsList, ChatMessageBuilder build) {
        super(sendTargetsList, build);
        this.cardName = build.getCardName();
        this.nickname = build.getCardNickname();
        this.akeyId = build.getCardAKeyID();
        this.cardType = build.getCardType();
        this.avatarUrl = build.getCardAvatarUrl();
    }

    /*************************************************
     * 接收消息的构造方法
     *************************************************/
    public CardMessage(String contentType, long createTime, String destroy, String attachment,
                       String targets) {
        super(contentType, createTime, destroy, attachment, targets);
    }

    @Override
    protected JSONObject parseAttachment(String attachment) {
        // The parsed object is read without a null check, so the attachment must parse to a JSON
        // object. Any key that is absent leaves its field null.
        JSONObject jsonObject = super.parseAttachment(attachment);
        // Key map: nk is the card name, nnk the nickname, aik the AKeyID, ctk the card type and
        // auk the avatar URL. Keep this in step with attachToJson.
        this.cardName = jsonObject.getString("nk");
        this.nickname = jsonObject.getString("nnk");
        this.akeyId = jsonObject.getString("aik");
        this.cardType = jsonObject.getString("ctk");
        this.avatarUrl = jsonObject.getString("auk");
        return jsonObject;
    }

    @Override
    public JSONObject attachToJson() {
        // This starts from the base object, which already holds nst_k, and then adds the card
        // keys.
        JSONObject jAttachment = super.attachToJson();
        jAttachment.put("nk", cardName);
        jAttachment.put("nnk", nickname);
        jAttachment.put("aik", akeyId);
        jAttachment.put("ctk", cardType);
        jAttachment.put("auk", avatarUrl);
        return jAttachment;
    }

    /*************************************************
     * 普通的get set方法
     *************************************************/
    /*
     * 获取名片的用户名
     */
    public String getName() {
        // Returns cardName. No setter exists for it, nor for cardType or avatarUrl.
        return cardName;
    }

    /**
     * 获取昵称
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * 设置昵称
     */
    public void setNickname(String newValue) {
        // Only nickname and akeyId can be changed after construction. The change shows up in the
        // next attachToJson call.
        this.nickname = newValue;
    }

    /**
     * 设置名片的AKID
     */
    public void setAkeyID(String AKID) {
        this.akeyId = AKID;
    }

    /**
     * 获取AKID
     */
    public String getAkeyID() {
        return akeyId;
    }

    /**
     * 获取头像URL
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * 获取类型
     */
    public String getCardType() {
        return cardType;
    }
}
