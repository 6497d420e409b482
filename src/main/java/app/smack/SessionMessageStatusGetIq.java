/*
 * Requests status for a range of messages in one chat session. The constructor stores the session
 * id and the first and last sequence numbers, which getIQChildElementBuilder encodes as a Base64
 * protobuf in a get IQ. The provider creates a bare instance, passes each text event to
 * parseResponse, and ends at the closing sessionmessagestatus tag. parseResponse decodes the
 * status response and logs the raw text, and a parsed instance writes that text back under result.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SessionMessageStatusGetIq extends IQ {

    private boolean requestMode;
    private String responseText;
    private String sessionId;
    /**
     * The first and last sequence numbers are sent as given, with no ordering check. For example,
     * 10 and 20 become firstMessageSeqNo 10 and lastMessageSeqNo 20, and 20 and 10 would be sent
     * unchanged.
     */
    private long firstSeqNo;
    private long lastSeqNo;
    private Akeychat.ChatSessionMessageStatusGetResponse response;

    public Akeychat.ChatSessionMessageStatusGetResponse getmResponse() {
        return response;
    }

    public SessionMessageStatusGetIq(String sessionId, long firstSeqNo, long lastSeqNo) {
        super("sessionmessagestatus", "http://akey.im/protocol/xmpp/iq/sessionmessagestatus");
        // Only this constructor enables the protobuf request branch.
        requestMode = true;

        this.sessionId = sessionId;
        this.firstSeqNo = firstSeqNo;
        this.lastSeqNo = lastSeqNo;

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public SessionMessageStatusGetIq() {
        super("sessionmessagestatus", "http://akey.im/protocol/xmpp/iq/sessionmessagestatus");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (requestMode) {

            Akeychat.ChatSessionMessageStatusGetRequest.Builder builder = Akeychat.ChatSessionMessageStatusGetRequest.newBuilder();

            // Generated protobuf setters reject null, so sessionId must be non-null.
            builder.setSessionId(this.sessionId);
            builder.setFirstMessageSeqNo(this.firstSeqNo);
            builder.setLastMessageSeqNo(this.lastSeqNo);

            Akeychat.ChatSessionMessageStatusGetRequest rawRequest = builder.build();
            byte[] data = rawRequest.toByteArray();
            String base64Text = Base64Codec.encodeBytes(data);

            xml.optElement("req", base64Text);

        } else {
            // For parsed replies, the raw Base64 text is echoed; the element is skipped when it is
            // null.
            xml.optElement("result", responseText);
        }

        return xml;
    }

    /**
     * The log line runs only after the protobuf parses. A failure is printed instead, leaving
     * response null.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            byte[] data = Base64Codec.decode(responseText);
            response = Akeychat.ChatSessionMessageStatusGetResponse.parseFrom(data);
            AppLogger.i("PullSessionMessageStatus", "we get result:"+responseText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class SessionMessageStatusGetProvider extends IQProvider {
        public SessionMessageStatusGetProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            // Each text event overwrites the previous one, so the last text before the closing tag
            // decides the result.
            SessionMessageStatusGetIq iqPacket = new SessionMessageStatusGetIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iqPacket.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("sessionmessagestatus")) {
                    done = true;
                }
            }
            return iqPacket;
        }
    }

}
