/*
 * Sends a set-type IQ to the configured XMPP domain whose req element holds a JSON object of user
 * properties, and parses the plain-text reply. The provider reads the text inside the
 * userexproperties element. The literal "success" marks success, and any other text is read as a
 * numeric version code. The public no-argument constructor is the one the provider uses for
 * replies.
 */
package app.smack;

import android.util.Log;

import app.im.sdk.manager.AppConfigManager;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserExPropertiesIQ extends IQ {
    private static final String TAG = "eh";
    private String expectedResult = "success";
    private long versionCode;
    private boolean success;
    private String result;
    /**
     * Only the JSON constructor sets this; otherwise the req element carries the reply text.
     */
    boolean request;
    private JSONObject params;


    public UserExPropertiesIQ() {
        super("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset");
    }

    public UserExPropertiesIQ(JSONObject params) {
        super("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset");
        this.params = params;
        setType(Type.set);
        request = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public boolean isSuccess() {
        return success;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            xml.optElement("req", params.toString());
        } else {
            xml.optElement("req", result);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws
            Exception {
        try {
            this.result = parser.getText();
            Log.d(TAG, "mResult :" + this.result);
            // Example: a reply of "success" sets success, while a reply of "42" leaves success
            // false and sets versionCode to 42.
            if (expectedResult.equals(result)) {
                success = true;
            } else {
                // A non-numeric reply makes parseLong throw; the exception is printed, and success
                // and versionCode keep their defaults of false and 0.
                versionCode = Long.parseLong(result);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return result;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public static class UserExPropertiesIQProvider extends IQProvider {
        public UserExPropertiesIQProvider() {
        }


        public IQ parse(XmlPullParser parser, int initialDepth)
                throws Exception {
            UserExPropertiesIQ extension = new UserExPropertiesIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    extension.parseResult(parser);
                }

                if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("userexproperties")) {
                    done = true;
                }
            }

            return extension;
        }
    }
}
