/*
 * Submits a member's choices in a room vote and holds the server's reply, each encoded as Base64
 * protobuf text in a req child. The public constructor marks the instance outgoing and addresses a
 * set request to the configured XMPP domain. The provider fills a blank instance from each text
 * event through parseResponse until the closing mucvote tag, and the getters then expose the raw
 * text and the decoded response.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteIQ extends IQ {

	public Akeychat.MucVoteResponse getmResponse() {
		return response;
	}

	private String roomName;
	private String voter;
	private long voteId;
	private String feedback;
	private boolean outgoing;
	private List<Integer> optionIndexes;

	/**
	 * optionIndexes holds the chosen options, and vote becomes free-text feedback alongside them.
	 */
	public MucVoteIQ(String roomName, String voter, long voteId, List<Integer> optionIndexes, String vote) {
		super("mucvote", "http://im.example/protocol/xmpp/iq/mucvote#vote");
		this.roomName = roomName;
        this.voter = voter;
        this.voteId = voteId;
		this.optionIndexes = optionIndexes;
        this.feedback = vote;
		this.outgoing = true;
		this.setType(Type.set);
		String server = AppConfigManager.getInstance().getServer().getXmppDomain();
		this.setTo(server);
	}

	public MucVoteIQ() {
		super("mucvote", "http://im.example/protocol/xmpp/iq/mucvote#vote");
	}

	private Akeychat.MucVoteResponse response;
	private String resultText;

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder sb) {
		// Ends the child element's opening tag so the req element can be nested inside it.
		sb.append(">");
		if (outgoing) {
			Akeychat.MucVoteRequest.Builder requestBuilder = Akeychat.MucVoteRequest.newBuilder();
			requestBuilder.setMucroomname(roomName);
			requestBuilder.setMucVoteId(voteId);
			Akeychat.UserMucVoteResult.Builder userResultBuilder  = Akeychat.UserMucVoteResult.newBuilder();
            userResultBuilder.setVoter(voter);
			// Indexes are appended to the protobuf result in list order.
			userResultBuilder.addAllOptionIndex(optionIndexes);
            userResultBuilder.setFeedback(feedback);
			requestBuilder.setMyVotedResult(userResultBuilder.build());

			String base64Data = Base64Codec.encodeBytes(requestBuilder.build().toByteArray());
			sb.optElement("req", base64Data);
		} else {
			sb.optElement("req", resultText);
		}
		return sb;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			// A decoding failure is printed and ignored, leaving response null while resultText
			// holds the raw text.
			response = Akeychat.MucVoteResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getmResult(){
		return resultText;
	}

	public static class MucVoteProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth)
				throws Exception {
			MucVoteIQ iq = new MucVoteIQ();
			boolean done = false;
			// Runs until the first end tag named mucvote; text seen later overwrites earlier
			// results.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("mucvote")) {
						done = true;
					}
				}
			}
			return iq;
		}


	}
}
