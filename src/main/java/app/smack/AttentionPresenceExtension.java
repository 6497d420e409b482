/*
 * Only the receiving side fills this extension. The provider stores the raw text and decodes it at
 * once into the protobuf. toXML writes the stored text back unchanged, so a parsed instance
 * serialises to the same Base64 it arrived with. A failed decode is logged and leaves only the
 * text.
 */
package app.smack;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence extension pushed when group messages are marked or unmarked as "attention" on another
 * device; its text is the Base64 of Akeychat.AttentionMessageManagementPresence.
 */
public class AttentionPresenceExtension implements ExtensionElement {

    public static final String elementName = "x";
    public static final String namespace = "http://akey.im/protocol/xmpp/presence/attentionmessagemanagement";

    private String text;
    private Akeychat.AttentionMessageManagementPresence presenceProtoData;

    /**
     * The decoded payload, null when the text could not be decoded.
     */
    public Akeychat.AttentionMessageManagementPresence getPresenceProtoData() {
        return presenceProtoData;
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
        // optAppend skips null, so an instance that holds no text writes an empty element.
        xml.optAppend(text);
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<AttentionPresenceExtension> {

        @Override
        public AttentionPresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            AttentionPresenceExtension ext = new AttentionPresenceExtension();
            while (true) {
                int eventType = parser.next();
                // Each text event is decoded where it is read, so the stored text and the proto
                // stay in step.
                if (eventType == XmlPullParser.TEXT) {
                    ext.text = parser.getText();
                    try {
                        // Base64 text to bytes, then the protobuf parse; either step can throw.
                        ext.presenceProtoData = Akeychat.AttentionMessageManagementPresence.parseFrom(Base64Codec.decode(ext.text));
                    } catch (Exception e) {
                        // The failure is logged rather than thrown, so the presence still parses
                        // and the proto stays null.
                        AppLogger.w("AttentionPresenceExtension", "parse failed:" + e.getMessage());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Ends at the extension's own end tag, at the depth where parsing began.
                    return ext;
                }
            }
        }
    }
}
