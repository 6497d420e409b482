/*
 * Builds the group-kick request and reads its reply through one class. The public constructor
 * fills roomName and members and addresses a set IQ to the configured XMPP domain; serializing it
 * wraps both into a JSON string inside <req>. The nested provider builds a reply instance with the
 * private constructor, so roomName stays null and the serializer writes <result> instead.
 */
package app.smack;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Set IQ removing members from a group: &lt;req&gt; holds {"mucroom": simple room name,
 * "members": [user names]}; the reply's &lt;result&gt; is "success" when they were removed.
 */
public class KickMemberIQ extends IQ {

    public static final String ELEMENT = "mucroom";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#kick";

    private String roomName;
    private JSONArray members;
    /**
     * Text of the reply's <result> element; stays null when the reply has none, which makes the
     * success check false.
     */
    private String result;

    private KickMemberIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public KickMemberIQ(String roomName, JSONArray members) {
        super(ELEMENT, NAMESPACE);
        this.roomName = roomName;
        this.members = members;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Case-sensitive exact match, so any other text or a missing <result> reads as failure.
     */
    public boolean isKickGroupMemberSuccess() {
        return "success".equals(result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // A set room name marks an outgoing request; parsed replies never have one.
        if (roomName != null) {
            JSONObject req = new JSONObject();
            try {
                req.put("mucroom", roomName);
                req.put("members", members);
            } catch (JSONException e) {
                AppLogger.w("KickMemberIQ", "build req failed:" + e.getMessage());
            }
            xml.optElement("req", req.toString());
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    public static class KickMemberProvider extends IQProvider<KickMemberIQ> {

        @Override
        public KickMemberIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            KickMemberIQ iq = new KickMemberIQ();
            while (true) {
                int eventType = parser.next();
                // nextText consumes the element up to its end tag, so the loop resumes after
                // </result>.
                if (eventType == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
                    iq.result = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return iq;
                }
            }
        }
    }
}
