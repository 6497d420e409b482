/*
 * Models a Smack extension element named "x" in a single-chat-message-delete namespace that
 * carries one text payload, and supplies a provider that builds it from incoming XML. The provider
 * reads parser events until the closing "x" tag and stores text along the way; toXML writes the
 * payload back between the opening and closing tags.
 */
package app.im.module;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class SingleChatDeleteElement implements ExtensionElement{
    /**
     * SessionDeleteElement uses the same element name "x"; only the namespace tells the two apart.
     */
    public static String elementName = "x";
    public static String namespace = "http://akey.im/protocol/xmpp/presence/singlechatmessage#delete";
    private String protobuf;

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
    public String toXML() {

        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // A null or empty payload gives an element with no body.
        if (!TextUtils.isEmpty(protobuf))
            buf.append(protobuf);

        buf.append("</").append(getElementName()).append(">");

        return buf.toString();
    }

    /**
     * Exceptions are swallowed, so when text cannot be read the payload keeps its earlier value.
     */
    protected void readText(XmlPullParser parser) throws Exception {
        try {
            this.protobuf = parser.getText();
        } catch (Exception ex) {
            // unreadable text is ignored
        }
    }

    public static class SingleChatDeleteProvider extends ExtensionElementProvider<SingleChatDeleteElement> {
        public SingleChatDeleteProvider() {
        }

        @Override
        public SingleChatDeleteElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            SingleChatDeleteElement element = new SingleChatDeleteElement();

            // 4 = TEXT, 3 = END_TAG
            for(boolean done = false; !done; ) {
                int eventType = parser.next();
                if(eventType == 4) {
                    // Each text event overwrites the payload, so only the last text before the
                    // closing tag is kept.
                    element.readText(parser);
                } else if(eventType == 3 && parser.getName().equals(SingleChatDeleteElement.elementName)) {
                    done = true;
                }
            }

            return element;
        }
    }
}
