/*
 * Requests an upload token and decodes the protobuf reply. The request constructor takes a
 * duration in milliseconds, a scope, and optional receiver details. getIQChildElementBuilder turns
 * these into a GetUploadTokeRequest whose policy is a JSON object with scope, detectMime and
 * returnBody, sent Base64-encoded in a req element. The Provider parses replies into a no-arg
 * instance through parseResult, and getmResponse returns the decoded response. Reply instances
 * serialize the raw result text instead.
 */
package app.smack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UploadTokenIQ extends IQ {
    private static final String LOG_TAG = "aq";
    private String result;
    private Akeychat.GetUploadToketResponse response;

    public final String returnBodyKey = "returnBody";
    public final String scopeKey = "scope";
    public final String detectMimeKey = "detectMime";
    /**
     * Sent as the returnBody entry of the policy; this code fills none of its $(...) placeholders,
     * they are passed on as literal text.
     */
    public final String returnBodyTemplate = "{\"key\":$(key),\"hash\":$(etag),\"size\":$(fsize),\"mimeType\":$(mimeType),\"width\":$(imageInfo.width),\"height\":$(imageInfo.height)}";

    private boolean isRequest;
    private String scope;
    /**
     * Milliseconds as passed to the constructor; converted to whole seconds only when the request
     * is built.
     */
    private long duration;
    private String receiver;
    private Akeychat.ChatType chatType;
    private long size;

    public UploadTokenIQ() {
        super("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken");
    }

    public UploadTokenIQ(long times, String scope, String receiver, Akeychat.ChatType chatType, long size) {
        super("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken");

        // Negative durations are rejected before any field is set; zero is accepted.
        if (times < 0) {
            throw new IllegalArgumentException("illegal params:" + times);
        }

        isRequest = true;
        this.receiver = receiver;
        this.chatType = chatType;
        this.size = size;
        duration = times;
        this.scope = scope;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.GetUploadTokeRequest.Builder builder = Akeychat.GetUploadTokeRequest.newBuilder();
            // Without a scope the request carries no policy, duration, receiver, type or size, and
            // only an empty message is sent.
            if (duration != -1 && !TextUtils.isEmpty(scope)) {
                JSONObject object = new JSONObject();
                object.put(scopeKey, scope);
                //0 表示不用检测media的type
                object.put(detectMimeKey, 0);
                object.put(returnBodyKey, returnBodyTemplate);
                //此时duration单位需要转换为秒(toekn授权时间)
                builder.setPolicy(object.toJSONString());
                // Integer division truncates: 90500 ms becomes 90 seconds, and anything under 1000
                // ms becomes 0.
                builder.setDuration(duration / 1000);
                // Chat type and size are sent only together with a receiver.
                if (!TextUtils.isEmpty(receiver)){
                    //如果为空不用设置
                    builder.setReceiver(receiver);
                    // A null chatType makes this protobuf setter throw once a receiver is present.
                    builder.setType(chatType);
                    builder.setSize(size);
                }
            }
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // Reply instances echo the raw Base64 text; optElement writes nothing while it is
            // null.
            xml.optElement("result", result);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // result keeps the raw text even if decoding fails; response is then left at its
            // previous value.
            response = Akeychat.GetUploadToketResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.GetUploadToketResponse getmResponse() {
        return response;
    }


    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            UploadTokenIQ uploadTokenIQ = new UploadTokenIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    uploadTokenIQ.parseResult(xmlPullParser);
                    continue;
                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        // Only the closing uploadtoken tag ends the loop; each text node before it
                        // is decoded, and the last one wins.
                        if (eleName.equals("uploadtoken")) {
                            done = true;
                        }
                    }
                }

            }
            return uploadTokenIQ;
        }
    }
}
