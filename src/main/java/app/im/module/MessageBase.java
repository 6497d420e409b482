/*
 * Base class for chat messages, holding the content type, destroy flag and type, timestamp, raw
 * attachment and target list. The send constructor copies values from a ChatMessageBuilder and
 * leaves attachment unset. The receive constructor stores the raw attachment, hands it to the
 * overridable parseAttachment and parses the targets JSON array. Subclasses extend parseAttachment
 * and attachToJson as a pair so their extra fields survive a round trip through the attachment
 * JSON.
 */
package app.im.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * 消息实体的基类
 */
public abstract class MessageBase {

    private long id;

    /**
     * 阅后即焚的类型
     */
    protected String destroyType;
    /**
     * 消息的内容类型
     */
    protected String contentType;
    /**
     * 是否为阅后即焚类型
     */
    protected String destroy;
    /**
     * 消息发送时间戳
     */
    protected long timestamp;
    /**
     * 消息的附件信息
     */
    protected String attachment;
    /**
     * 发送的目标，默认是一个，选择多个的时候，这个集合里将有多个元素
     */
    protected ArrayList<String> sendTargets;

    /*************************************************
     * 发送消息的构造方法
     *************************************************/
    public MessageBase(ArrayList<String> sendTargetsList, ChatMessageBuilder build) {
        sendTargets = sendTargetsList;
        contentType = build.getMessageContentType();
        destroy = build.getDestroy();
        timestamp = build.getTimestamp();
        destroyType = build.getDestroyType();
    }

    /*************************************************
     * 接收消息的构造方法
     *************************************************/
    public MessageBase(String contentType, long createTime,
                       String destroy, String attachment, String targets) {
        this.contentType = contentType;
        this.destroy = destroy;
        this.timestamp = createTime;
        this.attachment = attachment;
        // This runs the subclass override before the subclass's field initializers and constructor
        // body, so subclass fields set there must not have initializers.
        parseAttachment(attachment);

        // targets must be a JSON array string. For example, ["a","b"] fills sendTargets with a and
        // b in that order.
        JSONArray jsonArray = JSONArray.parseArray(targets);
        int len = jsonArray.size();
        this.sendTargets = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < len; i++) {
            this.sendTargets.add(jsonArray.getString(i));
        }
    }

    protected JSONObject parseAttachment(String attachment) {
        JSONObject jsonObject = JSONObject.parseObject(attachment);
        // destroyType changes only when the key nst_k is present. A null parse result is passed
        // back to the caller.
        if (jsonObject != null && jsonObject.containsKey("nst_k")) {
            destroyType = jsonObject.getString("nst_k");
        }
        return jsonObject;
    }

    public JSONObject attachToJson() {
        JSONObject jAttachment = new JSONObject();
        jAttachment.put("nst_k", destroyType);
        return jAttachment;
    }

    public final JSONArray targetsToJsonArray() {
        // This copies into a new array on each call, so editing the result does not touch
        // sendTargets.
        final JSONArray arrTarget = new JSONArray(sendTargets.size());
        for (String target : sendTargets) {
            arrTarget.add(target);
        }
        return arrTarget;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDestroy() {
        return destroy;
    }

    public ArrayList<String> getSendTargets() {
        return sendTargets;
    }

    public String getmAttachment() {
        return attachment;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNoShotType() {
        return destroyType;
    }
}
