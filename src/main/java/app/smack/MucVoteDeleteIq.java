package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Deletes a vote in a multi-user room. The request is a protobuf message carried as Base64 text in
 * "req", and the reply is decoded from the element text.
 */
public class MucVoteDeleteIq extends IQ {
	
	private boolean requestMode;
	private Akeychat.MucVoteDeleteResponse response;	
	private String roomName;
	private long voteId;
	private String responseText;
	
	public Akeychat.MucVoteDeleteResponse getmResponse() {
		return response;
	}
	
	/**
	 * Request constructor: sets requestMode and sends a set to the configured XMPP domain.
	 * roomName must be non-null because protobuf setters reject null.
	 */
	public MucVoteDeleteIq(String roomName,long voteId) {
		super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#delete");
		this.roomName = roomName;
		this.voteId = voteId;
		
		requestMode = true;
	
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	/**
	 * Used only when parsing a reply. requestMode stays false.
	 */
	public MucVoteDeleteIq() {
		super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#delete");	
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
		xml.append(">");

		
		if (requestMode) {
			Akeychat.MucVoteDeleteRequest.Builder builder = Akeychat.MucVoteDeleteRequest.newBuilder();
			builder.setMucroomname(roomName);
			builder.setMucVoteId(voteId);
			
			Akeychat.MucVoteDeleteRequest rawRequest = builder.build();
			byte[] data = rawRequest.toByteArray();
			String base64Text = Base64Codec.encodeBytes(data);
			
			xml.optElement("req", base64Text);
		
		} else {
			xml.optElement("req", responseText);
		}
		
		return xml;
	}
	
	public static class MucVoteDeleteProvider extends IQProvider {
		public MucVoteDeleteProvider() {
		}

		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
				
			MucVoteDeleteIq iqPacket = new MucVoteDeleteIq();

			boolean done = false;
			// Loops until the closing "mucvote" tag. Later text nodes overwrite earlier results.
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
	 * A decode or parse failure is logged only. response then stays null.
	 */
	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			byte[] data = Base64Codec.decode(responseText);
			response = Akeychat.MucVoteDeleteResponse.parseFrom(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getmResult() {
		return responseText;
	}
	
}
