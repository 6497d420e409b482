/*
 * Creates a review in a multi-user chat room with a set IQ to the server domain. The constructor
 * takes the room name, a subject, attachments, visible personnel and review items. Serialization
 * copies these into a protobuf request, Base64-encodes it and writes it as a req element. It
 * shares the mucreview element with the close variant and differs by the create namespace
 * fragment. The nested provider decodes the reply's text into the response from getmResponse, and
 * getmResult returns the raw text.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MucReviewCreateIq extends IQ {

	private boolean request;
	private String roomName;
	private String subject;
	private List<Akeychat.AttachmentInfo> attachments;
	
	private Akeychat.VisiblePersonnel visiblePersonnel;
	List<Akeychat.MucReviewItem> items;
	private Akeychat.MucReviewCreateResponse response;
	private String resultText;
	
	public Akeychat.MucReviewCreateResponse getmResponse() {
		return response;
	}

	
	public MucReviewCreateIq(String roomName,String subject,List<Akeychat.AttachmentInfo> attachments,Akeychat.VisiblePersonnel visiblePersonnel,
			List<Akeychat.MucReviewItem> items){
		super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#create");
		this.roomName = roomName;
		this.subject = subject;
		this.attachments = attachments;
		request = true;
		this.visiblePersonnel = visiblePersonnel;
		this.items = items;
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public MucReviewCreateIq(){
		super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#create");
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		
		xml.append(">");
		if(request){
			Akeychat.MucReviewCreateRequest.Builder request = Akeychat.MucReviewCreateRequest.newBuilder(); 
			request.setMucroomname(roomName);
			request.setSubject(subject);
			// items and attachments may be null, in which case their lists stay empty; a non-null
			// list must not contain null elements.
			if(items != null){
				request.addAllMucReviewItemList(items);
			}
			// visiblePersonnel has no null guard, so it must be non-null, as must roomName and
			// subject above, or the protobuf builder throws NullPointerException.
			request.setVisiblePersonnel(visiblePersonnel);
			if(attachments != null){
				request.addAllAttachmentList(attachments);
			}
			String str = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req", str);
		}else{
			xml.optElement("req", resultText);
		}
		return xml;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try{
			// The text is stored before decoding, so getmResult can still return it when decoding
			// fails and getmResponse stays null.
			resultText = parser.getText();
			Akeychat.MucReviewCreateResponse response = Akeychat.MucReviewCreateResponse.
					parseFrom(Base64Codec.decode(resultText));
			this.response = response;
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public String getmResult(){
		return resultText;
	}

	
	public static class MucReviewCreateProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MucReviewCreateIq mrec = new MucReviewCreateIq();
			
			boolean done = false;
			while(!done){
				int eventType = parser.next();
				if(eventType == XmlPullParser.TEXT){
					mrec.parseResult(parser);
				}else if(eventType == XmlPullParser.END_TAG){
					if("mucreview".equals(parser.getName())){
						done = true;
					}
				}
			}
			return mrec;
		}
		
	}
}
