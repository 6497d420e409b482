/*
 * Queries the result of one option in a group-room vote. The request constructor stores the room
 * name, vote id and option index and marks the instance as a request. The builder packs them into
 * a protobuf, Base64-encodes it and sends it in a req element. The provider fills an empty
 * instance through parseResponse, which keeps both the raw text and the decoded
 * MucVoteOptionResultResponse for getmResponse and getmResult.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteOptionResultIQ extends IQ {

    public Akeychat.MucVoteOptionResultResponse getmResponse() {
        return response;
    }

    private Akeychat.MucVoteOptionResultResponse response;

    private String resultXml;

    private String mucRoomName;

    private long voteId;

    private int optionIndex;

    public MucVoteOptionResultIQ(String mucroomName, long voteId, int optionIndex) {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#optionresult");
        mucRoomName = mucroomName;
        this.voteId = voteId;
        this.optionIndex = optionIndex;
        isRequest = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Leaves isRequest false, so serializing this instance writes a result element with whatever
     * text parseResponse stored.
     */
    public MucVoteOptionResultIQ() {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#optionresult");
    }

    private boolean isRequest;

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.MucVoteOptionResultRequest.Builder builder = Akeychat.MucVoteOptionResultRequest.newBuilder();
            builder.setMucroomname(mucRoomName);
            builder.setMucVoteId(voteId);
            builder.setOptionIndex(optionIndex);
            // The protobuf bytes are Base64-encoded so they can travel as XML text; parseResponse
            // reverses the same two steps on the reply.
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", resultXml);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            // resultXml is stored before decoding, so getmResult still returns the raw text if the
            // protobuf parse throws and response stays unset.
            response = Akeychat.MucVoteOptionResultResponse.parseFrom(Base64Codec.decode(resultXml));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class MucVoteOptionResultProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            MucVoteOptionResultIQ iq = new MucVoteOptionResultIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the closing mucvote tag ends the loop; closing tags of nested elements
                    // such as result are passed over.
                    if (parser.getName().equals("mucvote")) {
                        done = true;
                    }
                }
            }
            return iq;
        }

    }

    public String getmResult() {
        return resultXml;
    }
}
