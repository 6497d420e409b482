/*
 * Sends a bot search as a get IQ whose child element carries a Base64-encoded protobuf
 * BotQueryRequest, and decodes the reply into a BotQueryResponse. The four-argument constructor
 * marks the instance as a request. The provider builds instances with the no-argument constructor
 * and passes each text event to parseResponse. Callers then read the decoded reply through
 * getmResponse.
 */
package app.smack;

import app.util.Base64Codec;
import app.chat.utils.AppLogger;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BotQueryIQ extends ProtocolIQ {

    /**
     * Set to true only by the sending constructor; parsed replies keep false, so writing them out
     * emits the raw result text instead of a req element.
     */
    private boolean request;
    private String searchKey;
    Akeychat.BotQueryRequestType queryType;

    private Akeychat.BotQueryResponse response;
    public Akeychat.BotQueryResponse getmResponse() {
        return response;
    }

    public BotQueryIQ(String key, Akeychat.BotQueryRequestType type, JidPair jidPair){
        super("querybot","http://akey.im/protocol/xmpp/iq/querybot",jidPair);
        setType(Type.get);

        this.searchKey = key;
        this.queryType = type;

        request = true;
    }

    public BotQueryIQ(){
        super("querybot","http://akey.im/protocol/xmpp/iq/querybot",null);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml){
        xml.append(">");

        if(request){
            Akeychat.BotQueryRequest.Builder request = Akeychat.BotQueryRequest.newBuilder();
            String filter = this.searchKey;
            // TextUtils.isEmpty is true for both null and "", and protobuf setters reject null, so
            // either case is sent as an empty filter.
            if(TextUtils.isEmpty(filter)){
                AppLogger.i("QueryBotIQ","we set null search key");
                filter = "";
            }
            request.setFilter(filter);
            request.setQueryType(this.queryType);
            xml.optElement("req",Base64Codec.encodeBytes(request.build().toByteArray()));
        }else {
            if(responseText != null){
                xml.optElement("result",responseText);
            }
        }

        return xml;
    }
    private String responseText;
    protected void parseResponse(XmlPullParser parser) throws Exception{
        try{
            // The raw text is stored before decoding. A failed decode therefore still leaves text
            // to echo, while response keeps its previous value (null if none).
            responseText = parser.getText();
            response = Akeychat.BotQueryResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
            AppLogger.w("QueryBotIQ","encounter excp in parse results"+e.getMessage());
        }
    }

    public static class BotQueryIQProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            BotQueryIQ qChannel = new BotQueryIQ();
            boolean done = false;
            // Ends only at the querybot end tag, and every text event before it is decoded, so the
            // last successful decode wins.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    qChannel.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("querybot")){
                    done = true;
                }
            }
            return qChannel;
        }

    }

}
