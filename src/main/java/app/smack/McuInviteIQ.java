/*
 * Sends a conference-call invitation request and decodes the server's protobuf answer. The public
 * constructor stores the session, subject, member lists and call type, marks the instance as a
 * request and addresses a get IQ to the configured XMPP domain; serialization turns these into one
 * JSON string in <req>. The nested provider creates a non-request instance and fills its response
 * from the reply text. It never leaves that response null, so callers of getmResponse need no null
 * check on parsed replies.
 */
package app.smack;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Get IQ asking the server to push a conference (MCU) call invitation: &lt;req&gt; holds
 * {"voipsessionid","subject","members":[...],"mcutype":"AudioMcu"|"VideoMcu","invitemembers":[...]};
 * the reply's text is the Base64 of Akeychat.McuInviteResponse.
 */
public class McuInviteIQ extends IQ {

    public static final String ELEMENT = "mcuinviterequest";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mcuinviterequest";

    /**
     * True only for instances made by the public constructor; it decides whether serialization
     * writes the JSON request or the encoded response.
     */
    private boolean isRequest;
    private String voipSessionId;
    private String subject;
    private List<String> members;
    private Akeychat.McuType mcuType;
    private List<String> inviteMembers;
    private Akeychat.McuInviteResponse mResponse;

    private McuInviteIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public McuInviteIQ(String voipSessionId, String subject, List<String> members, Akeychat.McuType mcuType,
                       List<String> inviteMembers) {
        super(ELEMENT, NAMESPACE);
        this.isRequest = true;
        this.voipSessionId = voipSessionId;
        this.subject = subject;
        this.members = members;
        this.mcuType = mcuType;
        this.inviteMembers = inviteMembers;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public Akeychat.McuInviteResponse getmResponse() {
        return mResponse;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (isRequest) {
            JSONObject req = new JSONObject();
            try {
                req.put("voipsessionid", voipSessionId);
                req.put("subject", subject);
                req.put("members", new JSONArray(members));
                // Sent as the enum constant's name, not its protobuf number.
                req.put("mcutype", mcuType.name());
                req.put("invitemembers", new JSONArray(inviteMembers));
            } catch (JSONException e) {
                // A put failure is only logged; the request is still sent with whatever keys were
                // added before it.
                AppLogger.w("McuInviteIQ", "build req failed:" + e.getMessage());
            }
            xml.optElement("req", req.toString());
        } else if (mResponse != null) {
            xml.optElement("result", Base64Codec.encodeBytes(mResponse.toByteArray()));
        }
        return xml;
    }

    public static class McuInviteProvider extends IQProvider<McuInviteIQ> {

        @Override
        public McuInviteIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            McuInviteIQ iq = new McuInviteIQ();
            while (true) {
                int eventType = parser.next();
                // Each text node is decoded on its own; if several arrive, the last one that
                // decodes replaces earlier results, and one that fails leaves the previous value.
                if (eventType == XmlPullParser.TEXT) {
                    try {
                        iq.mResponse = Akeychat.McuInviteResponse.parseFrom(Base64Codec.decode(parser.getText()));
                    } catch (Exception e) {
                        AppLogger.w("McuInviteIQ", "parse failed:" + e.getMessage());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Missing or undecodable reply text falls back to the empty default message
                    // rather than null.
                    if (iq.mResponse == null) {
                        iq.mResponse = Akeychat.McuInviteResponse.getDefaultInstance();
                    }
                    return iq;
                }
            }
        }
    }
}
