/*
 * Carries a channel-subscription presence sent as Base64 text inside an x extension element and
 * decoded into a protobuf ChannelSubscribePrecense. The Provider builds an empty instance and
 * advances the parser until the x end tag. It decodes each text node through decodePresence, so
 * the last text seen wins. getSubscribedMessage exposes the decoded value, and toXML prints a
 * readable summary of it, not the original encoded text.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.util.Base64Codec;
import app.chat.utils.AppLogger;


import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChannelSubscribeExtension implements ExtensionElement {

    public Akeychat.ChannelSubscribePrecense getSubscribedMessage() {
        return presence;
    }

    /**
     * Null until the Provider decodes a text node successfully; a failed decode also assigns null.
     */
    private Akeychat.ChannelSubscribePrecense presence;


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
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // Output is the message's toString or, when nothing was decoded, the object's default
        // string, so it cannot be fed back to the Provider.
        if (presence != null) {
            sb.append("type:" + presence.toString());
        } else {
            sb.append("packet hash:" + this);
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }


    /**
     * Shares the element name x with other extensions; only the namespace tells them apart. Both
     * values are mutable statics.
     */
    public static String elementName = "x";
    public static String namespace = "http://akey.im/protocol/xmpp/iq/subscribechannel";

    public static class Provider extends ExtensionElementProvider<ChannelSubscribeExtension> {

        @Override
        public ChannelSubscribeExtension parse(final XmlPullParser parser, final int eventType) throws Exception {
            boolean done = false;
            String eleName;
            ChannelSubscribeExtension tmp = new ChannelSubscribeExtension();
            // Exceptions from the parser are logged and break the loop, so a truncated stanza
            // still yields an instance, possibly with a null presence.
            while (!done) {
                try {
                    int event = parser.next();
                    eleName = parser.getName();
                    if (event == XmlPullParser.TEXT) {
                        tmp.presence = decodePresence(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        // Nested elements closing with other names do not end parsing; only the x
                        // end tag does.
                        if (eleName.equals("x")) {
                            done = true;
                        }
                    }
                } catch (Exception e) {
                    AppLogger.w("FollowChannelPresence", "parse excp");
                    e.printStackTrace();
                    break;
                }
            }
            return tmp;

        }

        private Akeychat.ChannelSubscribePrecense decodePresence(String encodePresence) throws Exception {
            Akeychat.ChannelSubscribePrecense presence = null;
            try {
                // Decoding failures are swallowed and logged, leaving the returned presence null.
                presence = Akeychat.ChannelSubscribePrecense.parseFrom(Base64Codec.decode(encodePresence));
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("FollowChannelPresence", "parse result excp");
            }
            return presence;
        }
    }


}
