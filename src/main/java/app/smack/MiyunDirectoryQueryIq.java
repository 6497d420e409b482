/*
 * Queries the directory list with a get IQ sent to the server domain. The request sends no
 * protobuf payload. Each text event of the reply is Base64-decoded into a protobuf response by
 * parseResult, which the nested provider calls until the closing miyundirectoryquery tag.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MiyunDirectoryQueryIq extends IQ{

	private final String tag = "MiYunDirectoryQuery";
	private boolean request;
	private Akeychat.MiyunDirectoryQueryResponse response;
	private String resultText;
	
	public MiyunDirectoryQueryIq(){
		super("miyundirectoryquery", "http://akey.im/protocol/xmpp/iq/miyundirectoryquery");
	}
	
	/**
	 * Sets the request flag and a get type addressed to the configured XMPP domain.
	 */
	public MiyunDirectoryQueryIq(String reqStr){
		super("miyundirectoryquery", "http://akey.im/protocol/xmpp/iq/miyundirectoryquery");
		request = true;
		setType(IQ.Type.get);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (request) {
			xml.optElement("req", "");
		}else {
			xml.optElement("result",resultText);
		}
		return xml;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			// An exception from decoding or parsing is only printed, leaving response null when no
			// text event decoded.
			this.response = Akeychat.MiyunDirectoryQueryResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public Akeychat.MiyunDirectoryQueryResponse getResponse(){
		return response;
	}
	
	public static class MiyunDirectoryQueryProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MiyunDirectoryQueryIq MQueryIq = new MiyunDirectoryQueryIq();
			boolean done = false;
			// Every text event reaches parseResult, not only the result body; a later one
			// overwrites resultText and, if it decodes, the response.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					MQueryIq.parseResult(parser);
				}else if (eventType == XmlPullParser.END_TAG) {
					if ("miyundirectoryquery".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return MQueryIq;
		}
		
	}
	
	
}
