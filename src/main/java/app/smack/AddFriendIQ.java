/*
 * Builds and parses the add-friend IQ exchange. The username constructor makes an outgoing set
 * request to the server's XMPP domain. Its payload is a Base64-encoded protobuf AddFriendRequest
 * inside a req element. AddFriendProvider fills an instance made with the no-arg constructor,
 * passing each text node to parseResult, which decodes it as a Base64 AddFriendResponse. isSuccess
 * then checks that the decoded result has return code 0.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AddFriendIQ extends IQ {
	private final String TAG = "AddFriendExtension";
	private boolean isRequest = false;
	private Akeychat.OpBaseResult result;
	private String username;

	public AddFriendIQ() {
		super("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend");
	}

	public AddFriendIQ(String username) {
		super("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend");
		isRequest = true;
		this.username = username;
		this.setType(Type.set);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		String from = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
		this.setFrom(from);
	}

	/**
	 * 该方法使用xml序列化iq, 具体的格式由子类定义
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Closes the opening tag of the child element so the payload elements that follow become
		// its children.
		xml.append(">");
		if (isRequest) {
			Akeychat.AddFriendRequest.Builder builder = Akeychat.AddFriendRequest.newBuilder();
			builder.setUsername(username);
			Akeychat.AddFriendRequest message = builder.build();
			// Protobuf bytes are Base64-encoded because the XML stream can only carry text.
			xml.optElement("req", Base64Codec.encodeBytes(message.toByteArray()));
		} else {
			// Only instances built by the provider take this branch, and they write back the
			// result decoded by parseResult.
			xml.optElement("result", result);
		}
		return xml;
	}

	/**
	 * 该方法解析iq的结果
	 */
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			Akeychat.AddFriendResponse response = Akeychat.AddFriendResponse
					.parseFrom(Base64Codec.decode(parser.getText()));
			// If decoding throws, the catch below only prints it, so result keeps its previous
			// value, which is null on a fresh instance.
			result = response.getResult();
			AppLogger.i(TAG, "we get add friend request result:" + result + ",des:" + result.getDescription());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public boolean isSuccess() {
		// The result is null when no text node was parsed or decoding failed, and both cases count
		// as failure.
		if (result != null && result.getReturnCode() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 解析出IQ的provider.
	 */
	public static class AddFriendProvider extends IQProvider {

		/**
		 * 初始化.
		 */
		public AddFriendProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			AddFriendIQ iq = new AddFriendIQ();
			boolean done = false;
			// Each TEXT event overwrites result, so if there are several text nodes the last one
			// decoded wins. The loop ends only at an end tag named addfriend.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("addfriend")) {
						done = true;
					}
				}
			}

			return iq;
		}

	}
}
