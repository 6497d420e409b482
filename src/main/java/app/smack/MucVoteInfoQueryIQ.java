/*
 * Requests a single vote record, identified by room name and vote id, and decodes the reply. The
 * two-argument constructor marks the packet as a request to the server domain. When serialized,
 * both values become a protobuf request, Base64-encoded into req. The provider creates a bare
 * instance for the reply and passes each text node to parseResult. getmResponse returns the
 * decoded protobuf, and getmResult returns the raw text.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


public class MucVoteInfoQueryIQ extends IQ {
    private String roomName;
    private long voteId;
    /**
     * Set only by the two-argument constructor. It chooses between the encoded request and the
     * stored reply text during serialization.
     */
    private boolean isRequest;

    private String responseText;
    private Akeychat.MucVoteInfoQueryResponse response;

    public Akeychat.MucVoteInfoQueryResponse getmResponse() {
        return response;
    }

    public MucVoteInfoQueryIQ(String roomName, long voteId) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#query");
        this.roomName = roomName;
        this.voteId = voteId;
        isRequest = true;

        // Only type get and the server-domain recipient are set; no sender address is set.
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public MucVoteInfoQueryIQ() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#query");
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            Akeychat.MucVoteInfoQueryRequest.Builder request = Akeychat.MucVoteInfoQueryRequest.newBuilder();
            request.setMucroomname(roomName);
            // The vote id is packed with the room name so that together they select one vote.
            request.setMucVoteId(voteId);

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
            // The text is stored before decoding, so getmResult returns it even when parseFrom
            // fails. The failure is only printed, and response keeps its previous value.
            responseText = parser.getText();

            response = Akeychat.MucVoteInfoQueryResponse.parseFrom(Base64Codec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucVoteInfoQueryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteInfoQueryIQ iq = new MucVoteInfoQueryIQ();

            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // This IQ shares the mucvote element name with the list query, so parsing also
                    // ends at the closing mucvote tag.
                    if (parser.getName().equals("mucvote")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
