/*
 * The public constructor builds the outgoing set with the room and members, and the provider
 * builds a reply from its result, versioncode and mucroomlistversioncode children. Serialising
 * branches on roomName, so a parsed reply writes those three children back and leaves out any
 * version still at -1. For both version codes, -1 means absent or unreadable.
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
 * Set IQ adding members to a group: &lt;req&gt; holds {"mucroom": simple room name, "members":
 * [user names]}. The reply carries &lt;result&gt;, the group's new &lt;versioncode&gt; and the
 * group list's &lt;mucroomlistversioncode&gt; (-1 when absent).
 */
public class InviteMemberIQ extends IQ {

    public static final String ELEMENT = "mucroom";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#invite";

    private String roomName;
    private JSONArray members;
    private String result;
    /**
     * Stays -1 until a reply supplies a readable number, and serialising skips it while it is -1.
     */
    private long groupVersionCode = -1;
    private long listVersionCode = -1;

    private InviteMemberIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public InviteMemberIQ(String roomName, JSONArray members) {
        super(ELEMENT, NAMESPACE);
        this.roomName = roomName;
        this.members = members;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public String getmResult() {
        return result;
    }

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (roomName != null) {
            JSONObject req = new JSONObject();
            try {
                req.put("mucroom", roomName);
                // Members nest as a JSON array, not as a string, for example
                // {"mucroom":"r1","members":["a","b"]}.
                req.put("members", members);
            } catch (JSONException e) {
                AppLogger.w("InviteMemberIQ", "build req failed:" + e.getMessage());
            }
            xml.optElement("req", req.toString());
        } else {
            // optElement skips a null result.
            xml.optElement("result", result);
            if (groupVersionCode != -1) {
                xml.optElement("versioncode", groupVersionCode);
            }
            if (listVersionCode != -1) {
                xml.optElement("mucroomlistversioncode", listVersionCode);
            }
        }
        return xml;
    }

    /**
     * Trims surrounding whitespace, so " 12 " gives 12. A null text or a non-number gives -1 and a
     * log line instead of failing the parse.
     */
    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            AppLogger.w("InviteMemberIQ", "bad version code:" + text);
            return -1;
        }
    }

    public static class InviteMemberProvider extends IQProvider<InviteMemberIQ> {

        @Override
        public InviteMemberIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            InviteMemberIQ iq = new InviteMemberIQ();
            while (true) {
                int eventType = parser.next();
                // Unknown children are passed over, and their end tags lie deeper than
                // initialDepth, so they do not end the loop.
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("result".equals(name)) {
                        // nextText reads the text and moves onto the child's end tag, so the loop
                        // never sees that end tag.
                        iq.result = parser.nextText();
                    } else if ("versioncode".equals(name)) {
                        iq.groupVersionCode = parseLong(parser.nextText());
                    } else if ("mucroomlistversioncode".equals(name)) {
                        iq.listVersionCode = parseLong(parser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Returns at the IQ child's own end tag.
                    return iq;
                }
            }
        }
    }
}
