/*
 * Looks up several users by name in one get IQ. The request JSON object holds the names under a
 * single array key, and the reply text is read as a JSON array of results. The list constructor
 * sets type, from, to and the names. The provider builds a bare instance, sends each text event to
 * parseResponse, and stops at the closing multiusersearch tag.
 */
package app.smack;

import java.util.ArrayList;

import app.im.sdk.manager.AppConfigManager;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * query users according to their names
 * return a array of result.
 */
public class MultiUserSearchIq extends IQ {

    private final String extensionName = "MultiUserSearchExtension";
    private JSONArray users;
    /**
     * Starts empty for parsed instances. The list constructor replaces it with the caller's list,
     * not a copy.
     */
    private ArrayList<String> userNames = new ArrayList<>();
    private static String usersKey = "names";
    boolean requestMode = false;

    public MultiUserSearchIq() {
        super("multiusersearch", "http://akey.im/protocol/xmpp/iq/multiusersearch");
    }

    public MultiUserSearchIq(ArrayList<String> names) {
        super("multiusersearch", "http://akey.im/protocol/xmpp/iq/multiusersearch");
        setType(Type.get);
        requestMode = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		// The sender JID is built here as username@domain from the current configuration.
		setFrom(AppConfigManager.getInstance().getUsername()+"@"+AppConfigManager.getInstance().getServer().getXmppDomain());

		userNames = names;
    }
    
    public JSONArray getUsers() {
        return users;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

		// Only the list constructor sets requestMode, so a parsed instance writes an empty child
		// element.
		if (requestMode) {
			JSONObject arg = new JSONObject();
			JSONArray array = new JSONArray();
			// Names are copied in order; for example, ["ann","bob"] yields req text
			// {"names":["ann","bob"]}. An empty list sends an empty array.
			for (String name : userNames) {
				array.put(name);
			}
			try{
				arg.put(usersKey, array);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			// optElement writes the JSON object's string form as the req element's text.
			xml.optElement("req", arg);
        }

        return xml;
    }

    /**
     * users is reset to an empty array first, so text that is not a JSON array yields an empty
     * array instead of null. getUsers returns null only if no text event arrived.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        users = new JSONArray();
		try{
            users = new JSONArray(parser.getText());
       	} catch (JSONException e) {
			e.printStackTrace();
        }
    }

    public static class MultiUserSearchProvider extends IQProvider {
        public MultiUserSearchProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            MultiUserSearchIq iqPacket = new MultiUserSearchIq();
			
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                	iqPacket.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("multiusersearch")) {
                    done = true;
                }
            }
                       

            return iqPacket;

        }
    }
}
