/*
 * Requests the vote records of one group room and decodes the reply. The room-name constructor
 * marks the packet as a request to the server domain. Serialization encodes the room name as a
 * Base64 protobuf request inside req. The provider builds a bare instance for the reply and hands
 * each text node to parseResult. getmResponse returns the decoded protobuf, and getmResult returns
 * the raw text.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


public class MucVoteInfoListIQ extends IQ {
    private String roomName;
    /**
     * True only for the room-name constructor. It switches serialization between the encoded
     * request and the stored reply text.
     */
    private boolean isRequest;

    private String responseText;
    private Akeychat.MucVoteInfoListResponse response;

    public Akeychat.MucVoteInfoListResponse getmResponse() {
        return response;
    }

    public MucVoteInfoListIQ(String roomName) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#list");
        this.roomName = roomName;
        isRequest = true;

        // Type get, addressed to the configured server domain; no sender address is set.
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public MucVoteInfoListIQ() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#list");
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            Akeychat.MucVoteInfoListRequest.Builder request = Akeychat.MucVoteInfoListRequest.newBuilder();
            request.setMucroomname(roomName);

            buf.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        else {
            // Reply instances write the stored text into a result element.
            buf.optElement("result", responseText);
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The raw text is stored first, so getmResult still returns it when decoding fails. A
            // failure is only printed, and response keeps its earlier value.
            responseText = parser.getText();

            response = Akeychat.MucVoteInfoListResponse.parseFrom(Base64Codec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Base64 reply text, or null if no text node was parsed.
     */
    public String getmResult() {
        return responseText;
    }

    public static class MucVoteInfoListProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteInfoListIQ iq = new MucVoteInfoListIQ();

            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing stops at the closing mucvote tag.
                    if (parser.getName().equals("mucvote")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
