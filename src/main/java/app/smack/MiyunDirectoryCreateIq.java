/*
 * Wraps the miyundirectorycreate IQ. The two-argument constructor makes a set request addressed to
 * the configured XMPP domain, and serialization sends the directory name as a Base64-encoded
 * protobuf in a req element. Replies go through the nested provider, which creates an empty
 * instance and passes text events to parseResult. getResponse then yields the decoded response, or
 * null if nothing decoded.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MiyunDirectoryCreateIq extends IQ {
	
	private final String tag = MiyunDirectoryCreateIq.class.getSimpleName();
	private boolean request;
	private String name;
	private long timestamp;
	private Akeychat.MiyunDirectoryCreateResponse response;
	private String resultText;

	public MiyunDirectoryCreateIq() {
		super("miyundirectorycreate","http://akey.im/protocol/xmpp/iq/miyundirectorycreate");
	}
	
	public MiyunDirectoryCreateIq(String name,long timestamp){
		super("miyundirectorycreate","http://akey.im/protocol/xmpp/iq/miyundirectorycreate");
		request = true;
		this.name = name;
		this.timestamp = timestamp;
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (request) {
			Akeychat.MiyunDirectoryCreateRequest.Builder request = Akeychat.MiyunDirectoryCreateRequest.newBuilder();
			// name must be non-null here, since protobuf builder setters throw
			// NullPointerException on null.
			request.setName(name);
			
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req",reqStr);
		}else {
			// Instances made with the no-argument constructor, as the provider does, take this
			// branch and write back the raw text last read by parseResult.
			xml.optElement("result",resultText);
		}
		return xml;
	}

	
	
	public Akeychat.MiyunDirectoryCreateResponse getResponse(){
		return response;
	}
	
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			this.response = Akeychat.MiyunDirectoryCreateResponse.parseFrom(
					Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static class MiyunDirectoryCreateProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MiyunDirectoryCreateIq mCreateIq = new MiyunDirectoryCreateIq();
			boolean done = false;
			// Loops until the closing miyundirectorycreate tag; closing tags of nested elements
			// such as result have other names and are ignored.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					mCreateIq.parseResult(parser);
				}else if (eventType == XmlPullParser.END_TAG) {
					if ("miyundirectorycreate".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return mCreateIq;
		}
	}

}
