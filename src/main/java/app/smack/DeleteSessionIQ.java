/*
 * Builds the IQ that asks the server to delete one chat session and reads the server's reply. The
 * public constructor is for sending: the session id is wrapped in a protobuf
 * ChatSessionDeleteRequest, serialized, Base64-encoded and placed in a req child element. The
 * nested provider builds an empty instance with the private constructor, then hands each text node
 * inside the session element to parseResult, which Base64-decodes it into a
 * ChatSessionDeleteResponse returned by getmDelSessionResult.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeleteSessionIQ extends IQ {
    private final String extensionName = "DeleteSessionExtension";

    private final String sessionId;

    /**
     * Stays null until parseResult decodes a reply text.
     */
    private Akeychat.ChatSessionDeleteResponse result;

    public Akeychat.ChatSessionDeleteResponse getmDelSessionResult() {
        return result;
    }

    /**
     * Reply instance for the provider; with sessionId null, serializing it writes no req element.
     */
    private DeleteSessionIQ() {
        super("session", "http://akey.im/protocol/xmpp/iq/session#delete");

        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        sessionId = null;
    }

    public DeleteSessionIQ(String sessionId) {
        super("session", "http://akey.im/protocol/xmpp/iq/session#delete");

        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = sessionId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the session start tag so that the req element can follow as a child.
        xml.append(">");

        if (sessionId != null) {
            Akeychat.ChatSessionDeleteRequest.Builder request = Akeychat.ChatSessionDeleteRequest.newBuilder();
            request.setSessionId(sessionId);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        return xml;
    }

    /**
     * A failed decode is logged and leaves result unchanged, so a text that decoded earlier is
     * kept when later text, such as whitespace, cannot be parsed.
     */
    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            String tmpBuffer = parser.getText();
            result = Akeychat.ChatSessionDeleteResponse.parseFrom(Base64Codec.decode(tmpBuffer));
            AppLogger.i(extensionName, "parse result text:" + tmpBuffer);
        } catch (Exception e) {
            AppLogger.w(extensionName, "encounter excp in parse results" + e.getMessage());
        }
    }


    public static class DeleteSessionProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {

            DeleteSessionIQ mDelSessionIq = new DeleteSessionIQ();
            boolean done = false;
            // Reads events until the closing session tag; every text node in between goes to
            // parseResult, and the last one that decodes is the one kept.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    mDelSessionIq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("session")) {
                    done = true;
                }
            }
            return mDelSessionIq;
        }
    }

}
