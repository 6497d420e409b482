/*
 * Sends a list of user names to the akeysearch service on the server's XMPP domain and collects
 * the text it returns. The request constructor stores the names, and getIQChildElementBuilder
 * writes one name element per entry. UserSearchProvider builds an empty instance, logs every
 * parser event, and appends each text node to the instance's list. getUserList on a reply
 * therefore returns the collected texts in document order.
 */
package app.smack;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;

/**
 * direction : c2s<br>
 *
 * */
public class UserSearchIQ extends IQ {

    /**
     * Starts as an empty list so reply parsing can append without a null check. The request
     * constructor replaces it with the caller's list, which is kept rather than copied.
     */
    private ArrayList<String> userList = new ArrayList<String>();

    boolean isRequest;

    public UserSearchIQ() {
        super("query", "http://akey.im/protocol/xmpp/iq/search");
    }

    public UserSearchIQ(ArrayList<String> userList) {
        super("query", "http://akey.im/protocol/xmpp/iq/search");
        this.setType(Type.get);
        this.setTo("akeysearch." + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.userList = userList;
        this.isRequest = true;
    }

    public ArrayList<String> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<String> userList) {
        this.userList = userList;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            for (String user : userList) {
                buf.optElement("name", user);
            }
        } else {
            // Reply instances print the list's toString form, or "nothing" when it has been set to
            // null.
            buf.optElement("result", userList != null ? userList.toString() : "nothing");
        }
        return buf;

    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        // Every text node is appended, including whitespace between elements, because the provider
        // does not filter them.
        userList.add(parser.getText());
    }

    public static class UserSearchProvider extends IQProvider {

        public UserSearchProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            UserSearchIQ iq = new UserSearchIQ();
            boolean isContinueParsing = false;
            while (!isContinueParsing) {
                int eventType = parser.next();
                AppLogger.i("xml", "event: " + eventType + ", parser: " + parser.getName() + ", content:" + parser.getText());
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    isContinueParsing = true;
                }
            }
            return iq;
        }
    }
}
