/*
 * Looks up stored data for a username with a get IQ whose child element holds a Base64-encoded
 * protobuf OfAskeyDataRequestForQR. The single-argument constructor marks the request and
 * addresses it from the configured username to the configured XMPP domain.
 * QueryAskeyDataIQProvider creates bare instances and decodes reply text into an
 * OfAskeyDataResponse, which is read through getResponse.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryAskeyDataIQ extends IQ {

    final private String logTag = "QueryAskeyDataIQ";
    private boolean request;

    private Akeychat.OfAskeyDataResponse response;

    private String username = null;

    public Akeychat.OfAskeyDataResponse getResponse() {
        return response;
    }

    public QueryAskeyDataIQ(){
        super("queryaskeydata","http://akey.im/protocol/xmpp/iq/queryaskeydata");
    }

    public QueryAskeyDataIQ(String username){
        super("queryaskeydata","http://akey.im/protocol/xmpp/iq/queryaskeydata");
        request = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is built by joining the configured username and domain as name@domain, rather
        // than taken from the user manager.
        setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.username = username;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml){
        xml.append(">");

        //append query request
        Akeychat.OfAskeyDataRequestForQR.Builder request = Akeychat.OfAskeyDataRequestForQR.newBuilder();

        // The username is the only request field. Protobuf setters throw on null, so a request
        // built with a null username fails when serialized.
        if(this.request){
            request.setUsername(username);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }else {
            // optElement skips null content, so a parsed reply whose text never arrived writes no
            // result element.
            xml.optElement("result",responseText);
        }
        return xml;
    }

    private String responseText;
    protected void parseResponse(XmlPullParser parser) throws Exception{
        try{
            // The raw text is kept even when decoding fails, and response is left unchanged in
            // that case.
            responseText = parser.getText();
            response = Akeychat.OfAskeyDataResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class QueryAskeyDataIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            QueryAskeyDataIQ aqObj = new QueryAskeyDataIQ();
            boolean done = false;
            // Ends at the queryaskeydata end tag after decoding every text event seen before it.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    aqObj.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("queryaskeydata")){
                    done = true;
                }
            }
            return aqObj;
        }

    }

}
