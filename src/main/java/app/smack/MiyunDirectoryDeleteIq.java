/*
 * Sends a set request that deletes a directory by its numeric id and reads the server's reply. The
 * id is packed into a protobuf request, Base64-encoded and placed in a req element. The nested
 * provider hands the reply's text to parseResult, which decodes it into the response that
 * getResponse exposes.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MiyunDirectoryDeleteIq extends IQ{

	private final String tag = "MiYunDirectoryDelete";
	private boolean request;
	private long directoryId;
	private Akeychat.MiyunDirectoryDeleteResponse response;
	private String resultText;
	
	public MiyunDirectoryDeleteIq(){
		super("miyundirectorydelete", "http://akey.im/protocol/xmpp/iq/miyundirectorydelete");
	}
	
	public MiyunDirectoryDeleteIq(long mDirectoryId){
		super("miyundirectorydelete", "http://akey.im/protocol/xmpp/iq/miyundirectorydelete");
		// request decides which branch serialization takes; the no-argument constructor leaves it
		// false.
		request = true;
		directoryId = mDirectoryId;
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (request) {
			Akeychat.MiyunDirectoryDeleteRequest.Builder request = Akeychat.MiyunDirectoryDeleteRequest.newBuilder();
			request.setDirectoryId(directoryId);
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req", reqStr);
		}else {
			xml.optElement("result", resultText);
		}
		return xml;
	}
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			response = Akeychat.MiyunDirectoryDeleteResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public Akeychat.MiyunDirectoryDeleteResponse getResponse() {
		return response;
	}

	public static class MiyunDirectoryDeleteProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MiyunDirectoryDeleteIq iq = new MiyunDirectoryDeleteIq();
			boolean done = false;
			// For a reply holding a result element with Base64 text, the events run as follows:
			// start of result, then the text (parsed), then end of result (skipped), and finally
			// end of miyundirectorydelete, which stops the loop.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				}else if (eventType == XmlPullParser.END_TAG) {
					if ("miyundirectorydelete".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return iq;
		}
		
	}
	
}
