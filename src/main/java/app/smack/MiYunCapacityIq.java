/*
 * Sends an empty get query in the miyuncapacity namespace to the server's XMPP domain and turns
 * the reply's text into a protobuf capacity response. The one-argument constructor builds the
 * outgoing request. The provider builds a bare instance with the no-arg constructor, passes each
 * text event to parseResponse, and stops at the closing miyuncapacity tag. parseResponse
 * Base64-decodes the text and parses it, so getmResponse stays null until a reply has decoded. A
 * parsed instance writes its raw text back out inside a result element.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiYunCapacityIq extends IQ{
    /**
     * Log tag used by parseResponse when a reply decodes.
     */
    private final String tag = MiYunCapacityIq.class.getSimpleName();

    private boolean requestMode;
    private String responseText;

    private Akeychat.MiYunCapacityResponse response;

    public Akeychat.MiYunCapacityResponse getmResponse() {
        return response;
    }

    public MiYunCapacityIq(){
        super("miyuncapacity", "http://akey.im/protocol/xmpp/iq/miyuncapacity");
    }

    // The token argument is not sent with the request.
    public MiYunCapacityIq(String token) {
        super("miyuncapacity", "http://akey.im/protocol/xmpp/iq/miyuncapacity");

        // With requestMode true, the child element gets no body: the request carries only the
        // element and its namespace.
        requestMode = true;

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child tag that Smack has already started, so anything added later is
        // written as element content.
        xml.append(">");

        if (!requestMode) {
            // optElement writes nothing when responseText is null, so a parsed instance with no
            // text produces an empty child.
            xml.optElement("result", responseText);
        }

        return xml;
    }

    /**
     * Any Base64 or protobuf error is printed and swallowed. responseText is set before decoding,
     * so it holds even undecodable text, while response keeps its earlier value.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            byte[] data = Base64Codec.decode(responseText);
            response = Akeychat.MiYunCapacityResponse.parseFrom(data);
            AppLogger.i(tag, "we get token result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class MiYunCapacityProvider extends IQProvider {
        public MiYunCapacityProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            MiYunCapacityIq iqPacket = new MiYunCapacityIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iqPacket.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("miyuncapacity")) {
                    done = true;
                }
            }
            return iqPacket;
        }
    }
}
