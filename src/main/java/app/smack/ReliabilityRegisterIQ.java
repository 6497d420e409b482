/*
 * Smack IQ that registers an operation with the server's assurance service, sent as a set IQ from
 * the current connection's user to the XMPP domain. Only the one-argument constructor marks the
 * instance as a request. In that case the req element holds a JSON object with the operation;
 * otherwise an empty child element is written. The operation defaults to add.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

public class ReliabilityRegisterIQ extends IQ {
	private final String tagName = "ReliabilityRegisterExtension";
	private final String operationKey = "operation";
	private String operation = "add";
	boolean sendRequest;

	public ReliabilityRegisterIQ() {
		super("assurance", "http://akey.im/protocol/xmpp/iq/assurance");

		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		// The sender comes from ConnectionManager's current connection, so a connection must exist
		// when either constructor runs.
		setFrom(ConnectionManager.Companion.getInstance().getConnection().getUser());
		setType(Type.set);
	}
	
	public ReliabilityRegisterIQ(String operation) {
		super("assurance", "http://akey.im/protocol/xmpp/iq/assurance");
		sendRequest = true;
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		setFrom(ConnectionManager.Companion.getInstance().getConnection().getUser());
		setType(Type.set);
		this.operation = operation;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		
		if(sendRequest) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put(operationKey, operation);
			} catch (JSONException e) {
				e.printStackTrace();
				AppLogger.w(tagName, "illegal group params," +
						"create group failed.");
				
			}
			xml.optElement("req", jsonObj.toString());
		}

		return xml;
	}
	
}
