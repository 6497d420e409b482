/*
 * Closes a vote in a group room. It sends a set IQ to the server domain whose req element carries
 * the room name and vote id as a Base64 protobuf. The provider builds an instance with the no-arg
 * constructor, hands each text event to parseResponse, and ends at the closing mucvote tag. The
 * decoded close response is read with getmResponse and the raw text with getmResult.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteCloseIq extends IQ {
	
	private boolean requestMode;
	private Akeychat.MucVoteCloseResponse response;		
	private String roomName;
	private long voteId;
	private String responseText;
	
	public Akeychat.MucVoteCloseResponse getmResponse() {
		return response;
	}


	public MucVoteCloseIq(String roomName,long voteId) {
		super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#close");
		this.roomName = roomName;
		this.voteId = voteId;
		
		// Only instances built for sending encode a request; parsed replies fall to the else
		// branch.
		requestMode = true;
	
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public MucVoteCloseIq() {
		super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#close");	
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
		xml.append(">");

		
		if (requestMode) {
			// Built fresh on every serialization from roomName and voteId. roomName must be
			// non-null because generated protobuf setters reject null.
			Akeychat.MucVoteCloseRequest.Builder builder = Akeychat.MucVoteCloseRequest.newBuilder();
			builder.setMucroomname(roomName);
			builder.setMucVoteId(voteId);
			
			Akeychat.MucVoteCloseRequest rawRequest = builder.build();
			byte[] data = rawRequest.toByteArray();
			String base64Text = Base64Codec.encodeBytes(data);
			
			xml.optElement("req", base64Text);
		
		} else {
			// For a parsed reply, the raw text is written back under req, or omitted when null.
			xml.optElement("req", responseText);
		}
		
		return xml;
	}
	
	public static class MucVoteCloseProvider extends IQProvider {
		public MucVoteCloseProvider() {
		}

		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
				
			MucVoteCloseIq iqPacket = new MucVoteCloseIq();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iqPacket.parseResponse(parser);
				} else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("mucvote")) {
					done = true;
				}
			}
			
			return iqPacket;

		}
	}

	/**
	 * A bad Base64 string or protobuf body is printed and ignored, so getmResponse returns null
	 * while getmResult still returns the raw text.
	 */
	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			byte[] data = Base64Codec.decode(responseText);
			response = Akeychat.MucVoteCloseResponse.parseFrom(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getmResult() {
		return responseText;
	}
	
}
