/*
 * Builds and reads the attentionmessagemanagement IQ exchanged with the server domain. The
 * argument constructor marks the instance as a set request, and serialization then writes the
 * session id, sequence numbers and cancel flag as a Base64-encoded protobuf inside a req element.
 * The nested provider builds an instance with the no-argument constructor and passes each text
 * event of the reply to parseResult, which decodes the response that getmResponse returns.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class AttentionMessageManagementIq extends IQ{
	
	private String sessionId;	
	private List<Long> seqNos;
	private boolean request;
	private Akeychat.AttentionMessageManagementResponse response;
	private String resultText; 
	boolean cancel;
	
	/**
	 * sessionId and seqNos must be non-null by serialization time, because the protobuf builder
	 * throws NullPointerException for a null session id or a null list.
	 */
	public AttentionMessageManagementIq(String sessionId, List<Long> seqNos,boolean cancel){
		super("attentionmessagemanagement", "http://akey.im/protocol/xmpp/iq/attentionmessagemanagement");
		
		request = true;
		this.sessionId = sessionId;
		this.seqNos = seqNos;
		this.cancel = cancel;
		this.setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public AttentionMessageManagementIq(){
		super("attentionmessagemanagement", "http://akey.im/protocol/xmpp/iq/attentionmessagemanagement");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// Closes the opening child tag that the builder leaves half open, so the req or result
		// element nests inside it.
		xml.append(">");
		if (request) {
			Akeychat.AttentionMessageManagementRequest.Builder request = Akeychat.AttentionMessageManagementRequest.newBuilder();
			request.setSessionId(sessionId);
			request.addAllSeqNos(seqNos);
			request.setCancel(cancel);
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req", reqStr);
		} else {
			xml.optElement("result", "pull some messages ");
		}
		return xml;
	}
	
	protected void parseResult(XmlPullParser parser) throws Exception{
		try {
			resultText = parser.getText();
			// If decoding or parsing throws, the catch only prints it, so response keeps its
			// earlier value and stays null when no text event decoded.
			Akeychat.AttentionMessageManagementResponse mres = Akeychat.AttentionMessageManagementResponse.
					parseFrom(Base64Codec.decode(resultText));
			response = mres;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Akeychat.AttentionMessageManagementResponse getmResponse(){
		return response;
	}
	
	public static class AttentionMessageManagementProvider extends IQProvider {

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			 AttentionMessageManagementIq iq = new AttentionMessageManagementIq();
			 boolean done = false;
			 while(!done){
				 int eventType = parser.next();
				 if(eventType == XmlPullParser.TEXT){
					 iq.parseResult(parser);
				 }else if (eventType == XmlPullParser.END_TAG) {
					if("attentionmessagemanagement".equals(parser.getName())){
						done = true;
					}
				 }
			 }
			 return iq;
		}
		
	}
}
