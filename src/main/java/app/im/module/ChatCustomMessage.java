/*
 * A message whose own payload is one string, kept under the "ck" key of the JSON attachment that
 * MessageBase builds and parses, so parseAttachment and attachToJson must keep using the same key.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * 自定义消息
 */
public class ChatCustomMessage extends  MessageBase {


    private final String typeKey = "ck";
    private String content;

    /**
     * Hands content to the superclass and does not set this class's own content field.
     */
    public ChatCustomMessage(String id, long timestamp, String with, String chatType, String content) {
        super(id, timestamp, with, chatType, content);
    }

    public ChatCustomMessage(ArrayList<String> imStringList,
                             ChatMessageBuilder definer) {
        super(imStringList, definer);
        content = definer.getContent();
    }


    @Override
    protected JSONObject parseAttachment(String attachment) {
        JSONObject jsonObj =  super.parseAttachment(attachment);
        // Reads the payload back from the JSON the superclass parsed; a missing "ck" key leaves
        // content null.
        this.content = jsonObj.getString(typeKey);
        return jsonObj;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject obj =super.attachToJson();
        // Adds the payload next to the superclass fields, so parseAttachment can restore it from
        // the same key.
        obj.put(typeKey,content);
        return obj;
    }

    public String getContent() {
        return content;
    }
}
