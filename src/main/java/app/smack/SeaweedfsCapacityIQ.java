/*
 * Requests storage capacity information for a session. The session-id constructor marks the
 * instance as a request, sets type get and the server domain as recipient; serialization packs the
 * id into a GetSeaweedfsCapacityRequest sent Base64-encoded in a req child.
 * SeaweedfsCapacityProvider builds a reply instance and feeds each text node to parseResult, which
 * keeps the raw text and decodes it into the GetSeaweedfsCapacityResponse returned by
 * getmResponse.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SeaweedfsCapacityIQ extends IQ {
    private final String TAG;
    private Akeychat.GetSeaweedfsCapacityResponse response;
    private boolean isRequest;
    private String sessionId;
    private String resultText;

    /**
     * Reply-side constructor: isRequest stays false and no type or address is set, so
     * serialization writes the stored result text instead of a req.
     */
    public SeaweedfsCapacityIQ() {
        super("seaweedfscapacity", "http://akey.im/protocol/xmpp/iq/seaweedfscapacity");
        TAG = SeaweedfsCapacityIQ.class.getSimpleName();
    }

    public SeaweedfsCapacityIQ(String sessionId) {
        super("seaweedfscapacity", "http://akey.im/protocol/xmpp/iq/seaweedfscapacity");
        TAG = SeaweedfsCapacityIQ.class.getSimpleName();
        isRequest = true;
        setType(Type.get);
        this.sessionId = sessionId;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Finishes the opening tag begun by the builder, so the req or result child is nested
        // inside the element.
        xml.append(">");
        if (isRequest) {
            Akeychat.GetSeaweedfsCapacityRequest.Builder request = Akeychat.GetSeaweedfsCapacityRequest.newBuilder();
            request.setSessionId(sessionId);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            // optElement skips a null value, so a reply whose text never arrived yields an empty
            // element.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The raw text is stored before decoding, so serialization can echo it even when
            // decoding or parsing throws and the exception is only printed.
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            response = Akeychat.GetSeaweedfsCapacityResponse.parseFrom(data);
            AppLogger.i(TAG,"we get token result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.GetSeaweedfsCapacityResponse getmResponse() {
        return response;
    }

    public static class SeaweedfsCapacityProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SeaweedfsCapacityIQ tokenIQ = new SeaweedfsCapacityIQ();
            boolean done = false;
            // Every text node before the closing seaweedfscapacity tag goes to parseResult; a
            // later node that decodes replaces the earlier response.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    tokenIQ.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("seaweedfscapacity")) {
                    done = true;
                }
            }
            return tokenIQ;
        }
    }
}
