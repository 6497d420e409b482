/*
 * Asks which users are in a conference call and decodes the protobuf answer. The public
 * constructor stores the session id and addresses a get IQ to the configured XMPP domain; the
 * serializer writes it as JSON in <req>. The nested provider builds an instance with no session id
 * and decodes the reply text into the response. It substitutes the default message when nothing
 * decodes, so a parsed reply always has a response.
 */
package app.smack;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Get IQ for the members of a conference call: &lt;req&gt; holds {"voipsessionid"}; the reply's
 * text is the Base64 of Akeychat.McuMemberQueryResponse (memberlist = user names).
 */
public class McuMemberQueryIQ extends IQ {

    public static final String ELEMENT = "mcumemberquery";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mcumemberquery";

    /**
     * Non-null only on requests; its presence is what picks the <req> branch when serializing.
     */
    private String voipSessionId;
    private Akeychat.McuMemberQueryResponse mResponse;

    private McuMemberQueryIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public McuMemberQueryIQ(String voipSessionId) {
        super(ELEMENT, NAMESPACE);
        this.voipSessionId = voipSessionId;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public Akeychat.McuMemberQueryResponse getmResponse() {
        return mResponse;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (voipSessionId != null) {
            JSONObject req = new JSONObject();
            try {
                req.put("voipsessionid", voipSessionId);
            } catch (JSONException e) {
                AppLogger.w("McuMemberQueryIQ", "build req failed:" + e.getMessage());
            }
            xml.optElement("req", req.toString());
        } else if (mResponse != null) {
            xml.optElement("result", Base64Codec.encodeBytes(mResponse.toByteArray()));
        }
        return xml;
    }

    public static class McuMemberQueryProvider extends IQProvider<McuMemberQueryIQ> {

        @Override
        public McuMemberQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            McuMemberQueryIQ iq = new McuMemberQueryIQ();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    try {
                        // Base64 is decoded first and then parsed as protobuf; either step failing
                        // is caught, logged and leaves the response unset until the end-tag
                        // fallback.
                        iq.mResponse = Akeychat.McuMemberQueryResponse.parseFrom(Base64Codec.decode(parser.getText()));
                    } catch (Exception e) {
                        AppLogger.w("McuMemberQueryIQ", "parse failed:" + e.getMessage());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // An empty default message means the member list reads as empty rather than
                    // null.
                    if (iq.mResponse == null) {
                        iq.mResponse = Akeychat.McuMemberQueryResponse.getDefaultInstance();
                    }
                    return iq;
                }
            }
        }
    }
}
