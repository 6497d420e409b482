/*
 * Smack IQ for leaving a group room. The public constructor sends a set IQ from the current user's
 * JID to the XMPP domain, with a req element that holds the group name as JSON. The private
 * constructor is called only by the nested provider. It builds an empty instance, and parsing
 * fills it with the result text and the room-list version code. isQuitGroupSuccess counts either a
 * result of success or any received list version code as a completed quit.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class QuitGroupIQ extends IQ {
    /**
     * Logging tag, taken from the runtime class's simple name in both constructors.
     */
    private final String tag;
    private final String groupName;

    private final String successText = "success";

    private long listVersionCode = -1;

    private String quitResult;


    /**
     * Addressing here also reads the current user's JID from UserManager, so even parsing a reply
     * needs a current user to exist.
     */
    private QuitGroupIQ() {
        super("quit", "http://akey" +
                ".im/protocol/xmpp/iq/mucroom#quit");

        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        // A null group name is what switches getIQChildElementBuilder to reply form.
        groupName = null;

        tag = this.getClass().getSimpleName();
    }

    public QuitGroupIQ(String groupName) {
        super("quit", "http://akey" +
                ".im/protocol/xmpp/iq/mucroom#quit");

        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());


        this.groupName = groupName;

        tag = this.getClass().getSimpleName();
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }

    public String getmquitResult() {
        return quitResult;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (groupName != null) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("name", groupName);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLogger.w(tag, "illegal group params," +
                        "quit group failed.");

            }
            // The req element is written even when put failed, carrying whatever the object then
            // holds.
            xml.optElement("req", jsonObj.toString());
        } else {
            if (quitResult != null) {
                xml.optElement("result", quitResult);
            }
            // -1 means no version code was parsed or set, so the element is left out.
            if (listVersionCode != -1) {
                xml.optElement("mucroomlistversioncode", listVersionCode);
            }
        }

        return xml;
    }


    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            quitResult = parser.nextText();
            AppLogger.i(tag, "start parse result in quit group:" + quitResult);
        } catch (Exception e) {
            AppLogger.w(tag, "encounter excp in parse results" + e.getMessage());
            // Returning here skips the after-parse log; quitResult keeps its earlier value, null
            // on a fresh instance.
            return;
        }
        AppLogger.i(tag, "after parse result:" + quitResult);
    }


    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
            listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            AppLogger.w(tag, "encounter excp in parse m-l-v-c:" + e.getMessage());
            return;
        }
    }

    public boolean isQuitGroupSuccess() {
        // A reply with result failed but mucroomlistversioncode 12 still returns true, because any
        // version code other than -1 passes.
        if (successText.equals(quitResult) || (listVersionCode != -1)) {
            return true;
        } else {
            return false;
        }
    }

    public static class QuitGroupIQProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            QuitGroupIQ quitIQ = new QuitGroupIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String element = parser.getName();
                    if ("result".equals(element)) {
                        quitIQ.parseResult(parser);
                    } else if ("mucroomlistversioncode".equals(element)) {
                        quitIQ.parseListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing stops at the end tag named quit, this IQ's element name.
                    if (parser.getName().equals("quit")) {
                        done = true;
                    }
                }
            }

            return quitIQ;
        }
    }

}
