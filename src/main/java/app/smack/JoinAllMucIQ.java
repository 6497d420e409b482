package app.smack;

import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Set IQ with an empty child: the server makes the user an occupant of all its groups (the client
 * sends no MUC join presence). Any result reply means success.
 */
public class JoinAllMucIQ extends IQ {

    public static final String ELEMENT = "joinallmuc";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#joinall";

    private final boolean isRequest;

    public JoinAllMucIQ() {
        this(true);
    }

    private JoinAllMucIQ(boolean isRequest) {
        super(ELEMENT, NAMESPACE);
        this.isRequest = isRequest;
        if (isRequest) {
            setType(Type.set);
            setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }

    public static class JoinAllMucProvider extends IQProvider<JoinAllMucIQ> {

        @Override
        public JoinAllMucIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // the reply carries nothing the client reads
            }
            return new JoinAllMucIQ(false);
        }
    }
}
