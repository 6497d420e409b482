/*
 * Looks up basic group-chat room records by a filter string. The filter constructor builds a get
 * request from the current user's JID to the server domain, and serialization sends a
 * MucroomBasicGetRequest, Base64-encoded, in a req child. MucroomBasicProvider builds an instance
 * with the no-argument constructor and passes each text node to parseResult, which decodes the
 * MucroomBasicGetResponse exposed by getStrangerMucroomsResponse.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucroomBasicIQ extends IQ {
    private Akeychat.MucroomBasicGetResponse response;
    /**
     * Null on the reply path. It alone decides whether a req element is written, so an instance
     * without a filter serializes as an empty element and never echoes the result text.
     */
    private final String filter;

    private String resultText;

    /**
     * The provider also uses this constructor, so parsing a reply reads the current user's JID
     * from UserManager and the server domain from AppConfigManager.
     */
    public MucroomBasicIQ() {
        super("mucroombasic", "http://akey.im/protocol/xmpp/iq/mucroombasic");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter = null;
    }

    public MucroomBasicIQ(String filter) {
        super("mucroombasic", "http://akey.im/protocol/xmpp/iq/mucroombasic");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.filter = filter;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (filter != null){
            Akeychat.MucroomBasicGetRequest.Builder request = Akeychat.MucroomBasicGetRequest.newBuilder();
            request.setFilter(filter);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            byte[] data = Base64Codec.decode(resultText);
            response = Akeychat.MucroomBasicGetResponse.parseFrom(data);
            // Logs the result field and the room list. Any exception in these steps is caught and
            // printed, leaving response null or at its earlier value.
            AppLogger.i("QueryStrangeMucrooms","result:" + response.getResult() + " userList:" + response.getMucroomsList().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.MucroomBasicGetResponse getStrangerMucroomsResponse(){
        return response;
    }

    public static class MucroomBasicProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucroomBasicIQ iq = new MucroomBasicIQ();
            boolean done = false;
            // Reads events until the closing mucroombasic tag, parsing every text node met on the
            // way.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucroombasic")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
