/*
 * Asks the server for an SMS code that authorizes removing the account's security phone. It sends
 * one request IQ and blocks for the reply with the same stanza id, up to the default reply
 * timeout. It returns a status string: "success" when a successful reply arrives, a localized
 * network error when sending fails, the server's error text for an error reply, and null
 * otherwise. The request id from a successful reply is kept statically for later steps to read.
 */
package app.smack;

import app.AppContext;
import app.R;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

public class UnbindSecurityPhoneHelper  {

    private static String logTag = "UnbindSecurityPhoneUtils";

	/**
	 * Overwritten by each successful call and shared by all callers; failures leave it unchanged.
	 */
	private static String lastReqId;

	public static String getSmsCodeForUnBindSecurityPhone() {
		CancelSecurityPhoneIQ requestSmsIQ = new CancelSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), null, null, true);

		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();

		if (connection == null) {
			AppLogger.w(logTag, "connection is null get sms code failed");
			return null;
		}

		// The collector is created before sending so an early reply is not missed; each exit below
		// cancels it.
		StanzaCollector collector =
				connection.createStanzaCollector(new StanzaIdFilter(requestSmsIQ.getStanzaId()));

		Stanza smsPacket = null;


		try {

			connection.sendStanza(requestSmsIQ);

		} catch (Exception e) {
            e.printStackTrace();
			AppLogger.w(logTag, "encounter excp(fail) when  get sms code");
			collector.cancel();
            return AppContext.get().getString(R.string.net_err_op_failed);
		}

		CancelSecurityPhoneIQ smsIq = null;

		try {
			// Wait up to a certain number of seconds for a reply.

			smsPacket = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			// An error reply is not this IQ type, so the cast throws ClassCastException and the
			// catch reads the error from it. A timeout yields null, which casts without error and
			// is handled below.
			smsIq = (CancelSecurityPhoneIQ) smsPacket;
			collector.cancel();
		} catch (Exception e) {
            e.printStackTrace();
			collector.cancel();
			if (e instanceof ClassCastException) {
                IQ iq = (IQ) smsPacket;
                if (iq.getError() == null) {
                    return null;
                }
                // Internal server errors carry JSON text, and its description field is returned;
                // other conditions return the raw error text.
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    AppLogger.w(logTag, "get sms code error text:" + errorText);
                    JSONObject json = JSONObject.parseObject(errorText);
                    return json == null ? null : json.getString("description");
                } else {
                    return iq.getError().getErrorGenerator();
                }
            }
			else {
				AppLogger.w(logTag, "encounter excp(fail) when get sms code result");
			}

			return null;
		}

		if (smsIq == null) {
			AppLogger.w(logTag, "response is null when  get sms code");

			return null;
		}

        if (!smsIq.isSuccess()) {
            return null;
        }
		lastReqId = smsIq.getResult_reqId();

		return "success";
	}

	public static String getResult_reqId() {
		return lastReqId;
	}
}
