/*
 * Queries the security phone number bound to an account. The username constructor builds a get
 * request with no payload, from that username to the server domain. On the reply path
 * SecurityPhoneProvider passes each text node to parseResult, which reads it as a JSON object,
 * takes its phonenum string and sets success to true. Callers read the outcome through isSuccess
 * and getmPhoneNum.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SecurityPhoneIQ extends IQ {
    private String phoneNumKey = "phonenum";

    private boolean success;
    private JSONObject json;

    /**
     * Starts as an empty string and keeps its last value when a later parse fails, so check
     * isSuccess before relying on it.
     */
    private String phoneNum = "";

    public String getmPhoneNum() {
        return phoneNum;
    }

    public SecurityPhoneIQ() {
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone#query");
    }

    public SecurityPhoneIQ(String username) {
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone#query");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The username string is used as the sender address as given, with no domain appended.
        setFrom(username);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag; the request carries no child content.
        xml.append(">");
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            json = new JSONObject(parser.getText());
            if (json != null) {
                // The JSONObject constructor throws on text that is not JSON and getString throws
                // when the key is missing; both land in the catch below, which sets success to
                // false.
                phoneNum = json.getString(phoneNumKey);
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Lets a caller override the parsed outcome.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public static class SecurityPhoneProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SecurityPhoneIQ iq = new SecurityPhoneIQ();
            AppLogger.i("QuerySecurityPhoneExtension","parset :" + parser.toString());
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("securityphone")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
