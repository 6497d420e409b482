/*
 * Asks the server to delete one review in a group room. It sends a set IQ whose req element holds
 * a Base64-encoded protobuf with the room name and review id. The two-argument constructor is for
 * sending. The provider makes a bare instance, feeds each text event to parseResponse, and stops
 * at the closing mucreview tag. parseResponse decodes that text into the delete response returned
 * by getmResponse, and getmResult returns the undecoded text.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucReviewDeleteIq  extends IQ {
	
	private boolean requestMode;
	private Akeychat.MucReviewDeleteResponse response;	
	private String roomName;
	private long reviewId;
	private String responseText;
	
	public Akeychat.MucReviewDeleteResponse getmResponse() {
		return response;
	}
	
	public MucReviewDeleteIq(String roomName,long reviewId) {
		super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#delete");
		this.roomName = roomName;
		this.reviewId = reviewId;
		
		// Chooses the protobuf branch in getIQChildElementBuilder; the no-arg constructor leaves
		// it false.
		requestMode = true;
	
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public MucReviewDeleteIq() {
		super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#delete");	
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
		xml.append(">");

		
		if (requestMode) {
			// The request is rebuilt from the constructor values on each serialization. Generated
			// protobuf setters reject null, so roomName must be non-null.
			Akeychat.MucReviewDeleteRequest.Builder builder = Akeychat.MucReviewDeleteRequest.newBuilder();
			builder.setMucroomname(roomName);
			builder.setMucReviewId(reviewId);
			
			Akeychat.MucReviewDeleteRequest rawRequest = builder.build();
			byte[] data = rawRequest.toByteArray();
			// Base64 lets the binary protobuf bytes travel as XML text; parseResponse reverses the
			// same encoding.
			String base64Text = Base64Codec.encodeBytes(data);
			
			xml.optElement("req", base64Text);
		
		} else {
			// A parsed reply echoes its raw text under req; optElement skips the element when the
			// text is null.
			xml.optElement("req", responseText);
		}
		
		return xml;
	}
	
	public static class MucReviewDeleteProvider extends IQProvider {
		public MucReviewDeleteProvider() {
		}

		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
				
			MucReviewDeleteIq iqPacket = new MucReviewDeleteIq();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iqPacket.parseResponse(parser);
				} else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("mucreview")) {
					done = true;
				}
			}
			
			return iqPacket;

		}
	}

	/**
	 * Decoding and parsing errors are printed and swallowed, which leaves response null on a fresh
	 * instance. responseText is assigned first, so it keeps even text that failed to decode.
	 */
	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			byte[] data = Base64Codec.decode(responseText);
			response = Akeychat.MucReviewDeleteResponse.parseFrom(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Raw Base64 text from the last text event, or null if the reply had none.
	 */
	public String getmResult() {
		return responseText;
	}
	
}
