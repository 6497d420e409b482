/*
 * Models a Smack extension element named "x" in a session-delete namespace, whose only content is
 * a text payload, and supplies a provider to parse it from incoming XML. The provider reads parser
 * events until the closing "x" tag and stores text as it goes; toXML writes the payload back
 * between the opening and closing tags.
 */
package app.im.module;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class SessionDeleteElement implements ExtensionElement {

    public static String elementName = "x";
    public static String namespace = "http://akey.im/protocol/xmpp/presence/session#delete";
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


    public static class SessionDeleteProvider extends ExtensionElementProvider<SessionDeleteElement> {
        public SessionDeleteProvider() {
        }

        @Override
        public SessionDeleteElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            	SessionDeleteElement elem = new SessionDeleteElement();

            // 4 = TEXT, 3 = END_TAG
            for(boolean done = false; !done; ) {
                int eventType = parser.next();
                if(eventType == 4) {
                    // Each text event overwrites the payload, so only the last text before the
                    // closing tag is kept.
                    elem.readText(parser);
                } else if(eventType == 3 && parser.getName().equals(SessionDeleteElement.elementName)) {
                    done = true;
                }
            }

            return elem;
        }
    }



}
