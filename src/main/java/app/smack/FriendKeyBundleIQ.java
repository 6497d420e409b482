/*
 * Queries the end-to-end key bundle of one friend. The username constructor builds an outgoing get
 * request from the current user to the server domain, and serialization sends a
 * FriendE2EKeyBundleQueryRequest carrying that username, Base64-encoded, in a req child.
 * FriendKeyBundleProvider creates a reply instance with the no-argument constructor and hands each
 * text node to parseResult, which decodes it into the FriendE2EKeyBundleQueryResponse read through
 * getProtoResponse.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class FriendKeyBundleIQ extends IQ {
    private boolean isRequest;

    String username;

    /**
     * Returns null until a text node has been decoded and parsed successfully.
     */
    public Akeychat.FriendE2EKeyBundleQueryResponse getProtoResponse() {
        return response;
    }

    private Akeychat.FriendE2EKeyBundleQueryResponse response;
    private String resultText;


    public FriendKeyBundleIQ(String username) {
        super("friendkeysbundlequery", "http://akey.im/protocol/xmpp/iq/friendkeysbundlequery");
        setType(IQ.Type.get);
        // Both addresses go through JidCreate.from; if a string fails stringprep the exception is
        // printed and construction continues with that address unset. The recipient is set first,
        // so a bad sender JID still leaves the recipient in place.
        try {
            setTo(JidCreate.from(AppConfigManager.getInstance().getServer().getXmppDomain()));
            setFrom(JidCreate.from(UserManager.getInstance().getUserMe().getJID()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        this.username = username;
        isRequest = true;
    }

    public FriendKeyBundleIQ() {
        super("friendkeysbundlequery", "http://akey.im/protocol/xmpp/iq/friendkeysbundlequery");
        setType(IQ.Type.get);
        isRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.FriendE2EKeyBundleQueryRequest.Builder request = Akeychat.FriendE2EKeyBundleQueryRequest.newBuilder();
            request.setUsername(username);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            // A reply instance without parsed text serializes only the empty element.
            if (resultText != null) {
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            response = Akeychat.FriendE2EKeyBundleQueryResponse.parseFrom(data);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("QueryUGKeyBundleIQ", "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class FriendKeyBundleProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            FriendKeyBundleIQ iq = new FriendKeyBundleIQ();
            boolean done = false;
            // Loops over parser events until the closing friendkeysbundlequery tag; every text
            // node in between goes to parseResult.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("friendkeysbundlequery")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
