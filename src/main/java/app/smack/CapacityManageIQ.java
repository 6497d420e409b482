/*
 * One class serves both directions, chosen by isRequest. The public constructor sets that flag and
 * the paging fields for an outgoing get to the server domain. The provider leaves the flag false
 * and fills response from the reply text. Serialising a request writes the fields as one JSON
 * object in req, and serialising a reply re-encodes the protobuf as Base64 in result.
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
 * Get IQ listing stored attachment messages for the storage (capacity) manager, one page at a
 * time: &lt;req&gt; holds {"with","session_id","len","index","filter","sort_type"} ("filter" and
 * "session_id" may be absent); the reply's text is the Base64 of
 * Akeychat.CapacityManagementGetResponse.
 */
public class CapacityManageIQ extends IQ {

    public static final String ELEMENT = "capacitymanagement";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/capacitymanagement";

    /**
     * Set only by the public constructor, so instances built by the provider keep false.
     */
    private boolean isRequest;
    private String with;
    private String sessionId;
    private int len;
    private int index;
    private String filter;
    private Akeychat.ResultSortType sortType;
    private Akeychat.CapacityManagementGetResponse response;

    private CapacityManageIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public CapacityManageIQ(String with, String sessionId, int len, int index, String filter,
                            Akeychat.ResultSortType sortType) {
        super(ELEMENT, NAMESPACE);
        this.isRequest = true;
        this.with = with;
        this.sessionId = sessionId;
        this.len = len;
        this.index = index;
        this.filter = filter;
        this.sortType = sortType;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public Akeychat.CapacityManagementGetResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (isRequest) {
            JSONObject req = new JSONObject();
            try {
                req.put("with", with);
                // JSONObject.put with a null value removes the key, so a null session id or filter
                // leaves that key out of the request.
                req.put("session_id", sessionId);
                req.put("len", len);
                req.put("index", index);
                req.put("filter", filter);
                // Sends the enum constant's name; a null sort type drops the key in the same way.
                req.put("sort_type", sortType == null ? null : sortType.name());
            } catch (JSONException e) {
                AppLogger.w("CapacityManageIQ", "build req failed:" + e.getMessage());
            }
            // The JSON goes in as element text, and the builder escapes it.
            xml.optElement("req", req.toString());
        } else if (response != null) {
            xml.optElement("result", Base64Codec.encodeBytes(response.toByteArray()));
        }
        return xml;
    }

    public static class CapacityManageProvider extends IQProvider<CapacityManageIQ> {

        @Override
        public CapacityManageIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CapacityManageIQ iq = new CapacityManageIQ();
            while (true) {
                int eventType = parser.next();
                // Any text inside the element is taken as the Base64 payload, whichever child it
                // sits in.
                if (eventType == XmlPullParser.TEXT) {
                    try {
                        iq.response = Akeychat.CapacityManagementGetResponse.parseFrom(Base64Codec.decode(parser.getText()));
                    } catch (Exception e) {
                        // The failure is logged and response stays null, so callers must check
                        // getResponse for null.
                        AppLogger.w("CapacityManageIQ", "parse failed:" + e.getMessage());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return iq;
                }
            }
        }
    }
}
