/*
 * Updates the user's public profile by sending a caller-filled UserPublicSetRequest to the
 * server's XMPP domain as a set IQ. getIQChildElementBuilder builds the request from the stored
 * builder at serialization time and writes its bytes Base64-encoded in a req element.
 * UserPublicInfoProvider creates an empty instance and passes each text node to parseResult.
 * parseResult decodes a UserPublicSetResponse, logs its return code, version code and description,
 * and keeps it for getUserPublicSetResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

/**
 * direction : c2s<br>
 *
 * @see Akeychat.UserPublicSetRequest
 * @see Akeychat.UserPublicSetResponse
 */
public class UserPublicInfoIQ extends IQ {

    private String resultText;

    private Akeychat.UserPublicSetResponse response;

    private static final String TAG = "ej";

    private Akeychat.UserPublicSetRequest.Builder requestBuilder;

    boolean isRequest;

    /**
     * The builder is stored, not built. Any change the caller makes to it before the IQ is
     * serialized is therefore included in what is sent.
     */
    public UserPublicInfoIQ(Akeychat.UserPublicSetRequest.Builder builder) {
        super("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo");
        this.isRequest = true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.requestBuilder = builder;
    }

    public UserPublicInfoIQ() {
        super("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (this.isRequest) {
            buf.optElement("req", Base64Codec.encodeBytes(requestBuilder.build().toByteArray()));
        } else {
            // Parsed replies echo the raw reply text, also under the req element name.
            buf.optElement("req", resultText);
        }
        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // If decoding or logging throws, the exception is printed and response keeps its
            // previous value. That value is null when no text has decoded.
            response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.decode(resultText));
            AppLogger.i(TAG, "we get result:" + resultText + " return_code :" + response.getResult().getReturnCode() + ",ver_code:" + response.getVersioncode()+
                    " description:" + response.getResult().getDescription());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class UserPublicInfoProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            UserPublicInfoIQ iq = new UserPublicInfoIQ();
            boolean isContinueParsing = false;
            while (!isContinueParsing) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userpublicinfo")) {
                    isContinueParsing = true;
                }
            }
            return iq;
        }
    }

    public Akeychat.UserPublicSetResponse getUserPublicSetResponse() {
        return response;
    }
}
