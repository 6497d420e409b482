/*
 * Message extension for a server receipt element named received in the server-receipts namespace,
 * holding an id, a type and a timestamp. The nested provider builds one from the element's id,
 * type and timestamp attributes. toXML writes back only the id, as an attribute of a self-closing
 * element.
 */
package app.smack;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class ServerReceivedReceipt implements ExtensionElement {
	String id = null;
	private String type;
	private String timestamp;
	
	public ServerReceivedReceipt(String id, String type, String timestamp) {
		this.id = id;
		this.type = type;
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}
	
	 public String getId()
	    {
	        return this.id;
	    }

	    public void setId(String id)
	    {
	        this.id = id;
	    }
	 
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// Add start tag
		buf.append("<");
		buf.append(getElementName());
		// Add namespace
		buf.append(" xmlns='");
		buf.append(getNamespace());
		buf.append("'");
		buf.append(" id='");
		// A null id is written as the text null.
		buf.append(this.id);
		buf.append("'");
		buf.append("/>");
		return buf.toString();
	}

	public String getType() {
		return type;
	}

	@Override
	public String getNamespace() {
		return "http://akey.im/protocol/xmpp/extend/server-receipts";
	}

	@Override
	public String getElementName() {
		return "received";
	}

	public static class ServerReceivedReceiptProvider extends EmbeddedExtensionProvider {

		@Override
		protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List contentMap) {
			return parseReceipt(currentElement, currentNamespace, attributeMap, contentMap);
		}
		/**
		 * Attributes missing from the element become null, since Map.get returns null for absent
		 * keys; child content is not read.
		 */
		protected ServerReceivedReceipt parseReceipt(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
			ServerReceivedReceipt retVal = new ServerReceivedReceipt(attributeMap.get("id"), attributeMap.get("type")
					, attributeMap.get("timestamp"));
			return retVal;
		}
	}
}
