/*
 * A file-transfer message that adds the source file path to the base attachment JSON under key sk
 * and derives the file name from that path with FileUtils. Sending copies the path from the
 * builder. Receiving restores it when the base constructor calls parseAttachment, and attachToJson
 * writes it back.
 */
package app.im.module;

import app.chat.utils.FileUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class AttachFileMessage extends MessageBase {
    private final String srcKey = "sk";
    /**
     * This is set either here or by parseAttachment while the base constructor is still running.
     * It must have no initializer, or that value would be overwritten once the base constructor
     * returns.
     */
    private String srcPath;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 接收消息
     */
    public AttachFileMessage(String contentType, long timestamp, String destroy, String attachment, String sendTargets) {
        super(contentType, timestamp, destroy, attachment, sendTargets);
    }

    /**
     * 发送消息
     */
    public AttachFileMessage(ArrayList<String> sendTargetsList, ChatMessageBuilder builder) {
        super(sendTargetsList, builder);
        this.srcPath = builder.getSrcFilePath();
        fileName = FileUtils.getFileName(srcPath);
    }

    @Override
    protected JSONObject parseAttachment(String attachment) {
        JSONObject jsonObject = super.parseAttachment(attachment);
        // The parsed object is read without a null check, so the attachment must parse to a JSON
        // object.
        this.srcPath = jsonObject.getString(srcKey);
        fileName = FileUtils.getFileName(srcPath);
        return jsonObject;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jAttachment = super.attachToJson();
        jAttachment.put(srcKey, srcPath);
        return jAttachment;
    }
    /**
     * 返回文件的原地址
     */
    public String getSrcPath() {
        return srcPath;
    }
    public String getFileName() {
        return fileName;
    }
}
