/*
 * Asks the server for the end-to-end key bundle of one MUC room and decodes the reply into a
 * MucroomE2EKeyBundleQueryResponse. The request constructor addresses the IQ with JIDs built by
 * JidCreate and stores the room name. The room name is then packed into a Base64-encoded protobuf
 * request when the child element is written. MucRoomKeysBundleQueryIQProvider uses the no-argument
 * constructor, feeds text events to parseResponse, and callers read the result with
 * getProtoResponse.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomKeysBundleQueryIQ extends IQ {

    private boolean request;
    String mucRoom;

    private Akeychat.MucroomE2EKeyBundleQueryResponse protoResponse;
    public Akeychat.MucroomE2EKeyBundleQueryResponse getProtoResponse() {
        return protoResponse;
    }

    public MucRoomKeysBundleQueryIQ(String mucRoom){
        super("mucroomkeysbundlequery","http://akey.im/protocol/xmpp/iq/mucroomkeysbundlequery");
        setType(Type.get);
        try {
            // If the domain or the user JID fails stringprep, the exception is only printed. The
            // IQ keeps whatever addressing succeeded, for example a recipient but no sender.
            setTo(JidCreate.from(AppConfigManager.getInstance().getServer().getXmppDomain()));
            setFrom(JidCreate.from(UserManager.getInstance().getUserMe().getJID()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        this.mucRoom = mucRoom;
        request = true;
    }

    public MucRoomKeysBundleQueryIQ(){
        super("mucroomkeysbundlequery","http://akey.im/protocol/xmpp/iq/mucroomkeysbundlequery");
        setType(Type.get);
        // Sets request to false explicitly, matching the default, so parsed replies take the
        // result branch when serialized.
        request = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml){
        xml.append(">");

        // The result element is written only when a reply text was captured, and the req branch
        // sends the room name as the only request field.
        if(!request){
            if(responseText != null){
                xml.optElement("result",responseText);
            }
        }else {
            Akeychat.MucroomE2EKeyBundleQueryRequest.Builder request = Akeychat.MucroomE2EKeyBundleQueryRequest.newBuilder();
            request.setMucroom(mucRoom);
            xml.optElement("req",Base64Codec.encodeBytes(request.build().toByteArray()));
        }

        return xml;
    }
    private String responseText;
    protected void parseResponse(XmlPullParser parser) throws Exception{
        try{
            responseText = parser.getText();
            // The raw text is kept even if decoding fails. In that case protoResponse stays at its
            // previous value, null for a new instance, and the error is logged.
            protoResponse = Akeychat.MucroomE2EKeyBundleQueryResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
            AppLogger.w("QueryUGKeyBundleIQ", "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class MucRoomKeysBundleQueryIQProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            MucRoomKeysBundleQueryIQ qChannel = new MucRoomKeysBundleQueryIQ();
            boolean done = false;
            // Reads until the mucroomkeysbundlequery end tag; the last text event that decodes
            // sets protoResponse.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    qChannel.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("mucroomkeysbundlequery")){
                    done = true;
                }
            }
            return qChannel;
        }

    }

}
