/*
 * Sends a group top-message confirmation for one session and a list of message sequence numbers,
 * and decodes the reply. The request constructor builds a set IQ to the server domain. The payload
 * is a Base64-encoded protobuf GroupTopMessageConfirmRequest in a req element.
 * GroupTopMessageConfirmProvider fills a no-arg instance by decoding each text node as a
 * GroupTopMessageConfirmResponse, which callers read through getmResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupTopMessageConfirmIQ extends IQ {
	private List<Long> seqNos;
	private String sessionId;
	private boolean isRequest;
	private Akeychat.GroupTopMessageConfirmResponse response;
	private String responseText;

	public GroupTopMessageConfirmIQ(String sessionId, List<Long> seqNos) {
		super("sessiongrouptopmessageconfirm",
				"http://akey.im/protocol/xmpp/iq/sessiongrouptopmessageconfirm");
		isRequest = true;
		this.sessionId = sessionId;
		this.seqNos = seqNos;
		this.setType(Type.set);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	public GroupTopMessageConfirmIQ() {
		super("sessiongrouptopmessageconfirm",
				"http://akey.im/protocol/xmpp/iq/sessiongrouptopmessageconfirm");
	}

	/**
	 * 该方法使用xml序列化iq, 具体的格式由子类定义
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (isRequest) {
			Akeychat.GroupTopMessageConfirmRequest.Builder builder = Akeychat.GroupTopMessageConfirmRequest
					.newBuilder();
			builder.setSessionId(sessionId);
			// Every sequence number in the list is copied into the repeated field in list order.
			builder.addAllSeqNos(seqNos);
			Akeychat.GroupTopMessageConfirmRequest message = builder.build();
			xml.optElement("req", Base64Codec.encodeBytes(message
					.toByteArray()));
		} else {
			// Parsed reply instances write this fixed text, not the decoded response.
			xml.optElement("result", "pull some messages ");
		}
		return xml;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			byte[] raw = Base64Codec.decode(responseText);
			// When decoding fails, only a stack trace is printed and response stays null, so
			// callers of getmResponse must handle null.
			response = Akeychat.GroupTopMessageConfirmResponse.parseFrom(raw);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Akeychat.GroupTopMessageConfirmResponse getmResponse() {
		return response;
	}

	/**
	 * 解析出IQ的provider.
	 * 
	 */
	public static class GroupTopMessageConfirmProvider extends IQProvider {

		/**
		 * 初始化.
		 */
		public GroupTopMessageConfirmProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			GroupTopMessageConfirmIQ iq = new GroupTopMessageConfirmIQ();
			boolean done = false;
			while (!done) {
				// Text nodes are decoded as they arrive until the end tag
				// sessiongrouptopmessageconfirm is reached.
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(
							"sessiongrouptopmessageconfirm")) {
						done = true;
					}
				}
			}

			return iq;
		}

	}
}
