/*
 * Sends a set IQ that assigns an akeyId to a multi-user chat room and reports whether the server
 * answered success. The two-argument constructor marks the instance as a request.
 * getIQChildElementBuilder then sends a JSON object holding the room name and the akeyId inside a
 * req element. Replies are parsed by the Provider into a no-arg instance whose parseResult
 * compares the text with success. isSuccess and getmResult expose the outcome.
 */
package app.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

public class MucRoomAkeyIdIQ extends IQ {

    private String roomName;
    private String akeyId;
    private String result;

    /**
     * JSON keys and the success marker must match the server's spelling exactly; they are
     * per-instance fields, not constants.
     */
    private String akeyIdKey = "akeyid";
    private String roomNameKey = "mucroomname";
    private String successValue = "success";

    public boolean isSuccess() {
        return success;
    }

    /**
     * Starts false and is only ever set to true, so a missing reply text or any text other than
     * exactly success reads as failure.
     */
    private boolean success;

    /**
     * Package-private; false on Provider-built instances, which therefore send an empty child if
     * serialized.
     */
    boolean isRequest;

    public MucRoomAkeyIdIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid");

    }

    public MucRoomAkeyIdIQ(String roomName, String akeyId) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid");
        this.roomName = roomName;
        this.akeyId = akeyId;
        isRequest = true;
        this.setType(Type.set);
        // Unlike some sibling IQs, no from address is set here.
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(roomNameKey, roomName);
                jsonObject.put(akeyIdKey, akeyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String descriptionJsonString = jsonObject.toString();
            xml.optElement("req", descriptionJsonString);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // Exact, case-sensitive comparison: surrounding whitespace or a different case counts
            // as failure, while result still keeps the raw text.
            if (successValue.equals(result)){
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return result;
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            MucRoomAkeyIdIQ mucRoomDescriptionIQ = new MucRoomAkeyIdIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    // Text nodes fall through to the next event without a name check, so only the
                    // mucroom end tag can stop the loop.
                    mucRoomDescriptionIQ.parseResult(xmlPullParser);

                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        if (eleName.equals("mucroom")) {
                            done = true;
                        }
                    }
                }

            }
            return mucRoomDescriptionIQ;
        }
    }
}
