/*
 * Queries or sets the user's search switches for phone search and akeyid search through one IQ
 * namespace. The four-argument constructor picks get for a query or set otherwise. A set sends
 * JSON in which the chosen key carries the value and the other key is empty; a query sends an
 * empty child. The Provider passes each reply text node to parseResult, which handles both kinds
 * of reply. A JSON object fills resultMap and nameList. Plain text either marks success or is read
 * as a version number.
 */
package app.smack;

import com.alibaba.fastjson.JSONObject;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SearchSwitchIQ extends IQ {

    /**
     * Set for each request and picks the body that is sent. The Provider's no-arg instance tells
     * replies apart by their text: a query reply is a JSON object.
     */
    private boolean isQuery;
    /**
     * Chooses which of the two keys receives searchValue in a set request; the other key is sent
     * as an empty string.
     */
    private boolean isPhoneSearch;
    private String result;
    private long versionCode;
    private boolean success;
    private String searchValue;

    public List<String> getNamelist() {
        return nameList;
    }

    public Map<String, String> getResult_for_query_map() {
        return resultMap;
    }

    /**
     * Both stay null until a JSON reply is parsed; then nameList holds phonesearch and
     * akeyidsearch in that order, and resultMap maps each to the reply's value, null when the key
     * is absent.
     */
    private Map<String, String> resultMap;
    private List<String> nameList;

    private JSONObject resultJson;

    public SearchSwitchIQ(String roomName, String value, boolean isPhonesearch, boolean isQuery) {
        super("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch");

        if (isQuery) {
            setType(Type.get);
        } else {
            setType(Type.set);
        }

        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The first constructor argument, despite its name, becomes the stanza's from address.
        setFrom(roomName);
        this.searchValue = value;
        this.isPhoneSearch = isPhonesearch;
        this.isQuery = isQuery;
    }

    public SearchSwitchIQ() {
        super("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch");

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Example: isPhoneSearch true with value 1 sends phonesearch 1 and akeyidsearch as an
        // empty string; the reverse flag swaps which key is filled.
        if (isQuery == false) {
            JSONObject jsonObject = new JSONObject();
            if (isPhoneSearch) {
                jsonObject.put("phonesearch", searchValue);
                jsonObject.put("akeyidsearch", "");
            } else {
                jsonObject.put("phonesearch", "");
                jsonObject.put("akeyidsearch", searchValue);
            }
            String phoneJsonString = jsonObject.toString();
            xml.optElement("req", phoneJsonString);
        }else{
            AppLogger.i("GetAndSetSearchMeWithAsimIdExtension","Query");
        }

        return xml;
    }


    protected void parseResult(XmlPullParser parser) throws Exception {
        try {

            String text = parser.getText();
            // A null text, or one not starting with { after trimming, is treated as a status
            // reply: success sets success, text such as 42 sets versionCode to 42, and anything
            // else, including whitespace-only text, makes parseLong throw and is caught below.
            if (text == null || !text.trim().startsWith("{")) {
                result = parser.getText();
                AppLogger.d("GetAndSetSearchMeWithAsimIdExtension", "mResult:" + result);
                //返回  成功判定
                if ("success".equals(result)) {
                    success = true;
                } else {
                    versionCode = Long.parseLong(result);
                }
            }else{

                // Each field of a JSON reply is read with getString, which returns null for a
                // missing key rather than failing.
                resultJson = JSONObject.parseObject(parser.getText());

               resultMap = new HashMap<>();
               nameList = new ArrayList<>();

                String phonesearch = resultJson.getString("phonesearch");
                String akeyidsearch = resultJson.getString("akeyidsearch");
                nameList.add("phonesearch");
                nameList.add("akeyidsearch");
                resultMap.put("phonesearch",phonesearch);
                resultMap.put("akeyidsearch",akeyidsearch);



            }
        } catch (Exception e) {
            // Errors are only printed, so a malformed reply leaves the fields that were already
            // set and the rest at their defaults.
            e.printStackTrace();
        }
    }

    public String getResult_t() {
        return result;
    }

    /**
     * Returns the part before the first @, or the whole string when there is none; e.g.
     * u1@host/res gives u1. A null argument throws.
     */
    public String getUserNameByJid(String jId) {
        return jId.split("@")[0];
    }

    public long getVersionCode() {
        return versionCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            // A fresh no-arg instance has isQuery false, so serializing a parsed reply would build
            // the set body with null values.
            SearchSwitchIQ mucRoomDescriptionIQ = new SearchSwitchIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    mucRoomDescriptionIQ.parseResult(xmlPullParser);

                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        // Only the closing user tag ends parsing; text nodes anywhere before it
                        // are all passed to parseResult.
                        if (eleName.equals("user")) {
                            done = true;
                        }
                    }
                }

            }
            return mucRoomDescriptionIQ;
        }
    }
}
