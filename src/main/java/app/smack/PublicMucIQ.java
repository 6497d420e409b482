/*
 * Searches the server's public group rooms page by page and turns the reply into Group objects.
 * The four-argument constructor builds a request holding the filter text, start index, page length
 * and public-check flag. The builder packs these into a Base64 protobuf inside a req element. The
 * provider uses the no-argument constructor, feeds each text event to parseResponse, and stops at
 * the closing publicmuc tag. On return code 0, parseResponse fills the group list and total count
 * read by the getters.
 */
package app.smack;

import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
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

public class PublicMucIQ extends IQ {

    public long getTotalCount() {
        return totalCount;
    }

    public List<Group> getmPublicGroups() {
        return publicGroups;
    }

    private Akeychat.PublicMucGetResponse response;
    private String resultXml;
    private List<Group> publicGroups;
    private final boolean checkPublic;
    private final String filter;
    private int index;
    private int len;
    private long totalCount;

    /**
     * offset is sent as the page length, not as an end index.
     */
    public PublicMucIQ(String query, int start, int offset, boolean isCheckPublic) {
        super("publicmuc", "http://messenger.example/protocol/xmpp/iq/publicmuc");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter = query;
        index = start;
        len = offset;
        isRequest = true;
        checkPublic = isCheckPublic;
    }

    /**
     * Used by the provider; the non-request flag makes the builder echo stored reply text instead
     * of building a request.
     */
    public PublicMucIQ() {
        super("publicmuc", "http://messenger.example/protocol/xmpp/iq/publicmuc");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter = null;
        isRequest = false;
        checkPublic = false;
    }

    private boolean isRequest;

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.PublicMucGetRequest.Builder builder = Akeychat.PublicMucGetRequest.newBuilder();
            String searchKey = null;
            // A null or empty query is replaced by an empty string, so setFilter is never called
            // with null. For query null, start 0 and offset 20, the request carries index 0 and
            // len 20.
            if (!TextUtils.isEmpty(filter)) {
                searchKey = filter;
            } else {
                AppLogger.i("QueryPublicGroupExtension", "we set null search key");
                searchKey = "";
            }
            builder.setFilter(searchKey);
            builder.setCheckPublicSwitch(checkPublic);
            builder.setIndex(index);
            builder.setLen(len);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            if (resultXml != null) {
                xml.optElement("result", resultXml);
            }
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            response = Akeychat.PublicMucGetResponse.parseFrom(Base64Codec.decode(resultXml));
            // A non-zero return code leaves publicGroups null and totalCount 0, so callers must
            // check the list for null.
            if (response != null && response.getResult().getReturnCode() == 0) {
                if (publicGroups == null) {
                    publicGroups = new ArrayList<Group>();
                }
                // Taken from the reply's total count field rather than from the size of the
                // converted list, so the two can differ.
                totalCount = response.getTotalCount();
                for (Akeychat.MucroomBasicSearchInfo tmp : response.getPublicMucListList()) {
                    if (tmp != null) {

                        // Each room is converted separately; if building a group or its owner
                        // throws, only that room is left out.
                        try {
                            Group group = GroupManager.getInstance().generateAGroup(tmp.getMucroom());
                            // Owner and membership come from the search entry and are set after
                            // generateAGroup builds the group from the room data.
                            group.setmOwner(UserManager.getInstance().generateAStranger(tmp.getOwner()));
                            group.setMember(tmp.getIsMember());
                            publicGroups.add(group);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("QueryPublicGroupExtension", "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class PublicMucProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            PublicMucIQ iq = new PublicMucIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the closing publicmuc tag ends the loop.
                    if (parser.getName().equals("publicmuc")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

}
