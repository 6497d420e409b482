/*
 * Extension element carried in presence stanzas under the unsubscribebot namespace, holding a
 * protobuf notice decoded from base64 text. The provider reads from inside the x element and
 * decodes each text node into the notice. It stops at the closing x tag or at the first exception
 * and returns whatever it has decoded. toXML emits a readable form of the notice, not the base64
 * payload.
 */
package app.smack;

import app.util.Base64Codec;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class UnfollowBotPresence implements ExtensionElement {
    public static String ELEMENT_NAME = "x";
    public static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/unsubscribebot";
    private Akeychat.BotUnSubscribePresence subscribedPresence;

    public Akeychat.BotUnSubscribePresence getSubscribedMessage() {
        return subscribedPresence;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\">");
        // Writes the protobuf's text form, or the object's identity string when nothing was
        // decoded, so the provider cannot parse this output back.
        if (subscribedPresence != null) {
            buf.append("type:" + subscribedPresence.toString());
        } else {
            buf.append("packet hash:" + this);
        }

        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public static class UnfollowBotPresenceProvider extends ExtensionElementProvider<UnfollowBotPresence> {

        public UnfollowBotPresenceProvider() {
            super();
        }

        public UnfollowBotPresence parse(XmlPullParser parser, int initialDepth) {
            UnfollowBotPresence message = new UnfollowBotPresence();

            boolean done = false;
            while (!done) {
                try {
                    int eventType = parser.next();
                    // Only compared for END_TAG, where the parser supplies the tag name; for text
                    // events getName returns null.
                    String elementName = parser.getName();
                    if (eventType == XmlPullParser.TEXT) { //parse proto
                        message.subscribedPresence = parsePresence(parser.getText());
                    } else if ((eventType == XmlPullParser.END_TAG) && elementName.equals("x")) {
                        done = true;
                    }
                } catch (Exception e) {
                    AppLogger.w("UnfollowBotPresence", "parse excp");
                    e.printStackTrace();
                    // Leaves the loop early, possibly before the parser reaches the closing tag.
                    break;
                }
            }

            return message;
        }

        private Akeychat.BotUnSubscribePresence parsePresence(String text) throws Exception {
            Akeychat.BotUnSubscribePresence presenceDes = null;
            try {
                byte[] bytes = Base64Codec.decode(text);
                presenceDes = Akeychat.BotUnSubscribePresence.parseFrom(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("UnfollowBotPresence", "parse result excp");
            }


            return presenceDes;
        }
    }
}
