/*
 * Searches public users page by page and converts the reply into User objects. A request instance
 * carries the filter, start index, page length and public-check flag and sends them as a
 * Base64-encoded protobuf in a req element. The provider builds an instance through the private
 * no-argument constructor, passes each text event to parseResponse and stops at the closing
 * publicuser tag. parseResponse fills the user list and total count read by the getters.
 */
package app.smack;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;


import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PublicUserIQ extends IQ {

    public long getTotalCount() {
        return totalCount;
    }

    public List<User> getPublicUsers() {
        return publicUsers;
    }

    private Akeychat.PublicUserGetResponse response;
    private String resultXml;
    private List<User> publicUsers;
    private long totalCount;
    private boolean checkPublic;
    private final String filter;
    private int index;
    private int len;

    /**
     * isPublicCheck is unboxed into a primitive field, so a null argument throws a
     * NullPointerException.
     */
    public PublicUserIQ(String query, int start, int len, Boolean isPublicCheck) {
        super("publicuser", "http://messenger.example/protocol/xmpp/iq/publicuser");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter = query;
        index = start;
        this.len = len;
        checkPublic = isPublicCheck;
        isRequest = true;
    }

    /**
     * Private, so only the nested provider creates non-request instances; checkPublic, index and
     * len keep their default values.
     */
    private PublicUserIQ() {
        super("publicuser", "http://messenger.example/protocol/xmpp/iq/publicuser");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter = null;
        isRequest = false;
    }

    private boolean isRequest;

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.PublicUserGetRequest.Builder builder = Akeychat.PublicUserGetRequest.newBuilder();
            String searchKey = null;
            // A null or empty query becomes an empty string, so the protobuf filter setter is
            // never given null.
            if (!TextUtils.isEmpty(filter)) {
                searchKey = filter;
            } else {
                AppLogger.i("QueryPublicUser", "we set null search key");
                searchKey = "";
            }
            builder.setFilter(searchKey);
            final int start = index;
            builder.setIndex(start);
            builder.setLen(len);
            builder.setCheckPublicSwitch(checkPublic);
            // Logs the values actually sent. For example, query null, start 0 and len 20 log start
            // 0, offset 20 and is null true.
            AppLogger.i("QueryPublicUser", "search key:" + searchKey + ",start:"
                    + start + ",offset:" + len + ",isCheckPublic:" + checkPublic
                    + ",is null:" + TextUtils.isEmpty(filter));
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            if (resultXml != null)
                xml.optElement("result", resultXml);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            // No return code is checked: every reply that decodes sets totalCount and has its
            // entries converted.
            response = Akeychat.PublicUserGetResponse.parseFrom(Base64Codec.decode(resultXml));
            List<Akeychat.StrangerInfo> userDetails = response.getPublicUserListList();
            totalCount = response.getTotalCount();
            for (Akeychat.StrangerInfo tmp : userDetails) {
                if (tmp == null) {
                    continue;
                }
                User user = convertToUser(tmp);
                // The list is created only when at least one non-null entry exists, so a reply
                // with no entries leaves getPublicUsers returning null.
                if (publicUsers == null) {
                    publicUsers = new ArrayList<User>();
                }
                // Entries that convert to null are logged and left out, so the list can be shorter
                // than the number of entries.
                if (user != null) {
                    publicUsers.add(user);
                } else {
                    AppLogger.w("QueryPublicUser", "user is null:" + tmp.toString());
                }
            }
        } catch (Exception e) {
            // A decode failure is only printed, leaving any earlier list and count in place.
            e.printStackTrace();
        }
    }

    /**
     * Wraps generateAStranger with a null guard that logs and returns null.
     */
    private User convertToUser(Akeychat.StrangerInfo info) {
        if (info == null) {
            AppLogger.w("QueryPublicUser", "info is null");
            return null;
        }
        return UserManager.getInstance().generateAStranger(info);
    }

    public static class PublicUserProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            PublicUserIQ iq = new PublicUserIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("publicuser")) {
                        done = true;
                    }
                }
            }
            return iq;
        }

    }
}
