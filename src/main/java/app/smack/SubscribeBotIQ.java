/*
 * Asks the server to subscribe to a bot given its inner id, sending the request as Base64 protobuf
 * in a req child. The public constructor creates an outgoing set request and passes a JidPair
 * callback to ProtocolIQ. The provider uses the private constructor, decodes the text events into
 * protoResponse and keeps the raw text in result.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SubscribeBotIQ extends ProtocolIQ {

	private String result;
	private final String logTag = "FollowBotIQ";

	private final String innerId;
	Akeychat.SubscribeBotResponse protoResponse;
	private boolean outgoing;

	public Akeychat.SubscribeBotResponse getmProtoResponse() {
		return protoResponse;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Used only by the provider; innerId is final and must be assigned, so it is null here, and
	 * outgoing stays false.
	 */
	private SubscribeBotIQ() {
		super("subscribebot","http://im.example/protocol/xmpp/iq/subscribebot",null);
		innerId = null;
	}

	public SubscribeBotIQ(String innerId,JidPair callback) {
		super("subscribebot", "http://im.example/protocol/xmpp/iq/subscribebot",callback);
		// Unlike the vote and review requests, no recipient is set here.
		setType(Type.set);
		this.innerId = innerId;
		outgoing = true;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder sb) {
		sb.append(">");
		if (outgoing) {
			Akeychat.SubscribeBotRequest.Builder request = Akeychat.SubscribeBotRequest
					.newBuilder();
			request.setInnerId(innerId);
			String base64Data = Base64Codec.encodeBytes(request.build()
					.toByteArray());
			sb.optElement("req", base64Data);
		} else {
			// A parsed instance writes a result element only when text was received; otherwise the
			// child element stays empty.
			if (result != null)
				sb.optElement("result", result);
		}
		return sb;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			result = parser.getText();
			// Logs the raw Base64 text before any decoding is attempted.
			AppLogger.i(logTag, "start parse result follow:" + result);
			protoResponse = Akeychat.SubscribeBotResponse.parseFrom(Base64Codec
					.decode(result));
		} catch (Exception e) {
			// Decode failures are logged as warnings, not thrown, so result holds the raw text
			// while protoResponse stays null.
			AppLogger.w(logTag,
					"encounter excp in parse results" + e.getMessage());
		}

	}

	public static class SubscribeBotProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth)
				throws Exception {
			SubscribeBotIQ iq = new SubscribeBotIQ();
			boolean done = false;
			// Each TEXT event calls parseResponse again, and the loop ends at the first end tag
			// named subscribebot.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("subscribebot")) {
						done = true;
					}
				}
			}
			return iq;
		}

	}
}
