/*
 * An image message that stores the image source path in the attachment JSON under key sk. Sending
 * copies the path from the builder. Receiving restores it when the base constructor calls
 * parseAttachment, and attachToJson writes it back.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class ImageMessage extends MessageBase {
    /**
     * As a final String with a constant initializer, this already reads sk when parseAttachment
     * runs inside the base constructor. Without final it would still be null there.
     */
    private final String srcKey = "sk";
    private String srcPath;

    /*************************************************
     * 接收消息的构造方法
     *************************************************/
    public ImageMessage(String contentType, long createTime, String destroy, String attachment,
                        String targets) {
        super(contentType, createTime, destroy, attachment, targets);
    }

    /*************************************************
     * 发送消息的构造方法
     *************************************************/
    public ImageMessage(ArrayList<String> sendTargetsList, ChatMessageBuilder build) {
        super(sendTargetsList, build);
        srcPath = build.getSrcFilePath();
    }


    @Override
    protected JSONObject parseAttachment(String attachment) {
        JSONObject jsonObject = super.parseAttachment(attachment);
        if (jsonObject != null) {
            this.srcPath = jsonObject.getString(srcKey);
        }
        return jsonObject;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jAttachment = super.attachToJson();
        jAttachment.put(srcKey, srcPath);
        return jAttachment;
    }
    /**
     * 返回图片的原地址
     */
    public String getSrcPath() {
        return srcPath;
    }
}
