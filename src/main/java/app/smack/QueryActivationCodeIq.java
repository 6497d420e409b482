/*
 * Queries the activation code for an order. It sends a get IQ whose req element carries the order
 * id as a Base64 protobuf and decodes the reply text into a QueryActivationCodeResponse. The
 * one-argument constructor prepares the request. The provider builds a bare instance, routes each
 * text event to parseResponse, and stops at the closing queryactivationcode tag. A parsed instance
 * re-serializes its raw text under a result element instead of req.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryActivationCodeIq extends IQ{

    /**
     * Log tag field; the methods here do not read it.
     */
    private final String tag = QueryActivationCodeIq.class.getSimpleName();

    private boolean requestMode;
    private String responseText;
    private String orderId;

    private Akeychat.QueryActivationCodeResponse response;

    public Akeychat.QueryActivationCodeResponse getmResponse() {
        return response;
    }

    public QueryActivationCodeIq(){
        super("queryactivationcode", "http://akey.im/protocol/xmpp/iq/queryactivationcode");
    }

    public QueryActivationCodeIq(String orderId) {
        super("queryactivationcode", "http://akey.im/protocol/xmpp/iq/queryactivationcode");

        // Sends the protobuf branch; the no-arg constructor used by the provider leaves this
        // false.
        requestMode = true;
        this.orderId = orderId;

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (requestMode) {

            Akeychat.QueryActivationCodeRequest.Builder builder = Akeychat.QueryActivationCodeRequest.newBuilder();

            // Generated protobuf setters reject null, so a null orderId makes serialization throw.
            builder.setOrderId(this.orderId);

            Akeychat.QueryActivationCodeRequest rawRequest = builder.build();
            byte[] data = rawRequest.toByteArray();
            String base64Text = Base64Codec.encodeBytes(data);

            xml.optElement("req", base64Text);

        } else {
            // Replies use a result element rather than req, and optElement omits it when
            // responseText is null.
            xml.optElement("result", responseText);
        }

        return xml;
    }

    /**
     * Errors are printed and swallowed, so getmResponse is null when the text is missing or fails
     * to decode.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            byte[] data = Base64Codec.decode(responseText);
            response = Akeychat.QueryActivationCodeResponse.parseFrom(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The loop reacts to text at any depth, and each text event overwrites the previous
     * responseText.
     */
    public static class QueryActivationCodeProvider extends IQProvider {
        public QueryActivationCodeProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            QueryActivationCodeIq iqPacket = new QueryActivationCodeIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iqPacket.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("queryactivationcode")) {
                    done = true;
                }
            }
            return iqPacket;
        }
    }
}
