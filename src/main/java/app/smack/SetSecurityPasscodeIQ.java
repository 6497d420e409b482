/*
 * Smack IQ that sets a security passcode on the server and reads the answer. The five-argument
 * constructor builds a set request from the configured username at the XMPP domain. Its req
 * element holds a base64-encoded protobuf message with username, switch, sn, passcode and key
 * data. The nested provider fills a fresh instance by passing text nodes to parseResponse, which
 * base64-decodes the text into a protobuf public-set response read through getResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SetSecurityPasscodeIQ extends IQ {

    /**
     * These five fields belong to each instance, so every instance serializes the values from its
     * own request constructor.
     */
    private String username;

    private String securitySwitch;


    private String sn;


    private String passcode;


    private String keydata;

    private String responseText;
    private Akeychat.UserPublicSetResponse response;
    private final String tag = "SetSecurityPasscodeIQ";

    public SetSecurityPasscodeIQ() {
        super("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode");
    }

    public SetSecurityPasscodeIQ(String username, String securitySwitch, String sn, String passcode, String keydata) {
        super("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode");
        // Only this constructor sets isRequest, so instances built by the provider write the
        // result text instead of a req element.
        isRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is built as username@domain from AppConfigManager, not read from a
        // connection.
        setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());

        this.username = username;
        this.securitySwitch = securitySwitch;
        this.sn = sn;
        this.passcode = passcode;
        this.keydata = keydata;
    }

    private boolean isRequest;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.SetSecurityPasscode.Builder builder = Akeychat.SetSecurityPasscode.newBuilder();
            // Generated protobuf setters throw NullPointerException on null, so all five
            // constructor arguments must be non-null before serializing.
            builder.setUsername(username);
            builder.setSecuritySwitch(securitySwitch);
            builder.setSn(sn);
            builder.setPasscode(passcode);
            builder.setKeydata(keydata);
            Akeychat.SetSecurityPasscode code = builder.build();
            xml.optElement("req", Base64Codec.encodeBytes(code.toByteArray()));
        } else {
            xml.optElement("result", responseText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            // If decoding or parsing throws, the trace is printed and swallowed, and response
            // keeps its earlier value, null on a fresh instance.
            response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public Akeychat.UserPublicSetResponse getResponse() {
        return response;
    }


    public static class SetSecurityPasscodeIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SetSecurityPasscodeIQ getPublicSetIQ = new SetSecurityPasscodeIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    getPublicSetIQ.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing stops at the closing setsecuritypasscode tag, this IQ's element
                    // name.
                    if (parser.getName().equals("setsecuritypasscode")) {
                        done = true;
                    }
                }
            }
            return getPublicSetIQ;
        }

    }
}
