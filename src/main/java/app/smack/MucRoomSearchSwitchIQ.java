/*
 * Turns the akeyid search switch of a multi-user chat room on or off with a set IQ and records
 * whether the server replied success. The two-argument constructor stores the room name and switch
 * value and marks the instance as a request. The request body is a JSON object in a req element.
 * The Provider parses replies into a no-arg instance, and parseResult sets the flag read by
 * isSuccess.
 */
package app.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

public class MucRoomSearchSwitchIQ extends IQ {

    private String roomName;
    private String searchSwitch;

    private String roomNameKey = "mucroomname";
    /**
     * searchSwitch is sent as a string under this key; this class does not check its value.
     */
    private String searchSwitchKey = "akeyidsearchswitch";
    private String successValue = "success";

    public boolean isSuccess() {
        return success;
    }

    private boolean success;

    /**
     * Set only by the request constructor, which also guarantees the JSON body is built only for
     * outgoing stanzas.
     */
    boolean isRequest;

    public MucRoomSearchSwitchIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch");

    }

    public MucRoomSearchSwitchIQ(String roomName, String searchSwitch) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch");
        this.roomName = roomName;
        this.searchSwitch = searchSwitch;
        isRequest = true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject jsonObject = new JSONObject();
            // If either field is null the method returns null instead of a builder, after the
            // start tag has already been closed; no req element is produced.
            if (null == roomName || null == searchSwitch) {
                return null;
            }
            try {
                jsonObject.put(roomNameKey, roomName);
                jsonObject.put(searchSwitchKey, searchSwitch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String descriptionJsonString = jsonObject.toString();
            // Example: room r1 with switch 1 sends a req whose text is a JSON object with
            // mucroomname r1 and akeyidsearchswitch 1.
            xml.optElement("req", descriptionJsonString);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The reply text is kept only in this local, so only the success flag survives
            // parsing.
            String result = parser.getText();
            if (successValue.equals(result)) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            MucRoomSearchSwitchIQ meRoomSearchSwitchIQ = new MucRoomSearchSwitchIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    meRoomSearchSwitchIQ.parseResult(xmlPullParser);

                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        // Only the closing mucroom tag ends the loop; the shared element name
                        // means the namespace decides which Provider Smack calls.
                        if (eleName.equals("mucroom")) {
                            done = true;
                        }
                    }
                }

            }
            return meRoomSearchSwitchIQ;
        }
    }
}
