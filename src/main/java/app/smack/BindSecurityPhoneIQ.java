/*
 * Handles the security-phone binding exchange in two modes chosen by a flag. A get request sends
 * the phone number as JSON and expects JSON back with a reqid. A set request sends the SMS code
 * and that reqid. isPhoneRequest and phoneNumber are static, so the mode and number of the last
 * request constructed also decide how SecurityPhoneProvider's parsed instance reads its reply in
 * parseBody. In query mode the reply becomes a PhoneRequest. In set mode the text "success" marks
 * success and any other text is read as a version number.
 */
package app.smack;

import app.im.module.PhoneRequest;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class BindSecurityPhoneIQ extends IQ{

	private PhoneRequest securityPhone ;
	private static boolean isPhoneRequest;
	private String responseText;
	private static String phoneNumber;
	private boolean success;
	private String smsCode;
	private String reqId;
	private long versionCode;
	private JSONObject response;
	
	private String successValue="success";
	
	
	public BindSecurityPhoneIQ() {
		super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone");
	}
	
	public BindSecurityPhoneIQ(String currentUserName,
			String phone_number, String smscode,String reqId,boolean Phone_request) {
		super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone");

		// This field is static, so assigning it also changes how every later parsed reply is
		// interpreted, whichever instance receives it.
		isPhoneRequest=Phone_request;
		if(isPhoneRequest){
			this.setType(Type.get);
		}else{
			this.setType(Type.set);
			smsCode=smscode;
			this.reqId=reqId;
		}
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		this.setFrom(currentUserName);
		// Stored statically so the parsed reply instance, built with the no-arg constructor, can
		// pair the number with the returned reqid.
		phoneNumber=phone_number;
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		JSONObject json=new JSONObject();
		try {  
			// Set mode sends {"smscode":...,"reqid":...} and get mode sends {"phonenum":...}, with
			// both bodies wrapped in a req element.
			if(!isPhoneRequest){
				json.put("smscode",smsCode);
				json.put("reqid",reqId);
			}else{
				json.put("phonenum",phoneNumber);
			}  
		} catch (JSONException e) {
           e.printStackTrace();
		}
		xml.optElement("req", json.toString());
		return xml;
	}
	protected void parseBody(XmlPullParser parser) throws Exception {
		try{
			if(!isPhoneRequest){
				responseText=parser.getText();
				if(successValue.equals(responseText)){
					success=true;
				}else{
					// If the text is not "success", it must be numeric. For example, "3" gives
					// versionCode 3 with success still false, while non-numeric text throws, is
					// caught below, and is reported as failure.
					versionCode=Long.parseLong(responseText);
				}
				
			}else{
				// Malformed JSON or a missing reqid key throws here, and the catch below turns
				// that into success false.
				response=new JSONObject(parser.getText());
				if(response!=null){
				securityPhone=new PhoneRequest(phoneNumber,response.getString("reqid"));
				success=true;
				}
		}
		}catch(Exception e){
			e.printStackTrace();
			success=false;
		}
				
	}
	

	public boolean isSuccess() {
		return success;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public PhoneRequest getSecurityPhone() {
		return securityPhone;
	}

	public void setSecurityPhone(PhoneRequest securityPhone) {
		this.securityPhone = securityPhone;
	}

	public long getVersionCode(){
		return versionCode;
	}
	
	
	public static class SecurityPhoneProvider extends IQProvider {

		public SecurityPhoneProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			BindSecurityPhoneIQ iq = new BindSecurityPhoneIQ();
			
			AppLogger.i("SetSecurityPhoneExtension", "parset :"+parser.toString());
			
			boolean done = false;
			// Stops only at an end tag named securityphone, and every text node before it is
			// passed to parseBody.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					iq.parseBody(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("securityphone")) {
						done = true;
					}
				}
			}

			return iq;
		}

	}

}
