package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;
import app.chat.utils.AppLogger;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the server for the user's chat sessions (the session sync after login). The request has an
 * empty child; the reply's "result" is a Base64 ChangedMessageSyncResponse with the added and the
 * updated sessions.
 */
public class ChangedMessageSyncIQ extends IQ {

    public static final String ELEMENT = "changedmessagesync";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/changedmessagesync";

    private Akeychat.ChangedMessageSyncResponse response;

    public Akeychat.ChangedMessageSyncResponse getResponse() {
        return response;
    }

    /**
     * The Provider uses this for a reply.
     */
    private ChangedMessageSyncIQ(boolean request) {
        super(ELEMENT, NAMESPACE);
        if (request) {
            setType(Type.get);
            setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        }
    }

    public ChangedMessageSyncIQ() {
        this(true);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }

    /**
     * A text that does not decode leaves response null, so callers must check it.
     */
    protected void parseResult(XmlPullParser parser) {
        try {
            response = Akeychat.ChangedMessageSyncResponse.parseFrom(Base64Codec.decode(parser.getText()));
        } catch (Exception e) {
            AppLogger.w("ChangedMessageSyncIQ", "parse result failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChangedMessageSyncIQ iq = new ChangedMessageSyncIQ(false);
            // Reads until the closing changedmessagesync tag; the text of "result" is decoded.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
        }
    }
}
