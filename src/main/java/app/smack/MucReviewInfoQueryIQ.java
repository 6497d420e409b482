/*
 * Requests a single review record, identified by room name and review id, and decodes the reply.
 * The two-argument constructor marks the packet as a request to the server domain. When
 * serialized, the two values become a protobuf request that is Base64-encoded into req. The
 * provider creates a bare instance for the reply and passes each text node to parseResult.
 * getmResponse returns the decoded protobuf, and getmResult returns the raw text.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


public class MucReviewInfoQueryIQ extends IQ {
    private String roomName;
    private long reviewId;
    /**
     * Set only by the two-argument constructor. It decides whether serialization encodes the
     * request or writes back the stored reply text.
     */
    private boolean isRequest;

    private String responseText;
    private Akeychat.MucReviewInfoQueryResponse response;

    public Akeychat.MucReviewInfoQueryResponse getmResponse() {
        return response;
    }

    public MucReviewInfoQueryIQ(String roomName, long reviewId) {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#query");
        this.roomName = roomName;
        this.reviewId = reviewId;
        isRequest = true;

        // Only the type and the server-domain recipient are set; no sender address is set.
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public MucReviewInfoQueryIQ() {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#query");
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            Akeychat.MucReviewInfoQueryRequest.Builder request = Akeychat.MucReviewInfoQueryRequest.newBuilder();
            request.setMucroomname(roomName);
            // The review id goes into the request together with the room name, so both identify
            // the record.
            request.setMucReviewId(reviewId);

            buf.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        else {
            // Reply instances place the stored text in req.
            buf.optElement("req", responseText);
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The text is kept before decoding, so getmResult returns it even if parseFrom fails.
            // The failure is only printed, and response keeps its previous value.
            responseText = parser.getText();

            response = Akeychat.MucReviewInfoQueryResponse.parseFrom(Base64Codec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucReviewInfoQueryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewInfoQueryIQ iq = new MucReviewInfoQueryIQ();

            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // This IQ shares the mucreview element name with the list query, so parsing
                    // also ends at the closing mucreview tag.
                    if (parser.getName().equals("mucreview")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
