/*
 * Base class for handlers told when a new XMPP connection is available.
 */
package ak.im.listener;

import org.jivesoftware.smack.XMPPConnection;

public abstract class XmppConnectionListener {
	/**
	 * @param newConn 新的链接
	 */
	public abstract void newConnection(XMPPConnection newConn);
}
