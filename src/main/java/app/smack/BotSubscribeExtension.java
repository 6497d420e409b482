/*
 * Carries a bot-subscription presence that arrives as Base64 text inside an x stanza extension and
 * is decoded into a protobuf BotSubscribePresence. The nested Provider reads parser events until
 * the closing x tag. It passes each text node to decodePresence and stores the result on a fresh
 * instance, which getSubscribedMessage then returns. toXML renders a readable summary of the
 * decoded message rather than the Base64 payload, so its output is not the text that was parsed.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class BotSubscribeExtension implements ExtensionElement {

    /**
     * Set only by the Provider; stays null when the element had no text or decoding failed.
     */
    private Akeychat.BotSubscribePresence presence;

    public Akeychat.BotSubscribePresence getSubscribedMessage() {
        return presence;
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
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // With a decoded message the body is its toString text; otherwise it is the instance's
        // default string, so the output suits logging, not re-parsing.
        if (presence != null) {
            sb.append("type:" + presence.toString());
        } else {
            sb.append("packet hash:" + this);
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    /**
     * Public and non-final static, so reassigning either value changes what every instance
     * reports.
     */
    public static String elementName = "x";
    public static String namespace = "http://akey.im/protocol/xmpp/iq/subscribebot";

    public static class Provider extends ExtensionElementProvider<BotSubscribeExtension> {

        @Override
        public BotSubscribeExtension parse(final XmlPullParser xmlPullParser, final int i) throws Exception {
            boolean done = false;
            String eleName;
            BotSubscribeExtension tmp = new BotSubscribeExtension();
            // Any parser exception ends the loop and returns the partly filled instance instead of
            // throwing; a later text node overwrites an earlier decoded value.
            while (!done) {
                try {
                    int eventType = xmlPullParser.next();
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.TEXT) {
                        tmp.presence = decodePresence(xmlPullParser.getText());
                    } else if (eventType == XmlPullParser.END_TAG && eleName.equals("x")) {
                        done = true;
                    }
                } catch (Exception e) {
                    AppLogger.w("FollowChannelPresence", "parse excp");
                    e.printStackTrace();
                    break;
                }
            }
            return tmp;

        }

        private Akeychat.BotSubscribePresence decodePresence(String encodePresence) throws Exception {
            Akeychat.BotSubscribePresence presence = null;
            try {
                // Both Base64 and protobuf errors are caught here, so despite the throws clause
                // the method returns null on bad input rather than throwing.
                presence = Akeychat.BotSubscribePresence.parseFrom(Base64Codec.decode(encodePresence));
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("FollowChannelPresence", "parse result excp");
            }
            return presence;
        }
    }
}
