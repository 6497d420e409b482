/*
 * Fetches basic profiles for a list of usernames and converts them into User objects. The public
 * list constructor builds a get request from the current user's JID to the server domain;
 * serialization packs the names into a UsersBasicInfoQueryRequest sent Base64-encoded in a req
 * child. UsersBasicInfoProvider, which calls the private constructor, builds a reply instance and
 * hands each text node to parseResult. That method decodes a UsersBasicInfoQueryResponse and turns
 * every StrangerInfo into a User through UserManager, read through getPublicUsers.
 */
package app.smack;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UsersBasicInfoIQ extends IQ {
    private List<String> usernames;
    private boolean isRequest;
    /**
     * Created lazily when the first entry is seen, so it stays null if the response lists none.
     * Order follows the response, and duplicates are kept.
     */
    private List<User> users;
    private String resultText;
    private Akeychat.UsersBasicInfoQueryResponse response;

    public UsersBasicInfoIQ(List<String> usernames) {
        super("usersbasicinfoquery", "http://akey.im/protocol/xmpp/iq/usersbasicinfoquery");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        isRequest = true;
        this.usernames = usernames;
    }

    /**
     * Private, so only code inside this class can create reply instances; here that is the
     * provider. It still reads the current user and the server domain for the addresses.
     */
    private UsersBasicInfoIQ() {
        super("usersbasicinfoquery", "http://akey.im/protocol/xmpp/iq/usersbasicinfoquery");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        isRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.UsersBasicInfoQueryRequest.Builder request = Akeychat.UsersBasicInfoQueryRequest.newBuilder();
            request.addAllUsernameList(usernames);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            // A reply echoes the raw text it parsed; before parsing it writes only the empty
            // element.
            if (resultText != null){
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            // Decoding happens after resultText is stored, so a failure here still leaves the raw
            // text for serialization.
            response = Akeychat.UsersBasicInfoQueryResponse.parseFrom(data);

            for (Akeychat.StrangerInfo protoUser : response.getUserBasicInfoListList()) {
                if (protoUser != null) {
                    User strangerUser = toStrangerUser(protoUser);
                    if (users == null) {
                        users = new ArrayList<>();
                    }
                    if (strangerUser != null) {
                        users.add(strangerUser);
                    } else {
                        AppLogger.w("QueryStrangerUser", "user is null:" + protoUser.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed; users may then hold only the entries converted
            // before the failure.
            e.printStackTrace();
        }
    }

    public List<User> getPublicUsers(){
        return users;
    }

    private User toStrangerUser(Akeychat.StrangerInfo info) {
        if (info == null) {
            AppLogger.w("QueryStrangerUser", "info is null");
            return null;
        }
        // Conversion is left entirely to UserManager; a null result is handled by the logging
        // branch in parseResult.
        return UserManager.getInstance().generateAStranger(info);
    }

    public static class UsersBasicInfoProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UsersBasicInfoIQ iq = new UsersBasicInfoIQ();
            boolean done = false;
            while (!done) {
                // Events are read until the closing usersbasicinfoquery tag; each text node before
                // it is decoded.
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("usersbasicinfoquery")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
