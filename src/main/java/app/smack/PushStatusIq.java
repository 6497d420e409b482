/*
 * Sets a user's push status and reads the server's plain-text reply. The two-argument constructor
 * makes a set IQ from the given jid to the server domain. Serialization then writes pushstatus and
 * jid as a JSON object in a req element. The nested provider passes the reply text to parseResult,
 * which turns it into a success flag or a version code.
 */
package app.smack;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

public class PushStatusIq extends IQ{

	private String jid = null;
	private String pushStatus = null;
	private boolean success;
	private long versionCode;
	private String resultText;
	private List<String> jidList;
	private Map<String, String> resultForQueryMap;
	
	
	public PushStatusIq(){
		super("pushstatus","http://akey.im/protocol/xmpp/iq/userprop#pushstatus");
	}
	
	
	public PushStatusIq(String jid, String pushStatus){
		super("pushstatus","http://akey.im/protocol/xmpp/iq/userprop#pushstatus");
		
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		setFrom(jid);
		
		this.jid = jid;
		this.pushStatus = pushStatus;
	}
	
	
	public List<String> getJidlist(){
		return jidList;
	}
	
	public Map<String, String> getResult_for_query_map(){
		return resultForQueryMap;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");

		// Both fields are set only by the two-argument constructor, so this test separates
		// outgoing requests from parsed replies.
		if (pushStatus != null && jid != null) {
			JSONObject jo = new JSONObject();
			
			try {
				jo.put("pushstatus", pushStatus);
				jo.put("jid", jid);			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			xml.optElement("req", jo.toString());
		}else {
			xml.optElement("result",success);
			xml.optElement("versioncode", versionCode);
		}
		return xml;
	}
	
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			
			// Example: text success sets success to true; text 42 sets versionCode to 42 and
			// leaves success false; any other text makes parseLong throw, which is printed and
			// leaves both unchanged.
			if ("success".equals(resultText)) {
				//证明结果成功
				success = true;
			} else {
				versionCode = Long.parseLong(resultText); 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getResult_t() {
		return resultText;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	
	public long getVersionCode() {
		return versionCode;
	}



	public static class PushStatusProvider extends IQProvider {
		
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			
			PushStatusIq iq = new PushStatusIq();
			
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("pushstatus")) {
						done = true;
					}
				}
			}
			
			return iq;
		}
		
	}
}
