/*
 * Builds the set IQ that asks the server to destroy a group room, and parses the reply. A sending
 * instance, made with a group name, serializes only a req child holding the JSON object {"name":
 * groupName}. The nested provider builds a nameless instance and fills result, versioncode and
 * mucroomlistversioncode from the reply's child elements. Serializing such an instance writes
 * those fields back out, which the provider uses for its log line. isDestroyGroupSuccess then
 * reports whether the result text equals success.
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

public class DestroyGroupIQ extends IQ {

    private final String logTag;
    /**
     * Result text the server sends when the room was destroyed; compared in isDestroyGroupSuccess.
     */
    private final String status = "success";
    private final String groupName;
    private String result;
    /**
     * -1 marks a version code that was not received or did not parse, and keeps it out of the
     * serialized XML.
     */
    private long groupVersionCode = -1, listVersionCode = -1;

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }

    public void setmGroupVersionCode(long m_GroupVersionCode) {
        this.groupVersionCode = m_GroupVersionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public void setmListVersionCode(long m_ListVersionCode) {
        this.listVersionCode = m_ListVersionCode;
    }

    /**
     * Reply instance for the provider; groupName stays null, so serialization takes the else
     * branch and writes the parsed fields.
     */
    private DestroyGroupIQ() {
        super("roomdestroy", "http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy");
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        logTag = getClass().getSimpleName();
        groupName = null;
    }

    public DestroyGroupIQ(String groupName) {
        super("roomdestroy", "http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy");
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        logTag = getClass().getSimpleName();
        this.groupName = groupName;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the roomdestroy start tag so that child elements can follow.
        xml.append(">");

        if (groupName != null) {

            JSONObject requestJson = new JSONObject();
            // A JSONException is only logged, and the req element is still written from the object
            // as it stands.
            try {
                requestJson.put("name", groupName);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLogger.w(logTag, "illegal group params,destroy group failed.");
            }

            xml.optElement("req", requestJson.toString());

        } else {
            // Each field is written only when it holds a value; for example versioncode 12 with
            // list code -1 gives just <versioncode>12</versioncode>.
            if (groupVersionCode != -1) {
                xml.optElement("versioncode", groupVersionCode);
            }
            if (listVersionCode != -1) {
                xml.optElement("mucroomlistversioncode", listVersionCode);
            }
            if (result != null) {
                xml.optElement("result", result);
            }
        }
        return xml;
    }

    /**
     * Reads the text of the current result element; on failure the error is logged and result
     * keeps its prior value, null on a fresh instance, so isDestroyGroupSuccess then returns
     * false.
     */
    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.nextText();
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Text that is not a valid long, such as "12a", is logged and leaves the code at its prior
     * value, -1 on a fresh instance, so it is not serialized.
     */
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
        try {
            groupVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse g-v-c:" + e.getMessage());
        }
    }

    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
            listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse m-l-v-c:" + e.getMessage());
        }
    }

    public boolean isDestroyGroupSuccess() {
        // status is the receiver, so a null result gives false.
        return status.equals(result);
    }

    public static class DestroyGroupProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {

            DestroyGroupIQ mDestroyGroupIq = new DestroyGroupIQ();
            AppLogger.i("DestroyGroupExtension", "start parse iq result in DestroyGroupExtension");
            boolean done = false;
            // Dispatches on start tags inside the reply; nextText in the parse methods consumes
            // each known element up to its end tag, and unknown elements are passed over. The loop
            // stops at the closing roomdestroy tag.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("result".equals(name)) {
                        mDestroyGroupIq.parseResult(parser);
                    } else if ("versioncode".equals(name)) {
                        mDestroyGroupIq.parseGroupVersionCode(parser);
                    } else if ("mucroomlistversioncode".equals(name)) {
                        mDestroyGroupIq.parseListVersionCode(parser);
                    }

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("roomdestroy")) {
                    done = true;
                }
            }
            AppLogger.i("DestroyGroupExtension", "end parse iq result in destroy group ext:" + mDestroyGroupIq.getChildElementXML());
            return mDestroyGroupIq;
        }
    }

}
