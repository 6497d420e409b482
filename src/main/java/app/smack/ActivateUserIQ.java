/*
 * Carries an account activation exchange over XMPP. The code-taking constructor builds an outgoing
 * get request; serialization packs the activation code into a protobuf ActivateUserRequest,
 * Base64-encodes it and writes it as the text of a req child. On the reply path
 * ActivateUserProvider builds an instance with the no-argument constructor and passes each text
 * node to parseResult, which reverses the encoding into the ActivateUserResponse that getmResponse
 * returns.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ActivateUserIQ extends IQ {
    private final String TAG;
    /**
     * Stays null until a text node decodes and parses; a failure inside parseResult leaves it at
     * its earlier value.
     */
    private Akeychat.ActivateUserResponse response;
    private boolean isRequest;
    private String activationCode;
    private String resultText;

    public ActivateUserIQ() {
        super("activateuser", "http://akey.im/protocol/xmpp/iq/activateuser");
        TAG = ActivateUserIQ.class.getSimpleName();
    }

    public ActivateUserIQ(String activationCode) {
        super("activateuser", "http://akey.im/protocol/xmpp/iq/activateuser");
        TAG = ActivateUserIQ.class.getSimpleName();
        // Marks the instance as outgoing so serialization emits req instead of result; the
        // no-argument constructor leaves this false and sets no type or address.
        isRequest = true;
        this.activationCode = activationCode;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag that the builder began with the element name and namespace, so
        // the child written below lands inside it.
        xml.append(">");
        if (isRequest) {
            Akeychat.ActivateUserRequest.Builder request = Akeychat.ActivateUserRequest.newBuilder();
            request.setActivationCode(activationCode);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            // optElement writes nothing for a null value, so a reply whose text never arrived
            // serializes as an empty element.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The raw text is stored before decoding, so it is kept even when decoding or protobuf
            // parsing then throws and the catch only prints the trace.
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            response = Akeychat.ActivateUserResponse.parseFrom(data);
            AppLogger.i(TAG,"we activate user result:" + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.ActivateUserResponse getmResponse() {
        return response;
    }

    public static class ActivateUserProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ActivateUserIQ iq = new ActivateUserIQ();
            boolean done = false;
            // Each TEXT event before the closing activateuser tag goes to parseResult, so a later
            // text node that parses replaces the earlier response.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("activateuser")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
