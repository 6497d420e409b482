/*
 * Asks the server for the message id lists of several group chats and collects them per JID. The
 * request constructor keeps a fastjson array that is written as the text of req; without an array,
 * "[]" is sent. On reply, the provider passes each text node to parseResult. parseResult expects a
 * JSON object holding a return code, a description and an array of entries, each pairing a jid
 * with a message_id_list. Accepted entries fill the map that getQueryMsgsResult returns, and
 * isQuerySuccess reports whether a reply with code "0" and a result array was processed.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;

import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


/**
 * 群消息队列查询扩展IQ
 */

public class MucHistoryQueryIQ extends IQ {
   private final String tag = "QueryGroupMessageIDListExtension";

    /**
     * Keys used to read the reply object and each of its entries.
     */
    private  String returnCodeKey = "return_code";

    private  String descriptionKey = "descrtiption";

    private  String resultsKey = "muchistorys";

    private  String jidKey = "jid";

    private  String messageIdListKey = "message_id_list";

    // 请求的列表
    private JSONArray requestArray;

    // 查询结果
    private HashMap<String, JSONArray> queryResult;

    /**
     * Stays false unless parseResult reaches its end; every early return leaves it false.
     */
    private boolean querySuccess;

    public boolean isQuerySuccess() {
        return querySuccess;
    }

    public static class MucHistoryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucHistoryQueryIQ iq = new MucHistoryQueryIQ();
            boolean done = false;

            // Parse un-till the closing tag of the IQ packet
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("muchistory")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }

    public MucHistoryQueryIQ() {
        super("muchistory", "http://akey.im/protocol/xmpp/iq/muchistory");
    }

    public MucHistoryQueryIQ(JSONArray jsonArray) {
        super("muchistory", "http://akey.im/protocol/xmpp/iq/muchistory");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        requestArray = jsonArray;
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (requestArray != null) {
            // The array object is written through optElement, which uses its string form, that is,
            // the JSON text.
            buf.optElement("req", requestArray);
        }
        else {
            buf.optElement("req", "[]");
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        JSONArray resultArray;
        try {
            String resultString = parser.getText();
            JSONObject resultObject = JSONObject.parseObject(resultString);
            String returnCode = resultObject.getString(returnCodeKey);
            String descrition = resultObject.getString(descriptionKey);
            // getString returns the value as text, so a numeric 0 also matches "0". If the code is
            // missing, returnCode is null, the equals call throws, and the generic catch below
            // logs it.
            if (!returnCode.equals("0")) {
                // 查询出错
                AppLogger.warn(tag, "return code is :" + returnCode + ",des:" + descrition);
                return;
            }
            resultArray = resultObject
                    .getJSONArray(resultsKey);
            if (resultArray == null) {
                AppLogger.warn(tag, "no results in reply, des:" + descrition);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppLogger.warn(tag, "encounter excp in parse results" + e.getMessage());
            return;
        } catch (Exception e) {
            AppLogger.warn(tag, "encounter excp in parse results" + e.getMessage());
            return;
        }
        // The map is created lazily and reused, so results from several text nodes in one reply
        // add to the same map.
        if (queryResult == null) {
            queryResult = new HashMap<>();
        }
        for (int i = 0; i < resultArray.size(); i++) {
            try {
                JSONObject sctucObj = resultArray.getJSONObject(i);
                String jid = sctucObj.getString(jidKey);
                JSONArray messageIdArray = sctucObj
                        .getJSONArray(messageIdListKey);
                // Entries whose jid is null or four characters or fewer are dropped: "a@b" (3
                // characters) is skipped, "ab@cd" (5 characters) is kept. The id array is stored
                // even when it is null.
                if (jid != null && jid.length() > 4) {
                    queryResult.put(jid, messageIdArray);
                }
            } catch (Exception e) {
                // A malformed entry is skipped. The loop continues, and querySuccess is still set
                // to true afterwards.
                e.printStackTrace();
            }
        }
        querySuccess = true;
    }

    public HashMap<String, JSONArray> getQueryMsgsResult() {
        return queryResult;
    }

}
