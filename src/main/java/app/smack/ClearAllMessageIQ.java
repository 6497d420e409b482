/*
 * The public constructor builds the outgoing set with the user name, and the provider builds a
 * reply instance that has no name. Serialising branches on username: without one the child is an
 * empty element, and with one the name goes as JSON in req.
 */
package app.smack;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Set IQ asking the server to delete every stored message of the user: &lt;req&gt; holds
 * {"username"}. A result reply means done.
 */
public class ClearAllMessageIQ extends IQ {

    public static final String ELEMENT = "clearallmessage";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/cleanmessage#cleanallmessage";

    private String username;

    private ClearAllMessageIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public ClearAllMessageIQ(String username) {
        super(ELEMENT, NAMESPACE);
        this.username = username;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // A null name, as on every parsed reply, gives an empty element with no req.
        if (username == null) {
            xml.setEmptyElement();
            return xml;
        }
        xml.rightAngleBracket();
        JSONObject req = new JSONObject();
        try {
            req.put("username", username);
        } catch (JSONException e) {
            AppLogger.w("ClearAllMessageIQ", "build req failed:" + e.getMessage());
        }
        xml.optElement("req", req.toString());
        return xml;
    }

    public static class ClearAllMessageProvider extends IQProvider<ClearAllMessageIQ> {

        @Override
        public ClearAllMessageIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Skips every event up to the IQ's own end tag, so the parser is left just after it;
            // end tags of deeper elements do not stop it.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // the reply carries nothing the client reads
            }
            // A new instance with no name, so it serialises as an empty element.
            return new ClearAllMessageIQ();
        }
    }
}
