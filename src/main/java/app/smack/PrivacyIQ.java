/*
 * Switches the user's notice sound on or off and reads back the server's confirmation. The public
 * constructor stores the jid and the switch value and addresses a set IQ to the configured XMPP
 * domain; the serializer wraps both in JSON inside <req>. The nested provider scans every text
 * node of the reply, setting the success flag or the version code. It returns an instance without
 * a jid, so serializing a parsed reply writes those two values instead.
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
 * Set IQ for the message-notice sound switch of the user (like PushStatusIq): &lt;req&gt; holds
 * {"pushsoundswitch": "open"|"close", "jid"}. The reply's texts are "success" and the new version
 * code of the private info.
 */
public class PrivacyIQ extends IQ {

    public static final String ELEMENT = "pushsoundswitch";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/userprop#pushsoundswitch";

    private String jid;
    private String value;
    private boolean success;
    /**
     * Stays 0 when the reply carries no numeric text.
     */
    private long versionCode;

    private PrivacyIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public PrivacyIQ(String jid, String value) {
        super(ELEMENT, NAMESPACE);
        this.jid = jid;
        this.value = value;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public boolean isSuccess() {
        return success;
    }

    public long getVersionCode() {
        return versionCode;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (jid != null) {
            JSONObject req = new JSONObject();
            try {
                req.put("pushsoundswitch", value);
                req.put("jid", jid);
            } catch (JSONException e) {
                AppLogger.w("PrivacyIQ", "build req failed:" + e.getMessage());
            }
            xml.optElement("req", req.toString());
        } else {
            xml.optElement("result", success);
            xml.optElement("versioncode", versionCode);
        }
        return xml;
    }

    public static class PrivacyProvider extends IQProvider<PrivacyIQ> {

        @Override
        public PrivacyIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            PrivacyIQ iq = new PrivacyIQ();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    // Trimmed so padded values still match; whitespace-only text between elements
                    // becomes empty, fails to parse as a number and is only logged.
                    String text = parser.getText().trim();
                    if ("success".equals(text)) {
                        iq.success = true;
                    } else {
                        try {
                            // Any text other than "success" is tried as a number, e.g. "57" sets
                            // versionCode to 57; if several numbers appear, the last one wins.
                            iq.versionCode = Long.parseLong(text);
                        } catch (NumberFormatException e) {
                            AppLogger.w("PrivacyIQ", "unexpected reply text:" + text);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return iq;
                }
            }
        }
    }
}
