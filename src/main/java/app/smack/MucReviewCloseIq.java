/*
 * Closes a review in a multi-user chat room, identified by room name and review id. The
 * constructor marks a set request to the server domain, and serialization writes both values as a
 * Base64-encoded protobuf in a req element. The element name mucreview is shared with the create
 * variant, and the close namespace fragment is what tells the two apart. The nested provider
 * decodes the reply's text into the response given by getmResponse, while getmResult returns the
 * raw text.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MucReviewCloseIq extends IQ {
	
	private Akeychat.MucReviewCloseResponse response;
	private boolean request;
	private String roomName;
	private long reviewId;
	private String resultText;

	
	public Akeychat.MucReviewCloseResponse getmResponse() {
		return response;
	}

	
	public MucReviewCloseIq(String roomName,long reviewId){

		super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#close");
		
		this.roomName = roomName;
		this.reviewId = reviewId;
		request = true;
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public MucReviewCloseIq(){
		super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#close");
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		
		xml.append(">");
		if(request){
			Akeychat.MucReviewCloseRequest.Builder request = Akeychat.MucReviewCloseRequest.newBuilder(); 
			// roomName must be non-null, since protobuf setters throw on null.
			request.setMucroomname(roomName);
			request.setMucReviewId(reviewId);
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray() );
			xml.optElement("req", reqStr);
		}else{
			xml.optElement("req", resultText);
		}
		return xml;
	}

	
	protected void parseResult(XmlPullParser parser) throws Exception{
	
		try{
			resultText = parser.getText();
			Akeychat.MucReviewCloseResponse response = Akeychat.MucReviewCloseResponse.
					parseFrom(Base64Codec.decode(resultText));
			this.response = response;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public String getmResult(){
		return resultText;
	}
	
	public static class MucReviewCloseProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MucReviewCloseIq mreCloseIq = new MucReviewCloseIq();
			
			boolean done = false;
			// The loop ends at the first closing mucreview tag; closing tags of inner elements are
			// skipped.
			while(!done){
				int eventType = parser.next();
				if(eventType == XmlPullParser.TEXT){
					mreCloseIq.parseResult(parser);
				}else if(eventType == XmlPullParser.END_TAG){
					if("mucreview".equals(parser.getName())){
						done = true;
					}
				}
			}
			
			return mreCloseIq;
		}
		
	}

}
