/*
 * Creates a vote in a group room. The six-argument constructor stores subject, options, the
 * per-user option limit, attachments and visibility, and getIQChildElementBuilder packs them into
 * a Base64 protobuf under req in a set IQ. The provider builds a bare instance, passes each text
 * event to parseResponse, and stops at the closing mucvote tag. On a successful decode,
 * parseResponse sets the response and flips success to true, so isSuccess reports whether any
 * reply text decoded.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteCreateIq extends IQ {
	
	private boolean requestMode;
	/**
	 * Set to true only in parseResponse after parsing succeeds; a failed or missing reply leaves
	 * it false.
	 */
	private boolean success;
	
	private String roomName;
	private String subject;
	private List<String> options;
	/**
	 * The default of 1 applies only to instances built by the no-arg constructor, which never
	 * encode a request.
	 */
	private int maxOptionCount = 1;
	private List<Akeychat.AttachmentInfo> attachments;
	
	private String responseText;
	private Akeychat.VisiblePersonnel visiblePersonnel;
	private Akeychat.MucVoteCreateResponse response;
	
	
	public MucVoteCreateIq() {
		super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#create");	
	}

	public MucVoteCreateIq(String roomName, String subject, List<String> options, int maxOptionCount, List<Akeychat.AttachmentInfo> attachments, Akeychat.VisiblePersonnel visiblePersonnel) {
		super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#create");
		this.roomName = roomName;
		this.subject = subject;
		this.options = options;	
		this.maxOptionCount = maxOptionCount;
		this.attachments = attachments;
		// Lists are stored by reference, not copied, so changes the caller makes before sending
		// appear in the request.
		this.visiblePersonnel = visiblePersonnel;
		requestMode = true;
	
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public Akeychat.MucVoteCreateResponse getmResponse() {
		return response;
	}


	public boolean isSuccess() {
		return success;
	}
	
	

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
		xml.append(">");

		if (requestMode) {
			Akeychat.MucVoteCreateRequest.Builder builder = Akeychat.MucVoteCreateRequest.newBuilder();
			// Generated protobuf setters reject null, so roomName, subject, options and
			// visiblePersonnel must be non-null; attachments alone is guarded below.
			builder.setMucroomname(roomName);
			builder.setSubject(subject);			
			builder.addAllOptionList(options);
			// Sent unchanged, with no check against the number of options; for example, 3 options
			// with a limit of 5 are sent as given.
			builder.setMaxUserOptionCount(maxOptionCount);
			builder.setVisiblePersonnel(visiblePersonnel);
			// A null attachment list is skipped, leaving the protobuf list empty.
			if (attachments != null) {
				builder.addAllAttachmentList(attachments);
			}
	
			Akeychat.MucVoteCreateRequest rawRequest = builder.build();
			byte[] data = rawRequest.toByteArray();
			String base64Text = Base64Codec.encodeBytes(data);
					
			xml.optElement("req", base64Text);
		
		} else {
			xml.optElement("req", responseText);
		}
		
		return xml;
	}
	
    public static class MucVoteCreateProvider extends IQProvider {
        public MucVoteCreateProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			
            MucVoteCreateIq iqPacket = new MucVoteCreateIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                	iqPacket.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucvote")) {
                    done = true;
                }
            }
                       

            return iqPacket;

        }
    }
    
	/**
	 * If decoding throws, the exception is printed, success stays false and response stays null.
	 * responseText is already set to the raw text.
	 */
	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			byte[] data = Base64Codec.decode(responseText);
			response = Akeychat.MucVoteCreateResponse.parseFrom(data);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getmResult() {
		return responseText;
	}
	
}
