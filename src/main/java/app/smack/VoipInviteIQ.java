/*
 * Starts a call by sending a VoipInviteRequest for a peer JID to the server's XMPP domain as a get
 * IQ from the current user's JID. The request constructor generates a call id.
 * getIQChildElementBuilder puts that id into the request as the session id, together with the peer
 * and call type, and writes the bytes Base64-encoded in a req element. VoipInviteProvider hands
 * each reply text node to parseResult, which decodes a VoipInviteResponse that getmResponse
 * returns.
 */
package app.smack;

import android.text.TextUtils;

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
 * @see Akeychat.VoipInviteRequest
 * @see Akeychat.VoipInviteResponse
 * */
public class VoipInviteIQ extends IQ {

	private Akeychat.VoipInviteResponse response;

	private Akeychat.VoIPType voipType;

	private String resultText;

	private String peerJid;

	private String callId;

	private boolean isRequest = false;

	private final String tag = "VoIPInviteRequestExtension";

	public VoipInviteIQ() {
		super("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest");
	}

	public VoipInviteIQ(String peerJid, Akeychat.VoIPType type) {
		super("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest");
		this.isRequest = true;
		this.peerJid = peerJid;
		this.voipType = type;
		this.setType(Type.get);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		this.setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
		// callId is always empty at this point in a new object. Every request therefore gets the
		// current time in milliseconds, written as a decimal string, as its id.
		if (TextUtils.isEmpty(callId)) {
			callId = System.currentTimeMillis() + "";
		}
	}

	/**
	 * Reply instances built by the provider never set a call id, so this returns null for them.
	 */
	public String getCurrentCallId() {
		return callId;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
		buf.append(">");

		if (this.isRequest) {
			Akeychat.VoipInviteRequest.Builder builder = Akeychat.VoipInviteRequest.newBuilder();
			builder.setPeerJid(peerJid);
			builder.setVoipSessionId(callId);
			builder.setType(voipType);
			buf.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
		} else {
			// Parsed replies echo the raw reply text in a result element.
			buf.optElement("result", resultText);
		}
		return buf;

	}

	public static class VoipInviteProvider extends IQProvider {

		public VoipInviteProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			VoipInviteIQ iq = new VoipInviteIQ();
			boolean isContinueParsing = false;
			while (!isContinueParsing) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else {
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("voipinviterequest")) {
						isContinueParsing = true;
					}
				}
			}
			return iq;
		}
	}

	public Akeychat.VoipInviteResponse getmResponse() {
		return response;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			// Decode failures are caught and printed, leaving response null for a fresh reply
			// instance.
			response = Akeychat.VoipInviteResponse.parseFrom(Base64Codec.decode(resultText));
			AppLogger.i(tag, "we get voip invite request result:" + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
