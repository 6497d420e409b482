/*
 * Requests a window of stored group attention messages for one session, as a get IQ sent to the
 * configured XMPP domain. The payload is a Base64-encoded protobuf GroupAttentionMessageGetRequest
 * holding the session id, a starting message sequence number and a length.
 * GroupAttentionMessageGetIQProvider builds a bare instance and decodes each text event into a
 * GroupAttentionMessageGetResponse. Callers read the result through getmResponse.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupAttentionMessageGetIQ extends IQ {

    private boolean request;
    private String sessionId;
    private long messageSeqNo;
    private long length;

    private Akeychat.GroupAttentionMessageGetResponse response;

    public GroupAttentionMessageGetIQ() {
        super("sessiongroupattentionmessage","http://akey.im/protocol/xmpp/iq/sessiongroupattentionmessage");
    }

    public GroupAttentionMessageGetIQ(String sessionId,long messageSeqNo,long len){
        super("sessiongroupattentionmessage","http://akey.im/protocol/xmpp/iq/sessiongroupattentionmessage");
        // This flag is the only thing that decides between writing a req element and writing the
        // fixed result element.
        request = true;

        this.sessionId = sessionId;
        this.messageSeqNo = messageSeqNo;
        this.length = len;

        setType(Type.get);
        // Only the recipient is set here; no sender address is assigned in this class.
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml){
        xml.append(">");

        if(request){
            Akeychat.GroupAttentionMessageGetRequest.Builder request = Akeychat.GroupAttentionMessageGetRequest.newBuilder();
            request.setSessionId(sessionId);
            request.setMessageSeqNo(messageSeqNo);
            request.setLen(length);
            xml.optElement("req",Base64Codec.encodeBytes(request.build().toByteArray()));
        }else {
            // Non-request instances, such as parsed replies, always write this fixed text as the
            // result. The decoded payload is not written out.
            xml.optElement("result","pull some messages ");
        }

        return xml;
    }
    private String responseText;
    protected void parseResponse(XmlPullParser parser) throws Exception{
        try{
            responseText = parser.getText();
            // A decode failure is only printed, with no app log, so response stays null or keeps
            // an earlier decode.
            response = Akeychat.GroupAttentionMessageGetResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Akeychat.GroupAttentionMessageGetResponse getmResponse() {
        return response;
    }

    public static class GroupAttentionMessageGetIQProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            GroupAttentionMessageGetIQ groupMessageGetIQ = new GroupAttentionMessageGetIQ();
            boolean done = false;
            // Stops at the sessiongroupattentionmessage end tag; every text event before it goes
            // through parseResponse.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    groupMessageGetIQ.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("sessiongroupattentionmessage")){
                    done = true;
                }
            }
            return groupMessageGetIQ;
        }
    }
}
