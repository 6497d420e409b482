/*
 * Sends a soft-shield setting for a user and reads the server's protobuf reply. The six-argument
 * constructor builds a set IQ from the current user's bare JID to the server domain. The username,
 * security switch, serial, passcode, key data and public key are packed into a Base64-encoded
 * SetSoftShield protobuf in a req element. SoftShieldProvider fills a no-arg instance by decoding
 * each text node as a UserPublicSetResponse, and callers read it through getResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SoftShieldIQ extends IQ {
	private final String TAG = "SetSoftShieldIQ";
	/**
	 * These fields hold the values of this request instance only.
	 */
	private String publicKey;
	private String username;
	private String securitySwitch;
	private String sn;
	private String passcode;
	private String keydata;

	private boolean isRequest;
	private String resultText;
	private Akeychat.UserPublicSetResponse response;

	public SoftShieldIQ() {
		super("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield");
	}

	public SoftShieldIQ(String publickey, String username, String switchValue, String sn, String passcode,
			String keyData) {
		super("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield");
		isRequest = true;
		this.setType(Type.set);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		// The sender JID is built as username@domain from the app configuration, not from the
		// username argument.
		this.setFrom(
				AppConfigManager.getInstance().getUsername() + '@' + AppConfigManager.getInstance().getServer().getXmppDomain());
		this.publicKey = publickey;
		this.username = username;
		this.securitySwitch = switchValue;
		this.sn = sn;
		this.passcode = passcode;
		this.keydata = keyData;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		if (isRequest) {
			Akeychat.SetSoftShield.Builder builder = Akeychat.SetSoftShield.newBuilder();
			// Generated protobuf setters throw NullPointerException on null strings, so all six
			// request values must be non-null when the IQ is serialized.
			builder.setUsername(username);
			builder.setSecuritySwitch(securitySwitch);
			builder.setSn(sn);
			builder.setPasscode(passcode);
			builder.setKeydata(keydata);
			builder.setPublicKey(publicKey);
			Akeychat.SetSoftShield message = builder.build();
			xml.optElement("req", Base64Codec.encodeBytes(message.toByteArray()));
		} else {
			// Parsed instances echo the raw Base64 reply text they received.
			xml.optElement("result", resultText);
		}
		return xml;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			byte[] raw = Base64Codec.decode(resultText);
			// If decoding fails, only a stack trace is printed and response stays null.
			this.response = Akeychat.UserPublicSetResponse.parseFrom(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Akeychat.UserPublicSetResponse getResponse() {
		return response;
	}

	public static class SoftShieldProvider extends IQProvider {

		public SoftShieldProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			SoftShieldIQ iq = new SoftShieldIQ();
			boolean done = false;
			// Each text node until the closing setsoftshield tag is decoded, and the last
			// successful decode is kept.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("setsoftshield")) {
						done = true;
					}
				}
			}

			return iq;
		}

	}
}
