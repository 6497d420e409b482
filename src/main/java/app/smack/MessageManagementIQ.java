/*
 * Requests a page of one session's messages, filtered by content type and text, and decodes the
 * protobuf reply. The public constructor stores session id, index, length, numeric message type
 * and filter. getIQChildElementBuilder converts these into a protobuf request, Base64-encodes it
 * and writes it into req. For a reply, the provider builds an instance through the private
 * constructor and hands each text node to parseResult. parseResult decodes the text into the
 * response that getmMsgMgmtResponse returns.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


/**
 * 消息管理查询扩展IQ
 */

public class MessageManagementIQ extends IQ {

    private final String tag = "QueryMsgManagementExtension";
    private  String sessionId;
    private  int index;
    private  int length;
    /**
     * Filled only while a request is serialized, derived from msgType.
     */
    private Akeychat.MessageContentType contentType;
    private  int msgType;
    private  String filter;
    private boolean isRequest;

    private String responseText;
    private Akeychat.MessageManagementGetResponse response;

    public Akeychat.MessageManagementGetResponse getmMsgMgmtResponse() {
        return response;
    }

    public static class MessageManagementProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MessageManagementIQ iq = new MessageManagementIQ();
            boolean done = false;

            // Parse un-till the closing tag of the IQ packet
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("messagemanagement")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }

    /**
     * Used by the provider for replies. It still sets the server address and the current user's
     * JID, so even parsing a reply needs both managers ready. isRequest stays false, so
     * serializing this instance echoes the result text instead of a request.
     */
    private MessageManagementIQ() {
        super("messagemanagement", "http://akey.im/protocol/xmpp/iq/messagemanagement");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        sessionId = null;
        isRequest = false;
    }

    public MessageManagementIQ(String sessionId, int index, int length, int msgType, String filter) {
        super("messagemanagement", "http://akey.im/protocol/xmpp/iq/messagemanagement");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.sessionId = sessionId;
        this.index = index;
        this.length = length;
        this.msgType = msgType;
        this.filter = filter;

        isRequest = true;
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            Akeychat.MessageManagementGetRequest.Builder request = Akeychat.MessageManagementGetRequest
                    .newBuilder();

            request.setSessionId(sessionId);
            request.setIndex(index);
            request.setLen(length);
            // valueOf maps the number to its enum constant. For a number with no constant it
            // returns null, and the protobuf setter on the next line then throws
            // NullPointerException.
            contentType = Akeychat.MessageContentType.valueOf(msgType);
            request.setMsgtype(contentType);
            // Protobuf string setters reject null, so a null or empty filter is normalised to ""
            // here. This also overwrites the field itself.
            if (TextUtils.isEmpty(filter)) {
                filter = "";
            }
            request.setFilter(filter);

            buf.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        else {
            if (responseText != null) {
                buf.optElement("result", responseText);
            }
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The raw text is kept even when decoding fails. A failure is logged, and response
            // keeps its previous value.
            responseText = parser.getText();
            response = Akeychat.MessageManagementGetResponse
                    .parseFrom(Base64Codec.decode(responseText));
        }
        catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn(tag, "encounter excp in parse results" + e.getMessage());
        }
    }
}
