/*
 * Handles the security-phone unbinding exchange in two modes. A query is a get request with an
 * empty body and expects JSON carrying a reqid. A set request sends the SMS code and that reqid as
 * JSON and expects the text "success". The isQuery flag is static, so the mode of the last
 * constructed request also decides how CancelSecurityPhoneProvider's parsed instance reads its
 * reply. After parsing, callers read isSuccess and, for queries, getResult_reqId.
 */
package app.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;

public class CancelSecurityPhoneIQ extends IQ {

	private boolean success;
	private String smsCode;
	private String requestId;
	private String resultReqId;
	private String resultText;
	private String successValue = "success";
	private JSONObject responseJson;
	private static boolean isQuery;
	boolean isRequest;

	public CancelSecurityPhoneIQ() {
		super("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone");
	}

	/**
	 * 对于请求反解绑还是查询反解绑做一个区分
	 */
	public CancelSecurityPhoneIQ(String currentUserName, String smscode, String requestId, boolean Phone_request) {
		super("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone");
		// This field is static and shared by all instances, including the one the provider creates
		// for the reply.
		isQuery = Phone_request;
		this.isRequest = true;
		if (isQuery) {
			this.setType(Type.get);
		} else {
			this.setType(Type.set);
			this.smsCode = smscode;
			this.requestId = requestId;
		}
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		this.setFrom(currentUserName);
	}

	/**
	 * 该方法使用xml序列化iq, 具体的格式由子类定义.
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		JSONObject json = new JSONObject();
		try {
			if (!isQuery) {
				json.put("smscode", smsCode);
				json.put("reqid", requestId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// In query mode no req element is written, so the get request is sent with an empty child
		// element.
		if (!isQuery)
			xml.optElement("req", json.toString());
		return xml;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			if (!isQuery) {
				resultText = parser.getText();
				// Any text other than exactly "success" leaves success unchanged, which is false
				// on a fresh instance.
				if (successValue.equals(resultText)) {
					success = true;
				}
			}
			else {
				// Bad JSON or a missing reqid key throws, and the catch sets success to false and
				// leaves resultReqId null.
				responseJson = new JSONObject(parser.getText());
				if (responseJson != null) {
					resultReqId = responseJson.getString("reqid");
					success = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResult_reqId() {
		return resultReqId;
	}

	/**
	 * 解析出IQ的provider.
	 *
	 */
	public static class CancelSecurityPhoneProvider extends IQProvider {

		/**
		 * 初始化.
		 */
		public CancelSecurityPhoneProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			CancelSecurityPhoneIQ iq = new CancelSecurityPhoneIQ();

			AppLogger.i("UnBindSecurityPhoneExtension", "parset :" + parser.toString());

			boolean done = false;
			// Every text node up to the closing cancelsecurityphone tag is passed to parseResult,
			// so later nodes can overwrite earlier results.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("cancelsecurityphone")) {
						done = true;
					}
				}
			}

			return iq;
		}

	}
}
