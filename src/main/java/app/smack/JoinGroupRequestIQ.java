/*
 * Fetches pending join-group requests and turns the JSON reply into JoinGroupRequest objects. A
 * sent instance writes an empty req element. For the reply, the nested provider builds a fresh
 * instance and passes each text node to parseResult. parseResult reads the text as a JSON array
 * and hands each object to createRequestResultFormJson. Each built request goes into a SparseArray
 * keyed by a hash of room name plus requester, which getmRequests returns. Entries whose direction
 * is "to" also carry group settings and trigger a synchronous avatar download, so parsing them
 * waits on the network.
 */
package app.smack;

import app.im.module.JoinGroupRequest;
import app.chat.utils.AppLogger;
import app.chat.utils.ImageUtils;

import android.graphics.Bitmap;
import android.util.SparseArray;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;


public class JoinGroupRequestIQ extends IQ {

    public static class JoinGroupRequestProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            JoinGroupRequestIQ iq = new JoinGroupRequestIQ();
            boolean done = false;

            // Parse un-till the closing tag of the IQ packet
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing ends on the closing mucroom tag, the same name the constructor gives
                    // the child element.
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }

            return iq;
        }

        /**
         * Any failure inside is rethrown as a RuntimeException. parseResult catches it per entry,
         * so only that one object is skipped.
         */
        public static JoinGroupRequest createRequestResultFormJson(JSONObject resultObj) throws Exception {
            try {
                JoinGroupRequest request = null;
                // These four keys are required: getString throws JSONException when one is
                // missing, and the outer catch turns that into the RuntimeException.
                String simpleName = resultObj.getString(roomNameKey);
                String requestor = resultObj.getString(requesterKey);
                String reason = resultObj.getString(reasonKey);
                String direction = resultObj.getString(directionKey);
                // Only the "to" direction reads group details. Any other value yields a request
                // holding just the four base fields.
                if ("to".equals(direction)) {
                    String description = resultObj.getString("description");
                    String mGroupNickname = resultObj.getString("subject");
                    // description is itself a JSON string. Its security, news and avatarUrl fields
                    // are required, while only_owner_voice and only_audio fall back to false when
                    // absent.
                    JSONObject descObj = new JSONObject(description);
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, such as "1", gives false.
                    boolean security = Boolean.parseBoolean(descObj.getString("security"));
                    String news = descObj.getString("news");
                    String headurl = descObj.getString("avatarUrl");
                    boolean ownerVoiceBanneds = false;
                    boolean audioNot = false;
                    try {
                        ownerVoiceBanneds = Boolean.parseBoolean(descObj.getString("only_owner_voice"));
                    } catch (JSONException e1) {
                        // optional field, keep default
                    }
                    try {
                        audioNot = Boolean.parseBoolean(descObj.getString("only_audio"));
                    } catch (JSONException e) {
                        // optional field, keep default
                    }
                    // akeyid is optional at the top level; when it is missing the request gets an
                    // empty string.
                    String akeyId = "";
                    try {
                        akeyId = resultObj.getString("akeyid");
                    } catch (JSONException e) {
                        akeyId = "";
                    }
                    request = new JoinGroupRequest(simpleName,
                            requestor, reason, direction);
                    request.setSecurity(security);
                    request.setNews(news);
                    request.setAvatarUrl(headurl);
                    request.setPushStatus(null);
                    request.setBannedStatus(ownerVoiceBanneds);
                    request.setAudioStatus(audioNot);
                    request.setmAkeyId(akeyId);
                    // A URL of four characters or fewer counts as absent. For example, "http" (4
                    // characters) is not downloaded and the avatar is set to null.
                    if (headurl != null && headurl.length() > 4) {
                        try {
                            // Blocking download with a 5000 timeout argument. On failure it only
                            // logs a warning and leaves the avatar unset; the request is still
                            // returned.
                            Bitmap bitmap = ImageUtils.getBitmapFromUrl(headurl, 5000);
                            request.setmAvatar(bitmap);
                        } catch (Exception e) {
                            AppLogger.warn("QueryJoinGroupRequestExtension", "group avatar download failed");
                        }
                    } else {
                        request.setmAvatar(null);
                    }
                    request.setmGroupNickname(mGroupNickname);
                } else {
                    request = new JoinGroupRequest(simpleName,
                            requestor, reason, direction);
                }
                return request;

            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.warn("QueryJoinGroupRequestExtension",
                        "encounter excp,data maybe error." + e.getMessage());
                throw new RuntimeException(
                        "get join-group-request info excp");
            }
        }

    }

    private final String tag = "QueryJoinGroupRequestExtension";

    private static String roomNameKey = "mucroomname";

    private static String reasonKey = "reason";

    private static String directionKey = "direction";

    private static String requesterKey = "requester";

    private SparseArray<JoinGroupRequest> requests;

    public SparseArray<JoinGroupRequest> getmRequests() {
        return requests;
    }

    public JoinGroupRequestIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#request_new");
        // Initial capacity of 10; the array grows as more requests are parsed.
        requests = new SparseArray<>(10);
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        // The query sends no parameters: the req element is always empty.
        buf.optElement("req", "");

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {

        try {
            String resultString = parser.getText();
            JSONArray resultArray = new JSONArray(resultString);
            for (int i = 0; i < resultArray.length(); i++) {
                // The try sits inside the loop, so a bad object is skipped and the rest of the
                // array is still read.
                try {
                    JSONObject resultObj = resultArray.getJSONObject(i);
                    JoinGroupRequest request = JoinGroupRequestProvider.createRequestResultFormJson(resultObj);
                    if (request != null) {
                        // The key is the String hashCode of room name concatenated with requester.
                        // A repeated room/requester pair therefore replaces the earlier entry.
                        requests.put((request.getmSimpleName() + request
                                .getmRequester()).hashCode(), request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
            AppLogger.warn(tag, "encounter excp in parse results"
                    + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(tag, "encounter excp in parse results"
                    + e.getMessage());
        }
    }

}
