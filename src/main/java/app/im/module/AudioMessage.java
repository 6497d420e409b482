/*
 * A voice message that carries the recording path (sk) and length (lk) in its attachment JSON,
 * plus a local playing flag that is never serialized. The send constructor takes the path and
 * length from the builder. The receive constructor lets the base class call parseAttachment, which
 * fills both fields from the JSON before this class's constructor body runs.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class AudioMessage extends MessageBase {
    private String srcPath;
    private int timeLen;

    /**
     * 消息的状态 播放中 或者停止
     */
    private boolean playing;

    /*************************************************
     * 发送消息的构造方法
     *************************************************/
    public AudioMessage(ArrayList<String> sendTargetsList, ChatMessageBuilder build) {
        super(sendTargetsList, build);
        this.srcPath = build.getSrcFilePath();
        this.timeLen = build.getAudioLen();
    }

    /*************************************************
     * 接收消息的构造方法
     *************************************************/
    public AudioMessage(String contentType, long createTime, String destroy, String attachment,
                        String targets) {
        super(contentType, createTime, destroy, attachment, targets);
    }

    @Override
    protected JSONObject parseAttachment(String attachment) {
        JSONObject jsonObject = super.parseAttachment(attachment);
        this.srcPath = jsonObject.getString("sk");
        // getInteger returns an Integer that is unboxed into the int field, so the attachment must
        // contain lk.
        this.timeLen = jsonObject.getInteger("lk");
        return jsonObject;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jAttachment = super.attachToJson();
        jAttachment.put("sk", srcPath);
        jAttachment.put("lk", timeLen);
        // The base attachToJson has already written nst_k with this same value, so this put
        // changes nothing.
        jAttachment.put("nst_k", destroyType);
        return jAttachment;
    }

    /*************************************************
     * 普通的get set方法
     *************************************************/

    /**
     * 返回音频的原地址
     */
    public String getSrcPath() {
        return srcPath;
    }

    public int getTimeLen() {
        return timeLen;
    }

    /**
     * 返回我们消息的播放状态
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * 设置音频的播放状态
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
