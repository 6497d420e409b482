/*
 * Sends a set request carrying a JSON body to the userpropertiesset namespace on the server's XMPP
 * domain, and interprets the plain-text reply. The request constructor stores the JSONObject, and
 * getIQChildElementBuilder writes its toString form inside a req element. On the reply side,
 * UserPropertiesProvider passes each text node to parseResult. If the text is exactly success, the
 * flag read by isSuccess is set. Any other text is parsed as a long version code, which
 * getVersionCode returns.
 */
package app.smack;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

/**
 * direction : c2s<br>
 *
 * */
public class UserPropertiesIQ extends IQ {

    private String result;

    boolean isRequest;

    private JSONObject requestBody;

    private boolean succeeded;

    /**
     * Compared against the whole reply text, so surrounding whitespace or a different case does
     * not count as success.
     */
    private String successMarker = "success";

    private long versionCode;

    private static final String TAG = "ei";

    public UserPropertiesIQ() {
        super("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset");
    }

    public UserPropertiesIQ(JSONObject requestBody) {
        super("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset");
        this.isRequest = true;
        this.requestBody = requestBody;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public boolean isSuccess() {
        return this.succeeded;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (this.isRequest) {
            buf.optElement("req", this.requestBody.toString());
        } else {
            // Parsed replies write back the raw text and the version code as app-result and
            // app-version.
            buf.optElement("app-result", this.result);
            buf.optElement("app-version", this.versionCode);
        }
        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            this.result = parser.getText();
            Log.d(TAG, "mResult:" + this.result);
            if (this.successMarker.equals(this.result)) {
                this.succeeded = true;
            } else {
                // Text that is neither success nor a valid long throws NumberFormatException,
                // which is caught below. versionCode then stays at its previous value, which is 0
                // if nothing parsed.
                this.versionCode = Long.parseLong(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class UserPropertiesProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            UserPropertiesIQ iq = new UserPropertiesIQ();
            boolean isContinueParsing = false;
            while (!isContinueParsing) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userproperties")) {
                    isContinueParsing = true;
                }
            }
            return iq;
        }
    }

    public String getmResult() {
        return this.result;
    }

    public long getVersionCode() {
        return this.versionCode;
    }
}
