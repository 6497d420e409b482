/*
 * Message subclass carrying no attachment: built with null plus the builder, and both attachment
 * hooks return null.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

public class BotExtra extends MessageBase {

    public BotExtra(ChatMessageBuilder builder){
        super(null, builder);
    }

    @Override
    protected JSONObject parseAttachment(String pattach) {
        return null;
    }

    @Override
    public JSONObject attachToJson() {
        return null;
    }
}
