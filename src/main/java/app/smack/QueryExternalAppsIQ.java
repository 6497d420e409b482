/*
 * Requests the list of external applications for this platform and decodes the protobuf reply. It
 * extends ProtocolIQ and passes the from/to pair to it instead of setting the recipient itself.
 * The public constructor marks the instance as sending and makes it a get IQ. The nested provider
 * builds a non-sending instance whose response is decoded from the reply text, defaulting to the
 * empty message when nothing decodes.
 */
package app.smack;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Get IQ for the external applications shown in the workspace: &lt;req&gt; is the Base64 of
 * Akeychat.ExternalApplicationsRequest (platform Android); the reply's text is the Base64 of
 * Akeychat.QueryExternalAppsResponse (apps grouped by category).
 */
public class QueryExternalAppsIQ extends ProtocolIQ {

    public static final String ELEMENT = "externalapplications";
    public static final String NAMESPACE = "http://chat.example/protocol/xmpp/iq/externalapplications";

    /**
     * Set only by the public constructor; parsed replies keep false and serialize their response
     * instead.
     */
    private boolean isSend;
    private Akeychat.QueryExternalAppsResponse mResponse;

    private QueryExternalAppsIQ() {
        super(ELEMENT, NAMESPACE, null);
    }

    public QueryExternalAppsIQ(JidPair fromTo) {
        super(ELEMENT, NAMESPACE, fromTo);
        setType(Type.get);
        isSend = true;
    }

    public Akeychat.QueryExternalAppsResponse getMResponse() {
        return mResponse;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (isSend) {
            // The request message is built anew on each serialization and carries only the
            // platform field.
            Akeychat.ExternalApplicationsRequest.Builder req = Akeychat.ExternalApplicationsRequest.newBuilder();
            req.setAppPlt(Akeychat.AppPlt.Android);
            xml.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()));
        } else if (mResponse != null) {
            xml.optElement("result", Base64Codec.encodeBytes(mResponse.toByteArray()));
        }
        return xml;
    }

    public static class Provider extends IQProvider<QueryExternalAppsIQ> {

        @Override
        public QueryExternalAppsIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            QueryExternalAppsIQ iq = new QueryExternalAppsIQ();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    try {
                        // Every text event is decoded; the last successful decode wins and
                        // failures are only logged.
                        iq.mResponse = Akeychat.QueryExternalAppsResponse.parseFrom(Base64Codec.decode(parser.getText()));
                    } catch (Exception e) {
                        AppLogger.w("QueryExternalAppsIQ", "parse failed:" + e.getMessage());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Guarantees that getMResponse is non-null for any parsed reply.
                    if (iq.mResponse == null) {
                        iq.mResponse = Akeychat.QueryExternalAppsResponse.getDefaultInstance();
                    }
                    return iq;
                }
            }
        }
    }
}
