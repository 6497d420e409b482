/*
 * Message extension that reports request as its element name in the server-receipts namespace and
 * carries one id set through setId. toXML writes a self-closing received element with that
 * namespace and id.
 */
package app.smack;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ServerRequestReceipt implements ExtensionElement {
	String id = null;
	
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
		buf.append("received");
		// Add namespace
		buf.append(" xmlns='");
		buf.append(getNamespace());
		buf.append("'");
		buf.append(" id='");
		// The id defaults to null, which is written as the text null.
		buf.append(this.id);
		buf.append("'");
		buf.append("/>");
		return buf.toString();
	}

	@Override
	public String getNamespace() {
		return "http://akey.im/protocol/xmpp/extend/server-receipts";
	}

	@Override
	public String getElementName() {
		return "request";
	}
}
