/*
 * Fetches MUC room data from the server as a get IQ, optionally narrowed to one named room. When
 * mucRoomName is set, the child element carries a Base64-encoded protobuf MucRoomsGetRequest with
 * that single name. Otherwise only the empty child element is sent. MucRoomListIQProvider decodes
 * reply text into a MucRoomsGetResponse, which callers read through getmResponse.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Queries the MUC room list; when a room name is given, only that room is requested.
 * */
public class MucRoomListIQ extends IQ {

    /**
     * This is the only input the written request depends on; null means no req element is
     * produced.
     */
    private final String mucRoomName;
    private Akeychat.MucRoomsGetResponse response;
    public Akeychat.MucRoomsGetResponse getmResponse() {
        return response;
    }

    /**
     * The list argument is not stored, so an IQ built this way serializes exactly like one with no
     * room name.
     */
    public MucRoomListIQ(ArrayList<String> chnlIds) {
        super("getmucroomlist","http://akey.im/protocol/xmpp/iq/getmucroomlist#new");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        mucRoomName = null;
    }

    public MucRoomListIQ(String mucRoomName) {
        super("getmucroomlist","http://akey.im/protocol/xmpp/iq/getmucroomlist#new");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.mucRoomName = mucRoomName;
    }

    public MucRoomListIQ() {
        super("getmucroomlist","http://akey.im/protocol/xmpp/iq/getmucroomlist#new");
        mucRoomName = null;

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // addMucroomname appends to a repeated field, but at most one name is ever added here.
        if (mucRoomName != null) {
            Akeychat.MucRoomsGetRequest.Builder request = Akeychat.MucRoomsGetRequest.newBuilder();
            request.addMucroomname(mucRoomName);
            xml.optElement("req",Base64Codec.encodeBytes(request.build().toByteArray()));
        }

        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception{
        try{
            String responseText = parser.getText();
            // Decode errors are logged as a warning and swallowed, so response stays null when the
            // reply text is not valid Base64 or protobuf.
            response = Akeychat.MucRoomsGetResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            AppLogger.w("QueryGroupExtension","encounter excp in parse results"+e.getMessage());
        }
    }

    public static class MucRoomListIQProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        	
        	MucRoomListIQ qGroup = new MucRoomListIQ();
            boolean done = false;
            // Loops until the getmucroomlist end tag. Text events are decoded in turn, and a later
            // successful decode replaces an earlier one.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    qGroup.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("getmucroomlist")){
                    done = true;
                }
            }
            return qGroup;
            
        }

    }
}
