/*
 * Fetches friend profiles for a list of usernames. The list constructor builds a get request from
 * the configured username at the server domain to that domain; serialization packs the names into
 * a FriendsGetRequest sent Base64-encoded in a req child. FriendsGetProvider creates an empty
 * instance and passes each text node to parseResult, which decodes a FriendsGetResponse and turns
 * each returned friend into a User through UserManager. The users are stored in a map keyed by
 * name, read through getmUserMap and getUser.
 */
package app.smack;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class FriendsGetIQ extends IQ {
    private final String TAG = "QueryUserIQ";
    private ArrayList<String> usernames;
    /**
     * Created eagerly, so getmUserMap never returns null; it holds only friends that converted
     * into a non-null User.
     */
    private Map<String, User> userMap = new HashMap<String, User>();

    /**
     * Used by the provider; it sets no type or addresses and leaves usernames null, so serializing
     * it writes only the empty element.
     */
    public FriendsGetIQ() {
        super("getfriends", "http://akey.im/protocol/xmpp/iq/getfriends");
    }

    public FriendsGetIQ(ArrayList<String> usernames) {
        super("getfriends", "http://akey.im/protocol/xmpp/iq/getfriends");
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is built as a plain string: for username u and domain d it is u@d.
        setFrom(AppConfigManager.getInstance().getUsername() + "@"
                + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.usernames = usernames;
    }

    /**
     * Returns the map field itself, so changes made by the caller show up in later getUser calls.
     */
    public Map<String, User> getmUserMap() {
        return userMap;
    }

    public User getUser(String username) {
        return userMap.get(username);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (usernames != null) {
            Akeychat.FriendsGetRequest.Builder request = Akeychat.FriendsGetRequest.newBuilder();
            request.addAllUsername(usernames);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        AppLogger.w(TAG, "start parse result in vcard");
        byte[] data = null;
        // There is no try block here: a Base64 or protobuf failure propagates out of parseResult
        // and out of the provider's parse call.
        data = Base64Codec.decode(parser.getText());
        Akeychat.FriendsGetResponse response = Akeychat.FriendsGetResponse.parseFrom(data);
        for (Akeychat.UserPublicSyncResponse protoUser : response.getFriendsList()) {
            User user = UserManager.getInstance().generateAFriend(protoUser);
            // Entries for which generateAFriend yields null are skipped; two friends with the same
            // name leave only the later one in the map.
            if (user == null) continue;
            userMap.put(user.getName(), user);
        }
        AppLogger.w(TAG, "end parse result in vcard");
    }

    public static class FriendsGetProvider extends IQProvider {
        private final String tag = "QueryUserIQ.Provider";

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            FriendsGetIQ iq = new FriendsGetIQ();
            AppLogger.i(tag, "start parse io result in vcard");
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("getfriends")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
