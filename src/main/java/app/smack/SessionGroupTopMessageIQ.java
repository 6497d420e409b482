/*
 * Pulls a slice of unconfirmed top messages for a group session. The three-argument constructor
 * stores a session id, a message sequence number and a length; serialization packs them into a
 * GroupUnconfirmedTopMessageGetRequest sent Base64-encoded in a req child to the server domain.
 * SessionGroupTopMessageProvider builds a reply instance and passes each text node to parseResult,
 * which decodes the GroupUnconfirmedTopMessageGetResponse returned by getmResponse.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SessionGroupTopMessageIQ extends IQ {

    private boolean isRequest;
    private long messageSeqNo;
    private String resultText;
    private String sessionId;
    private long len;
    private Akeychat.GroupUnconfirmedTopMessageGetResponse response;


    /**
     * All three values go into the request unchanged. For example, session s, sequence 100 and
     * length 20 produce a request with exactly those fields; no range checks are made here.
     */
    public SessionGroupTopMessageIQ(String requestSessionId, long requestMessageSeq, long requestLen) {
        super("sessiongrouptopmessagequery", "http://akey.im/protocol/xmpp/iq/sessiongrouptopmessagequery");
        isRequest = true;
        sessionId = requestSessionId;
        messageSeqNo = requestMessageSeq;
        len = requestLen;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Reply-side constructor: isRequest stays false and no type or address is set.
     */
    public SessionGroupTopMessageIQ() {
        super("sessiongrouptopmessagequery", "http://akey.im/protocol/xmpp/iq/sessiongrouptopmessagequery");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.GroupUnconfirmedTopMessageGetRequest.Builder request = Akeychat.GroupUnconfirmedTopMessageGetRequest.newBuilder();
            request.setSessionId(sessionId);
            request.setMessageSeqNo(messageSeqNo);
            request.setLen(len);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            // A reply instance serializes this constant text; the parsed resultText has no getter
            // and stays inside the object.
            xml.optElement("result", "pull some messages ");
        }
        return xml;
    }


    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // A decoding or parse failure is printed and swallowed, leaving response null or at
            // its earlier value for the caller of getmResponse.
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            response = Akeychat.GroupUnconfirmedTopMessageGetResponse.parseFrom(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.GroupUnconfirmedTopMessageGetResponse getmResponse() {
        return response;
    }


    public static class SessionGroupTopMessageProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SessionGroupTopMessageIQ iq = new SessionGroupTopMessageIQ();
            boolean done = false;
            // Loops until the closing sessiongrouptopmessagequery tag, decoding each text node met
            // before it.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("sessiongrouptopmessagequery")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
