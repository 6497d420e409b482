/*
 * Requests the messages of one directory with a get IQ to the server domain. The constructor takes
 * a directory id, an index and a length, which serialization packs into a protobuf request,
 * Base64-encodes and writes as a req element. The nested provider reads the reply and hands each
 * text event to parseResult, which decodes the response returned by getResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

public class MiyunMessageDirectoryQueryIq extends IQ{

	private final String tag = "MiYunMessageDirectoryQuery";
	private long directoryId;
	private long index;
	private long length;
	private boolean request;
	private Akeychat.MiyunMessageDirectoryQueryResponse response;
	private String resultText;
	
	public MiyunMessageDirectoryQueryIq(){
		super("miyunmessagedirectoryquery", "http://akey.im/protocol/xmpp/iq/miyunmessagedirectoryquery");
	}
	
	/**
	 * Example: new MiyunMessageDirectoryQueryIq(7, 0, 20) serializes a request with directoryId 7,
	 * index 0 and len 20; the values are passed through without checks.
	 */
	public MiyunMessageDirectoryQueryIq(long directoryId,long index,long length){
		super("miyunmessagedirectoryquery", "http://akey.im/protocol/xmpp/iq/miyunmessagedirectoryquery");
		this.directoryId = directoryId;
		this.index = index;
		this.length = length;
		request = true;
		// Unlike the create, delete and modify requests, this one uses type get.
		setType(IQ.Type.get);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (request) {
			Akeychat.MiyunMessageDirectoryQueryRequest.Builder request = Akeychat.MiyunMessageDirectoryQueryRequest.newBuilder();
			request.setDirectoryId(directoryId);
			request.setIndex(index);
			request.setLen(length);
			String reqStr = Base64Codec.encodeBytes(request.build().toByteArray());
			xml.optElement("req", reqStr);
		}else {
			xml.optElement("result", resultText);
		}
		return xml;
	}
	
	/**
	 * Reads the current text event; on a decode or parse failure the exception is printed and
	 * response keeps its earlier value.
	 */
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			this.response = Akeychat.MiyunMessageDirectoryQueryResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public Akeychat.MiyunMessageDirectoryQueryResponse getResponse() {
		return response;
	}

	public static class MiyunMessageDirectoryQueryProvider extends IQProvider{

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MiyunMessageDirectoryQueryIq mMDQIq = new MiyunMessageDirectoryQueryIq();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					mMDQIq.parseResult(parser);
				}else if (eventType == XmlPullParser.END_TAG) {
					if ("miyunmessagedirectoryquery".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return mMDQIq;
		}
		
	}
	
	
}
