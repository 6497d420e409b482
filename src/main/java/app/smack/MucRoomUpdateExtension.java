/*
 * Carries a group's JSON description inside a message extension, both when parsing it and when
 * writing it back out. The provider gathers the element's text and parses it as JSON into the
 * nested RoomInfo, which the extension exposes through getRoomInfo. toXML writes the same JSON
 * back, escaped, as the element's text.
 */
package app.smack;

import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Group update pushed in a message: &lt;x xmlns='http://jabber.org/protocol/muc#roomupdate'&gt;
 * whose text is the room's JSON ("name" = the group, "protoinfo" = Base64 of
 * Akeychat.MucRoomUpdatePresenceMessage).
 */
public class MucRoomUpdateExtension implements ExtensionElement {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#roomupdate";

    private final RoomInfo roomInfo = new RoomInfo();

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Nothing is written between the tags when the pushed text could not be parsed.
        if (roomInfo.roomData != null) {
            xml.escape(roomInfo.roomData.toString());
        }
        xml.closeElement(this);
        return xml;
    }

    public static class RoomInfo {

        private JSONObject roomData;

        /**
         * The room JSON; an empty object when the text was not JSON.
         */
        public JSONObject getRoomData() {
            // The fallback is a new object on each call, so values put into it are not kept.
            return roomData != null ? roomData : new JSONObject();
        }
    }

    public static class Provider extends ExtensionElementProvider<MucRoomUpdateExtension> {

        @Override
        public MucRoomUpdateExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomUpdateExtension ext = new MucRoomUpdateExtension();
            // Text from every text event under the element is joined, including any inside nested
            // children.
            StringBuilder text = new StringBuilder();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            try {
                // Surrounding whitespace is trimmed first; text that is empty or not a JSON object
                // leaves roomData null.
                ext.roomInfo.roomData = new JSONObject(text.toString().trim());
            } catch (Exception e) {
                AppLogger.w("MucRoomUpdateExtension", "room data is not json:" + e.getMessage());
            }
            return ext;
        }
    }
}
