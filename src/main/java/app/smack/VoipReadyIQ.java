/*
 * Tells the server the client is ready for a call session. It sends a VoipReadyRequest with the
 * peer JID, session id and call type as a get IQ to the server's XMPP domain, from the current
 * user's JID. Unlike VoipInviteIQ it generates no id, so the caller supplies the session id.
 * VoipReadyProvider collects the reply, but parseResult only stores and logs the raw text without
 * decoding it.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

/**
 * direction  C->S
 * 
 * @see Akeychat.VoipReadyRequest
 * */
public class VoipReadyIQ extends IQ {

	private Akeychat.VoIPType voipType;

	private String resultText;

	private String peerJid;

	private String sessionId;

	private boolean isRequest = false;

	private final String tag = "VoIPReadyRequestExtension";

	public VoipReadyIQ() {
		super("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest");
	}

	/**
	 * peerJid and sessionId are not checked here. Generated protobuf string setters throw
	 * NullPointerException on null, so a null value surfaces only when the IQ is serialized.
	 */
	public VoipReadyIQ(String peerJid, Akeychat.VoIPType type, String sessionId) {
		super("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest");
		this.isRequest = true;
		this.peerJid = peerJid;
		this.sessionId = sessionId;
		this.voipType = type;
		this.setType(Type.get);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		this.setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
		buf.append(">");

		if (this.isRequest) {
			Akeychat.VoipReadyRequest.Builder builder = Akeychat.VoipReadyRequest.newBuilder();
			builder.setPeerJid(peerJid);
			builder.setVoipSessionId(sessionId);
			builder.setType(voipType);
			buf.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
		} else {
			// Reply instances echo the raw reply text in a result element.
			buf.optElement("result", resultText);
		}
		return buf;

	}

	public static class VoipReadyProvider extends IQProvider {

		public VoipReadyProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			VoipReadyIQ iq = new VoipReadyIQ();
			boolean isContinueParsing = false;
			// Loops until the closing voipreadyrequest tag. Each text node overwrites resultText,
			// so the last one is kept.
			while (!isContinueParsing) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else {
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("voipreadyrequest")) {
						isContinueParsing = true;
					}
				}
			}
			return iq;
		}
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			this.resultText = parser.getText();
			AppLogger.i(tag, "we get voip invite request result:" + resultText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
