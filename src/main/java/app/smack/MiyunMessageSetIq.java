/*
 * Sends a set IQ to the server domain carrying a directory id and a list of message sequence
 * numbers, encoded as a Base64 protobuf in a req element. Replies are parsed by the nested
 * provider, which hands text events to parseResult. The decoded response is then available from
 * getResponse, or null if decoding failed.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MiyunMessageSetIq extends IQ {
	
	private final String tag = "MiYunMessageSet";
	private long directoryId;
	private List<Long> seqNos;
	private boolean request;
	private Akeychat.MiyunMessageSetResponse response;
	private String resultText;

	public MiyunMessageSetIq() {
		super("miyunmessageset", "http://akey.im/protocol/xmpp/iq/miyunmessageset");
	}
	
	/**
	 * seqNos must be non-null and hold no null elements when serialized, since the protobuf addAll
	 * rejects both; an empty list adds nothing.
	 */
	public MiyunMessageSetIq(long directoryId,List<Long> seqNos){
		super("miyunmessageset", "http://akey.im/protocol/xmpp/iq/miyunmessageset");
		this.directoryId = directoryId;
		this.seqNos = seqNos;
		request = true;
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (request) {
			Akeychat.MiyunMessageSetRequest.Builder request = Akeychat.MiyunMessageSetRequest.newBuilder();
			request.setDirectoryId(directoryId);
			request.addAllSeqNos(seqNos);
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req", reqStr);
		}else {
			xml.optElement("result", resultText);
		}
		return xml;
	}
	
	protected void parseResult(XmlPullParser parser)throws Exception {
		try {
			resultText = parser.getText();
			// Failures here are printed and swallowed, so callers must check getResponse for null.
			this.response = Akeychat.MiyunMessageSetResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public Akeychat.MiyunMessageSetResponse getResponse(){
		return response;
	}
	
	public static class MiyunMessageSetProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MiyunMessageSetIq mMSetIq = new MiyunMessageSetIq();
			boolean done = false;
			// Stops only at the closing miyunmessageset tag, so every nested element of the reply
			// is read through.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					mMSetIq.parseResult(parser);
				}else if (eventType == XmlPullParser.END_TAG) {
					if ("miyunmessageset".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return mMSetIq;
		}
		
	}
	
	
}
