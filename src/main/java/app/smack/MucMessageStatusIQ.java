/*
 * Asks the server for the per-member status of one message in a group room and reads back a JSON
 * reply. A request instance carries room, message and type and writes them into a req element. The
 * provider builds an empty instance, feeds each text event to parseResponse, and stops at the
 * closing mucmessagestatus tag. parseResponse sets success and the member status array, which
 * getmArray then returns and logs.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucMessageStatusIQ extends IQ {

    private final String logTag = "QueryReceiptsExtension";
    private JSONArray memberStatus;
    private boolean success;
    private final String messageType;
    private final String messageId;
    private final String roomId;

    /**
     * Used by the provider; because roomId and messageId are null, the builder writes no req
     * element for this instance.
     */
    public MucMessageStatusIQ() {
        super("mucmessagestatus", "http://messenger.example/protocol/xmpp/iq/mucmessagestatus");
        success = false;
        roomId = null;
        messageId = null;
        messageType = null;
    }

    public MucMessageStatusIQ(String roomId, String messageId, String messageType) {
        super("mucmessagestatus", "http://messenger.example/protocol/xmpp/iq/mucmessagestatus");
        success = false;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.roomId = roomId;
        this.messageId = messageId;
        this.messageType = messageType;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // messageType is not checked here; a null type is concatenated as the text null between
        // quotes.
        if (roomId != null && messageId != null) {
            final String tempRoomId = "\"" + roomId + "\"";
            final String tmpMessageId = "\"" + messageId + "\"";
            final String tmpMessageType = "\"" + messageType + "\"";
            // Keys are unquoted and values quoted. For example, roomId r1, messageId m9 and type
            // text give {mucroom:"r1",messageid:"m9",messagetype:"text"}.
            xml.optElement("req", "{mucroom:" + tempRoomId + ",messageid:" + tmpMessageId + ",messagetype:" + tmpMessageType + "}");
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            JSONObject object = JSONObject.parseObject(parser.getText());

            final int returnCode = object.getIntValue("return_code");
            final String description = object.getString("description");
            // Only return_code 0 counts as success; any other code keeps success false and
            // memberStatus untouched, and a JSON parse failure is only logged.
            if (returnCode == 0) {
                success = true;
                memberStatus = object.getJSONArray("mucmemstatus");
            } else {
                AppLogger.w(logTag, "return code is :" + returnCode + ",des:" + description);
            }
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class MucMessageStatusProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            MucMessageStatusIQ iq = new MucMessageStatusIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Every text event is parsed, so a later text node can overwrite memberStatus, or
                // set success after an earlier text failed.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucmessagestatus")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public JSONArray getmArray() {
        // Returns null both when the query failed and when a successful reply had no mucmemstatus
        // array; the log line tells the two apart.
        if(!success){
            AppLogger.w(logTag ,"qurey failed return null");
            return null;
        }
        if(memberStatus != null){
            AppLogger.w(logTag ,"query result:" + memberStatus.toJSONString());
        }else{
            AppLogger.w(logTag ,"query result is empty.");
        }
        return memberStatus;
    }
}
