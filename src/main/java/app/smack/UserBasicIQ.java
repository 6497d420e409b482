/*
 * Searches for users by a filter string and turns the hits into User objects. The filter
 * constructor builds a get request from the current user's JID to the server domain, carrying a
 * UserBasicGetRequest Base64-encoded in a req child. UserBasicProvider creates a reply instance
 * and hands each text node to parseResult, which decodes a UserBasicGetResponse, converts each
 * entry through toStrangerUser and stores the results by name. Callers read the raw response with
 * getStrangersResponse, or the converted users with getUser and getmQueryedUsers.
 */
package app.smack;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserBasicIQ extends IQ {
    private final String filter;
    private Akeychat.UserBasicGetResponse response;
    /**
     * Created lazily inside the parse loop, so it stays null when the response lists no users;
     * getmQueryedUsers then returns null.
     */
    private HashMap<String,User> queriedUsers;

    private String resultText;

    public UserBasicIQ(String filter) {
        super("userbasic", "http://akey.im/protocol/xmpp/iq/userbasic");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.filter = filter;
    }

    /**
     * Used by the provider. It still fills in type and addresses, which reads UserManager and
     * AppConfigManager while a reply is parsed.
     */
    public UserBasicIQ() {
        super("userbasic", "http://akey.im/protocol/xmpp/iq/userbasic");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter = null;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // A set filter marks an outgoing search; otherwise a reply echoes its raw text, and an
        // instance with neither serializes as an empty element.
        if (filter != null){
            Akeychat.UserBasicGetRequest.Builder request = Akeychat.UserBasicGetRequest.newBuilder();
            request.setFilter(filter);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }else if (resultText!= null){
            xml.optElement("result",resultText);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            response = Akeychat.UserBasicGetResponse.parseFrom(data);

            for (Akeychat.UserBasicSearchInfo protoUserInfo : response.getUsersList()) {
                if (protoUserInfo.getUser() != null) {
                    User strangerUser = toStrangerUser(protoUserInfo);
                    if (queriedUsers == null) {
                        queriedUsers = new HashMap<>();
                    }
                    // Entries that convert to null are skipped; two entries with the same name
                    // leave the later one in the map.
                    if (strangerUser != null) {
                        queriedUsers.put(strangerUser.getName(), strangerUser);
                    }
                }
            }
            // The map stays null only when the loop ran for no entry, and that case is logged as a
            // warning.
            if ( queriedUsers!= null){
                AppLogger.i("QueryUserBasicStranger","result:" + response.getResult() + " userList size:" + queriedUsers.size());
            }else {
                AppLogger.w("QueryUserBasicStranger","emtpy result or some err");
            }
        } catch (Exception e) {
            // Any decoding or parse error is printed; the fields keep whatever the earlier steps
            // assigned.
            e.printStackTrace();
        }
    }

    public Akeychat.UserBasicGetResponse getStrangersResponse(){
        return response;
    }

    public User getUser(String username){
        // Names that StringUtils2.isEmptyString reports as empty return null, as does any lookup
        // made before a user was stored.
        if (StringUtils2.isEmptyString(username)){
            return null;
        }
        if ( queriedUsers!= null){
            return queriedUsers.get(username);
        }
        return null;
    }

    public HashMap<String,User> getmQueryedUsers(){
        return queriedUsers;
    }

    private User toStrangerUser(Akeychat.UserBasicSearchInfo info) {
        User user = null;
        // The User is built only when the entry carries a user; otherwise null is returned and
        // parseResult skips the entry.
        if (info.hasUser()) {
            user = UserManager.getInstance().generateAStranger(info.getUser());
        }
        info.hasIsFriend();
        // The akey id is copied only when present and a User was built, so a missing id leaves
        // whatever generateAStranger set.
        if (info.hasAkeyid() && user != null) {
            user.setAkeyId(info.getAkeyid());
        }
        return user;
    }

    public static class UserBasicProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UserBasicIQ iq = new UserBasicIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("userbasic")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
