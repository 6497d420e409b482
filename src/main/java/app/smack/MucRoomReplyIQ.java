/*
 * Smack IQ that answers join requests for one or more group rooms and reads the server's reply.
 * The three-array constructor makes a set request whose req element is a JSON array with one
 * object per index, pairing a room name, a requester and a reply. The nested provider fills a
 * fresh instance with a result string and its success flag, a room-list version code, and a
 * versioncodelist JSON array that gives each room its version. Per-room versions are stored in a
 * SparseArray keyed by the room name's hashCode and read back through getmGroupVersionCode.
 */
package app.smack;

import android.util.SparseArray;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomReplyIQ extends IQ {
    private String mucRoomNameKey = "mucroomname";
    private String roomNameKey = "roomname";
    private String requesterKey = "requester";
    private String replyKey = "reply";

    private String[] roomNames;
    private String[] requesters;
    private String[] replies;

    private String versionCode;
    private long listVersionCode = -1;
    private String result;
    private boolean success;
    public String roomId;

    /**
     * Per-room version codes keyed by roomName.hashCode(); null until a versioncodelist element is
     * parsed.
     */
    private SparseArray<Long> groupVersionCodes;


    public MucRoomReplyIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply");
    }

    public MucRoomReplyIQ(String[] roomNames, String[] requesters, String[] replies) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply");

        this.roomNames = roomNames;
        this.requesters = requesters;
        this.replies = replies;

        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Returns -1 both when no list was parsed and when the room has no entry; a reply that maps
     * room a to 7 gives 7 for a and -1 for b.
     */
    public long getmGroupVersionCode(String roomName) {
        if (groupVersionCodes != null) {
            return groupVersionCodes.get(roomName.hashCode(), -1L);
        }
        return -1;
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

        JSONArray array = new JSONArray();
        if (roomNames != null) {
            // requesters and replies are read at the same index i, so each must have at least
            // roomNames.length entries or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < roomNames.length; i++) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put(mucRoomNameKey, roomNames[i]);
                    jsonObj.put(requesterKey, requesters[i]);
                    jsonObj.put(replyKey, replies[i]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.add(jsonObj);
            }
            // The JSONArray object is passed as it is; its string form is the JSON text of the
            // array.
            xml.optElement("req", array);
        } else {
            // In reply form, the raw versioncodelist text is written back under a versioncode
            // element.
            if (versionCode != null) {
                xml.optElement("versioncode", versionCode.toString());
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


    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.nextText();
            success = "success".equals(result);
        } catch (Exception e) {
            AppLogger.w("ReplyJoinGroupExtension", "encounter excp in parse results" +
                    e.getMessage());
        }
    }

    protected void parseGroupVersionCodes(XmlPullParser parser) throws Exception {
        try {
            // A new map replaces any earlier one first, so a parse that fails leaves an empty or
            // partly filled map rather than old entries.
            groupVersionCodes = new SparseArray<>(5);
            versionCode = parser.nextText();

            // Expects text such as [{"roomname":"r1","versioncode":3}], which stores 3 under
            // "r1".hashCode().
            JSONArray jsonArray = JSONArray.parseArray(versionCode);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String roomName = jsonObject.getString(roomNameKey);
                Long version = jsonObject.getLong("versioncode");
                // An object without roomname makes hashCode throw; the catch logs it, and entries
                // added before that one stay in the map.
                groupVersionCodes.put(roomName.hashCode(), version);
            }
        } catch (Exception e) {
            AppLogger.w("ReplyJoinGroupExtension", "encounter excp in parse g-v-c:" +
                    e.getMessage());
        }
    }

    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {

            listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            AppLogger.w("ReplyJoinGroupExtension", "encounter excp in parse m-l-v-c:" +
                    e.getMessage());
        }
    }

    public static class MucRoomReplyIQProvider extends IQProvider {

        @SuppressWarnings("deprecation")
        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            MucRoomReplyIQ replyJoinIq = new MucRoomReplyIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String element = parser.getName();
                    if ("result".equals(element)) {
                        replyJoinIq.parseResult(parser);
                    } else if ("versioncodelist".equals(element)) {
                        replyJoinIq.parseGroupVersionCodes(parser);
                    } else if ("mucroomlistversioncode".equals(element)) {
                        replyJoinIq.parseListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing ends at the first end tag named mucroom.
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }

            return replyJoinIq;
        }

    }

    public String getmResult() {
        return this.result;
    }

}
