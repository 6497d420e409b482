/*
 * Smack IQ for a request to subscribe to a group room with a reason, and for the server's answer
 * to it. The two-argument constructor marks the instance as a request and sends a set IQ whose req
 * element holds a JSON object with the room name and reason. The nested provider passes text nodes
 * to parseSuccess, which turns the flag on when that text equals success; isSuccess reports the
 * flag.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomSubIQ extends IQ {

    private String roomNameKey = "mucroomname";
    private String reasonKey = "reason";
    private String successKey = "success";

    private String roomName;
    private String reason;

    private boolean success;

    /**
     * True only for instances made by the request constructor; parsed replies keep it false and
     * write an empty child element.
     */
    boolean isRequest;

    public MucRoomSubIQ() {
        super("mucroom", "http://akey" +
                ".im/protocol/xmpp/iq/mucroom#sub");
    }

    public MucRoomSubIQ(String roomName, String reason) {
        super("mucroom", "http://akey" +
                ".im/protocol/xmpp/iq/mucroom#sub");

        isRequest = true;

        this.roomName = roomName;
        this.reason = reason;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put(roomNameKey, roomName);
                jsonObj.put(reasonKey, reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", jsonObj.toString());
        }

        return xml;
    }

    protected void parseSuccess(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            // The flag is only ever set to true and never reset, so one matching text node among
            // several is enough.
            if (successKey.equals(text)) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class MucRoomSubIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomSubIQ resp = new MucRoomSubIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // TEXT events are handled whatever element encloses them, so the flag depends only
                // on the text itself.
                if (eventType == XmlPullParser.TEXT) {
                    resp.parseSuccess(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }
            return resp;
        }

    }

}
