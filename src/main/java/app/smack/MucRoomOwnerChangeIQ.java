/*
 * Requests a change of a multi-user chat room's owner and reads the server's plain-text verdict.
 * The two-argument constructor builds a set IQ to the server domain. Its req element holds JSON
 * naming the room and the new owner. MucRoomOwnerChangeProvider fills a no-arg instance with the
 * reply text. isSuccess is true only when that text is exactly "success", and getmResult exposes
 * the raw text for other outcomes.
 */
package app.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

public class MucRoomOwnerChangeIQ extends IQ {
	private String ownerKey = "owner";
	private String roomKey = "mucroom";
	private String roomName;// need to change owner room name
	private String ownerName;// need to change owner name
	private String result;
	private String successValue = "success";
	private boolean success;

	boolean isRequest;

	public MucRoomOwnerChangeIQ() {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange");
	}

	public MucRoomOwnerChangeIQ(String roomName, String ownerName) {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange");
		this.roomName = roomName;
		this.isRequest = true;
		this.ownerName = ownerName;
		this.setType(Type.set);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		// Parsed reply instances send an empty child element because isRequest stays false for
		// them.
		if (isRequest) {
			JSONObject json = new JSONObject();
			try {
				json.put(roomKey, roomName);
				// For example, roomName "room1" and ownerName "alice" produce
				// {"mucroom":"room1","owner":"alice"}.
				json.put(ownerKey, ownerName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			xml.optElement("req", json.toString());
		}
		return xml;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * 该方法解析iq的结果.
	 */
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			result = parser.getText();
			// Any other text leaves success false but stays available through getmResult.
			if (successValue.equals(result)) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getmResult() {
		return result;
	}

	/**
	 * 解析出IQ的provider.
	 */
	public static class MucRoomOwnerChangeProvider extends IQProvider {

		/**
		 * 初始化.
		 */
		public MucRoomOwnerChangeProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MucRoomOwnerChangeIQ iq = new MucRoomOwnerChangeIQ();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					// The child element here is named mucroom, so parsing ends at the first
					// closing mucroom tag.
					if (parser.getName().equals("mucroom")) {
						done = true;
					}
				}
			}

			return iq;
		}

	}
}
