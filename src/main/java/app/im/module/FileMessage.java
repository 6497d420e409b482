/*
 * A message carrying a source path and a thumbnail path, taken from the builder or restored under
 * the "sk" and "tk" keys of the JSON attachment that MessageBase builds and parses.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * 文件消息
 */
public class FileMessage extends MessageBase{

    private final String srcPhotoKey = "sk";
    private final String thumbPhotoKey = "tk";
    private String srcPath;
    private String thumbPath;

    public FileMessage(ArrayList<String> imStringList, ChatMessageBuilder definer) {
        super(imStringList, definer);
        this.srcPath = definer.getSrcFilePath();
        this.thumbPath = definer.getThumbnailPath();
    }


    /**
     * This constructor leaves both paths unset.
     */
    public FileMessage(String id,long timestamp,String with,String chatType,String content){
        super(id,timestamp,with,chatType,content);
    }

    @Override
    protected JSONObject parseAttachment(String attachment) {
        JSONObject jsonObject = super.parseAttachment(attachment);
        // Both paths are restored here, and a missing "sk" or "tk" key leaves that path null.
        srcPath = jsonObject.getString(srcPhotoKey);
        thumbPath = jsonObject.getString(thumbPhotoKey);
        return jsonObject;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jsonObject = super.attachToJson();
        // Writes both paths next to the superclass fields, so parseAttachment can restore them
        // from the same keys.
        jsonObject.put(srcPhotoKey,srcPath);
        jsonObject.put(thumbPhotoKey,thumbPath);
        return jsonObject;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

}
