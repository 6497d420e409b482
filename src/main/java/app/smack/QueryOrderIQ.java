/*
 * Sends an order query to the server and reads the decoded QueryOrderResponse from the reply. The
 * request instance sends a Base64-encoded QueryOrderRequest with no fields set. The provider
 * builds a non-request instance, passes each text event to parseResponse and stops at the closing
 * queryorder tag. getmResponse returns the parsed message, or null if decoding failed.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryOrderIQ extends IQ {

   /**
    * Used by the provider; isRequest stays false, so serialization writes the stored reply text as
    * a result element.
    */
   public QueryOrderIQ(){
       super("queryorder", "http://messenger.example/protocol/xmpp/iq/queryorder");
   }

    public QueryOrderIQ(String serverXmppDomain){
        super("queryorder", "http://messenger.example/protocol/xmpp/iq/queryorder");
        isRequest = true;
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    private boolean isRequest;
    private final String logTag = QueryOrderIQ.class.getSimpleName();;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.QueryOrderRequest.Builder builder = Akeychat.QueryOrderRequest.newBuilder();
            // No request fields are set, so the query carries only an empty protobuf message.
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", resultXml);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            // Errors are printed and swallowed; resultXml is already set, so the raw text survives
            // a failed protobuf parse.
            response = Akeychat.QueryOrderResponse.parseFrom(Base64Codec.decode(resultXml));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class QueryOrderProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            QueryOrderIQ iq = new QueryOrderIQ();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    // Only the closing queryorder tag ends the loop, so text inside nested
                    // elements is still passed to parseResponse.
                    if(parser.getName().equals("queryorder")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    private String resultXml;
    private Akeychat.QueryOrderResponse response;

    public Akeychat.QueryOrderResponse getmResponse(){
        return response;
    }
}
