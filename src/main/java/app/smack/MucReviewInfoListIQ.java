/*
 * Requests the review records of one group room and decodes the reply. The room-name constructor
 * marks the packet as a request addressed to the server domain. Serialization packs the room name
 * into a protobuf request, Base64-encodes it and places it in req. For the reply, the provider
 * creates a bare instance and feeds each text node to parseResult. getResponse returns the decoded
 * protobuf, and getmResult returns the raw text.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


public class MucReviewInfoListIQ extends IQ {
    private String roomName;
    /**
     * True only for instances built with the room name. It chooses between the encoded request and
     * the stored reply text when serializing.
     */
    private boolean isRequest;

    private String responseText;
    private Akeychat.MucReviewInfoListResponse response;

    public Akeychat.MucReviewInfoListResponse getResponse() {
        return response;
    }

    public MucReviewInfoListIQ() {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#list");
    }

    public MucReviewInfoListIQ(String roomName) {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#list");
        this.roomName = roomName;
        isRequest = true;

        // Only the type and the recipient are set here; no sender address is set.
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            Akeychat.MucReviewInfoListRequest.Builder request = Akeychat.MucReviewInfoListRequest.newBuilder();
            request.setMucroomname(roomName);

            buf.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        else {
            // Instances that are not requests write the stored reply text into req.
            buf.optElement("req", responseText);
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The text is stored before decoding, so getmResult returns it even when decoding
            // fails. A failure is only printed, and response keeps its previous value.
            responseText = parser.getText();

            response = Akeychat.MucReviewInfoListResponse.parseFrom(Base64Codec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw Base64 reply text, or null if no text node was seen.
     */
    public String getmResult() {
        return responseText;
    }

    public static class MucReviewInfoListProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewInfoListIQ iq = new MucReviewInfoListIQ();

            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing ends at the closing mucreview tag.
                    if (parser.getName().equals("mucreview")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }
}
