/*
 * Smack IQ that carries a license order in both directions. The four-argument constructor builds a
 * get request to the configured XMPP domain, and its child element holds a base64-encoded protobuf
 * create request with order type, pay type and count. Replies go through the nested provider. It
 * builds an instance with the no-argument constructor and feeds text nodes to parseResponse, which
 * decodes the base64 text into a protobuf create response read through getmResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LicenseOrderIQ extends IQ {
    private long count;
    private Akeychat.LicenseOrderCreateResponse response;

    public LicenseOrderIQ() {
        super("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder");
    }

    public LicenseOrderIQ(Akeychat.OrderType orderType, Akeychat.PayType payType, long count) {
        super("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder");
        // Marks this instance as outgoing, so getIQChildElementBuilder writes the req element
        // rather than the stored result text.
        isRequest = true;
        this.orderType = orderType;
        this.payType = payType;
        this.count = count;

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    private String responseText;
    private boolean isRequest;

    private Akeychat.OrderType orderType;
    private Akeychat.PayType payType;

    private final String tag = LicenseOrderIQ.class.getSimpleName();

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag of the child element so that the elements appended below nest
        // inside it.
        xml.append(">");
        if (isRequest) {
            Akeychat.LicenseOrderCreateRequest.Builder builder = Akeychat.LicenseOrderCreateRequest.newBuilder();
            builder.setOrderType(orderType);
            builder.setPayType(payType);
            builder.setCount(count);
            Akeychat.LicenseOrderCreateRequest request = builder.build();
            xml.optElement("req", Base64Codec.encodeBytes(request.toByteArray()));

        } else {
            xml.optElement("result", responseText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            // If decoding or parsing throws, the trace is printed and swallowed; responseText is
            // already overwritten, and response keeps its earlier value, null on a fresh instance.
            response = Akeychat.LicenseOrderCreateResponse.parseFrom(Base64Codec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public Akeychat.LicenseOrderCreateResponse getmResponse() {
        return response;
    }




    public static class LicenseOrderIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            LicenseOrderIQ getPublicSetIQ = new LicenseOrderIQ();

            boolean done = false;
            while (!done) {
                // Each TEXT event inside the element is passed to parseResponse; the loop ends at
                // the end tag named licensepay.
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    getPublicSetIQ.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("licensepay")) {
                        done = true;
                    }
                }
            }
            return getPublicSetIQ;
        }

    }

}
