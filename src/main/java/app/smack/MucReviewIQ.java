/*
 * Sends a member's room review result to the server and holds the reply; both directions carry
 * Base64-encoded protobuf text in a req child. The public constructor builds an outgoing set
 * request. The provider creates an empty instance, fills it through parseResponse and stops at the
 * closing mucreview tag, so getmResponse and getmResult return values only on parsed instances.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucReviewIQ extends IQ {

	public Akeychat.MucReviewResponse getmResponse() {
		return response;
	}

	private String roomName;
	private String reviewer;
	private long reviewId;
	private String feedback;
	private boolean outgoing;
	List<Akeychat.MucReviewItem> reviewItems;

	/**
	 * voteId is stored as the review id, and vote is stored as the reviewer's feedback.
	 */
	public MucReviewIQ(String roomName, String reviewer, long voteId, String vote,
                       List<Akeychat.MucReviewItem> reviewItemlist) {
		super("mucreview", "http://im.example/protocol/xmpp/iq/mucreview#review");
		this.roomName = roomName;
		this.reviewer = reviewer;
		this.reviewId = voteId;
		this.feedback = vote;
		this.outgoing = true;
        this.reviewItems = reviewItemlist;
		this.setType(Type.set);
		// The request is addressed to the XMPP domain from app configuration, not to the room
		// itself.
		String server = AppConfigManager.getInstance().getServer().getXmppDomain();
		this.setTo(server);
	}

	public MucReviewIQ() {
		super("mucreview", "http://im.example/protocol/xmpp/iq/mucreview#review");
	}

	private Akeychat.MucReviewResponse response;
	private String resultText;

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder sb) {
		// Closes the opening tag of the child element before any nested content is written.
		sb.append(">");
		// Parsed instances keep outgoing false, so serializing one writes the received raw text
		// back instead of building a new request.
		if (outgoing) {
			Akeychat.MucReviewRequest.Builder requestBuilder = Akeychat.MucReviewRequest.newBuilder();
			requestBuilder.setMucroomname(roomName);
			requestBuilder.setMucReviewId(reviewId);
			Akeychat.UserMucReviewResult.Builder userResultBuilder = Akeychat.UserMucReviewResult.newBuilder();
			userResultBuilder.setReviewer(reviewer);
			userResultBuilder.setFeedback(feedback);
            // With a null list, the result is sent without any review items.
            if (reviewItems != null) {
                userResultBuilder.addAllMucReviewItemList(reviewItems);
            }

			requestBuilder.setMyReviewedResult(userResultBuilder.build());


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
			// resultText is set before decoding, so when decoding fails getmResult still returns
			// the text while getmResponse stays null.
			response = Akeychat.MucReviewResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getmResult(){
		return resultText;
	}

	public static class MucReviewProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth)
				throws Exception {
			MucReviewIQ iq = new MucReviewIQ();
			boolean done = false;
			// Every TEXT event runs parseResponse again, so the last text chunk before the closing
			// tag decides both fields.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("mucreview")) {
						done = true;
					}
				}
			}
			return iq;
		}


	}
}
