/*
 * Models a custom endsessioninfo extension element that carries one text value. The nested
 * provider reads parser events until the matching end tag and stores text through parseContent.
 * toXML then writes that text back, XML-escaped, inside an element in the jabber:client namespace.
 */
package app.smack;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class EndSessionInfo implements ExtensionElement {

	public static String elementName = "endsessioninfo";
	public static String namespace = "jabber:client";
	/**
	 * Only parseContent sets this, so it is null on an instance that has not been filled by the
	 * provider.
	 */
	String content;

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	public String getmContent() {
		return content;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(getElementName()).append(" xmlns=\"")
				.append(getNamespace()).append("\">");
		// Null or empty content yields an empty element, e.g. <endsessioninfo
		// xmlns="jabber:client"></endsessioninfo>.
		if (!TextUtils.isEmpty(content))
			sb.append(escapeText(content));
		sb.append("</").append(getElementName()).append(">");
		return sb.toString();
	}

	/**
	 * Replaces only &, < and >, because the text is written as element content and never inside an
	 * attribute; "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeText(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				out.append("&amp;");
			} else if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	protected void parseContent(XmlPullParser parser) throws Exception {
		// Any failure while reading the text is swallowed, and content keeps its earlier value.
		try {
			content = parser.getText();
		} catch (Exception e) {
		}
	}

	public static class EndSessionInfoProvider extends
            ExtensionElementProvider<EndSessionInfo> {
		@Override
		public EndSessionInfo parse(XmlPullParser parser, int initialDepth)
				throws Exception {
			EndSessionInfo iq = new EndSessionInfo();
			boolean done = false;
			// Each TEXT event overwrites content, so when text arrives in several chunks only the
			// last one is kept; the loop stops at the first end tag named endsessioninfo.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseContent(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(EndSessionInfo.elementName)) {
						done = true;
					}
				}
			}
			return iq;
		}

	}
}
