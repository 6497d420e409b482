/*
 * Carries no data; the element's presence is the whole signal. toXML always writes a self-closing
 * element, and the provider discards whatever the element holds and returns a new empty instance
 * after the element's end tag.
 */
package app.smack;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Empty marker in a presence: clear every message except the private cloud ones (the variant that
 * includes them is DeleteAllMessagePresence).
 */
public class ClearAllMessagePresenceExtension implements ExtensionElement {

    public static final String elementName = "x";
    public static final String namespace = "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessage";
    public static final String ELEMENT = elementName;
    public static final String NAMESPACE = namespace;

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
        // A self-closing element with only its namespace, and no text or children.
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<ClearAllMessagePresenceExtension> {

        @Override
        public ClearAllMessagePresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Consumes the whole element so that the parser resumes after it.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // content is ignored
            }
            return new ClearAllMessagePresenceExtension();
        }
    }
}
