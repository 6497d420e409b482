/*
 * Presence extension carrying a Base64-encoded protobuf GroupTopMessageConfirmPresence inside an x
 * element. The provider reads text nodes until the closing x tag and decodes each one through
 * decodePresence, keeping the last decoded value. toXML writes the protobuf's text form, or the
 * object's identity when nothing was decoded. That output is therefore not the Base64 form that
 * parse reads.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 群置顶消息确认的presence扩展.
 * 
 */
public class GroupTopMessageConfirmPresenceExtension implements ExtensionElement {

	public static String NAMESPACE = "http://akey.im/protocol/xmpp/presence/sessiongrouptopmessageconfirm";
	public static String ELEMENTNAME = "x";
	private Akeychat.GroupTopMessageConfirmPresence presenceData;

	public Akeychat.GroupTopMessageConfirmPresence getPresenceProtoData() {
		return presenceData;
	}

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		buf.append(" xmlns=\"").append(getNamespace());
		buf.append("\">");
		if (presenceData != null) {
			// This writes the protobuf's toString text, which decodePresence could not read back.
			buf.append("type:" + presenceData.toString());

		} else {
			buf.append("packet hash:" + this);
		}
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	public static class GroupTopMessageConfirmPresenceProvider
			extends ExtensionElementProvider<GroupTopMessageConfirmPresenceExtension> {
		@Override
		public GroupTopMessageConfirmPresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
			GroupTopMessageConfirmPresenceExtension r = new GroupTopMessageConfirmPresenceExtension();
			boolean done = false;
			while (!done) {
				try {
					int eventType = parser.next();
					// getName is null for text events and is only dereferenced in the END_TAG
					// branch.
					String localName = parser.getName();
					if (eventType == XmlPullParser.TEXT) {
						r.presenceData = decodePresence(parser.getText());
					} else if (eventType == XmlPullParser.END_TAG) {
						// Matches any end tag named x without checking depth, so a nested x
						// element would end parsing early.
						if (localName.equals("x")) {
							done = true;
						}
					}
				} catch (Exception e) {
					// Any parser error ends the loop and still returns r, whose data may be null
					// or partly read, so the caller receives no exception.
					AppLogger.w("TopMsgConfirmPresence", "parse excp");
					e.printStackTrace();
					break;
				}

			}
			return r;
		}

		private Akeychat.GroupTopMessageConfirmPresence decodePresence(String text) throws Exception {
			// Decode failures are logged and return null instead of throwing, so a bad payload
			// gives an extension whose getPresenceProtoData is null.
			Akeychat.GroupTopMessageConfirmPresence presenceData = null;
			try {
				byte[] data = Base64Codec.decode(text);
				presenceData = Akeychat.GroupTopMessageConfirmPresence.parseFrom(data);
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.w("TopMsgConfirmPresence", "parse result excp");
			}

			return presenceData;
		}
	}
}
