/*
 * Smack IQ that sets a user's nickname in a group room and reads the server's answer. The
 * two-argument constructor makes a set request to the XMPP domain, and its req element holds a
 * JSON object with the room and nickname. The nested provider fills a fresh instance from the
 * reply with the result text and the group and room-list version codes. The success flag is set
 * when the result equals success. A version code of -1 means none was received, and serialization
 * skips it.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomNicknameIQ extends IQ {
	private final static String tag = "dq";
    private String nicknameKey = "nickname";
    private String mucRoomKey = "mucroom";

	private String roomName;
	private String nickname;
	/**
	 * -1 marks an absent version code; getIQChildElementBuilder writes the element only when the
	 * value is not -1.
	 */
	private long groupVersionCode = -1;
	private long listVersionCode = -1;
	private String result;
	private boolean success;
	public String roomId;
	
	public MucRoomNicknameIQ() {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname");
	}
	
	public MucRoomNicknameIQ(String roomName, String nickname) {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname");

		this.roomName = roomName;
		this.nickname = nickname;
		
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }
	
	public String getmResult() {
		return this.result;
	}

    public void setmGroupVersionCode(long groupVersionCode) {
        this.groupVersionCode = groupVersionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.append(">");
		
		// A non-null room name means this instance was built as a request; otherwise it writes
		// back whichever reply fields were parsed or set.
		if(roomName != null) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put(mucRoomKey, roomName);
				jsonObj.put(nicknameKey, nickname);
			} catch (JSONException e) {
				// If put throws, the trace is printed and the object built so far is still sent in
				// the req element.
				e.printStackTrace();
			}
			xml.optElement("req", jsonObj.toString());
		}
		else {
			if(groupVersionCode != -1) {
				xml.optElement("versioncode", groupVersionCode);
				
			}
			if(listVersionCode != -1) {
				xml.optElement("mucroomlistversioncode", listVersionCode);
			}
			if(result != null) {
				xml.optElement("result", result);
			}
		}
		
		return xml;
	}

	
	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			result = parser.nextText();
			// Putting the constant first keeps success false, without an exception, if the text is
			// null; any other text such as failed also gives false.
			success = "success".equals(result);
		}
		catch(Exception e) {
			AppLogger.w(tag, "encounter excp in parse results" +
					e.getMessage());
		}
	}
	
	protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
		try {
			// A non-numeric value makes parseLong throw; the warning is logged and the field keeps
			// its earlier value, -1 on a fresh instance.
			groupVersionCode = Long.parseLong(parser.nextText());
		}
		catch(Exception e) {
			AppLogger.w(tag, "encounter excp in parse g-v-c:" +
					e.getMessage());
		}
	}
	
	protected void parseListVersionCode(XmlPullParser parser) throws Exception {
		try {
			listVersionCode = Long.parseLong(parser.nextText());
		}
		catch(Exception e) {
			AppLogger.w(tag, "encounter excp in parse m-l-v-c:" +
					e.getMessage());
		}
	}
	
	public static class MucRoomNicknameIQProvider extends IQProvider {

		@SuppressWarnings("deprecation")
		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			MucRoomNicknameIQ memberIQ = new MucRoomNicknameIQ();
			
			boolean done = false;
			while(!done) {
				int eventType = parser.next();
				// Only start tags are dispatched; each parse method reads the element's text with
				// nextText, which moves the parser on to that element's end tag.
				if(eventType == XmlPullParser.START_TAG) {
					String element = parser.getName();
					if("result".equals(element)) {
						memberIQ.parseResult(parser);
					}
					else if("versioncode".equals(element)) {
						memberIQ.parseGroupVersionCode(parser);
					}
					else if("mucroomlistversioncode".equals(element)) {
						memberIQ.parseListVersionCode(parser);
					}
				}
				else if(eventType == XmlPullParser.END_TAG) {
					// Parsing stops at the first end tag named mucroom, this IQ's own element
					// name.
					if(parser.getName().equals("mucroom")) {
						done = true;
					}
				}
			}
			
			return memberIQ;
		}
		
	}
}
