/*
 * Renames a directory. The two-argument constructor stores the new name and the directory id and
 * marks a set request to the server domain. Serialization writes both as a Base64-encoded protobuf
 * in a req element. The nested provider turns the reply into an instance whose parseResult decodes
 * each text event into the response read through getResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MiyunDirectoryModifyIq extends IQ{

	private final String tag = "MiYunDirectoryModify";
	private boolean request;
	private String directoryName;
	private long directoryId;
	private Akeychat.MiyunDirectoryModifyResponse response;
	private String resultText;
	public MiyunDirectoryModifyIq(){
		super("miyundirectorymodify", "http://akey.im/protocol/xmpp/iq/miyundirectorymodify");
	}
	
	/**
	 * iid is the directory id and name the new name; name must be non-null because the protobuf
	 * setter rejects null.
	 */
	public MiyunDirectoryModifyIq(String name,long iid){
		super("miyundirectorymodify", "http://akey.im/protocol/xmpp/iq/miyundirectorymodify");
		request = true;
		directoryName = name;
		directoryId = iid;
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}
	
	public Akeychat.MiyunDirectoryModifyResponse getResponse() {
		return response;
	}
	
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			// A failure to decode or parse is printed and swallowed, so getResponse returns null,
			// or an earlier decoded value, rather than throwing.
			this.response = Akeychat.MiyunDirectoryModifyResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// Appending the angle bracket completes the element start that the builder opened with its
		// name and namespace.
		xml.append(">");
		if (request) {
			Akeychat.MiyunDirectoryModifyRequest.Builder request = Akeychat.MiyunDirectoryModifyRequest.newBuilder();
			request.setName(directoryName);
			request.setDirectoryId(directoryId);
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req", reqStr);
		}else {
			xml.optElement("result", resultText);
		}
		return xml;
	}
	
	public static class MiyunDirectoryModifyProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MiyunDirectoryModifyIq mModifyIq = new MiyunDirectoryModifyIq();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					mModifyIq.parseResult(parser);
				}else if (eventType == XmlPullParser.END_TAG) {
					if ("miyundirectorymodify".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return mModifyIq;
		}
		
	}
	
}
