/*
 * Carries the Base64 payload as opaque text and never encodes or decodes it. The one-argument
 * constructor wraps an already encoded string for sending. The provider fills the same field from
 * an incoming presence, so toXML writes it back unchanged. ELEMENT and NAMESPACE hold the same
 * values as the lower-case constants.
 */
package app.smack;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence extension telling the other devices of the user that a session was read: its text is
 * the Base64 of Akeychat.ChatSessionCleanUnreadPresence (the listener decodes it).
 */
public class ChatSessionCleanUnreadPresenceExtension implements ExtensionElement {

    public static final String elementName = "x";
    public static final String namespace = "http://akey.im/protocol/xmpp/presence/session#cleanunread";
    public static final String ELEMENT = elementName;
    public static final String NAMESPACE = namespace;

    private String protobuf;

    /**
     * Used by the provider, which sets the text after construction.
     */
    public ChatSessionCleanUnreadPresenceExtension() {
    }

    public ChatSessionCleanUnreadPresenceExtension(String protobuf) {
        this.protobuf = protobuf;
    }

    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // A null payload writes an empty element.
        xml.optAppend(protobuf);
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<ChatSessionCleanUnreadPresenceExtension> {

        @Override
        public ChatSessionCleanUnreadPresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChatSessionCleanUnreadPresenceExtension ext = new ChatSessionCleanUnreadPresenceExtension();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    // If several text events arrive, the last one read before the end tag is kept.
                    ext.protobuf = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Stops at this element's own end tag, at the depth where parsing began.
                    return ext;
                }
            }
        }
    }
}
