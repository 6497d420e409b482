/*
 * Extracts the readable message from a serialized XMPP stanza error, accepting either quote style
 * on the namespace and returning null without one.
 */
package app.smack;

public class ErrorTextUtils {
	public static String singleQuoteTextPrefix = "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>";
	public static String doubleQuoteTextPrefix = "<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">";

	public static String parseErrorText(String body) throws Exception {
		String resultText = "";
		int index = body.indexOf(singleQuoteTextPrefix);
		if (index == -1)
			index = body.indexOf(doubleQuoteTextPrefix);
		if (index == -1)
			return null;
		// Both prefixes are the same length, so this offset works for either match.
		body = body.substring(index + singleQuoteTextPrefix.length());
		index = body.indexOf("<");
		resultText = body.substring(0, index);
		// Only &quot; is unescaped.
		resultText = resultText.replaceAll("&quot;", "\"");
		return resultText;
	}

}
