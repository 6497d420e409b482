/*
 * Runs a channel search as a get IQ addressed from the current user to the configured XMPP domain.
 * The child element holds a Base64-encoded protobuf ChannelQueryRequest built from the search key
 * and query type. Replies come through ChannelQueryIQProvider, which creates a bare instance and
 * decodes every text event into a ChannelQueryResponse. Callers read that response with
 * getmResponse.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChannelQueryIQ extends IQ {

    private boolean request;
    private String searchKey;
    Akeychat.ChannelQueryRequestType queryType;

    private Akeychat.ChannelQueryResponse response;
    public Akeychat.ChannelQueryResponse getmResponse() {
        return response;
    }

    public ChannelQueryIQ(String key,Akeychat.ChannelQueryRequestType type){
        super("querychannel","http://akey.im/protocol/xmpp/iq/querychannel");
        setType(Type.get);
        // The addresses are read from the config and user singletons, so both must be ready before
        // a request is built; the parsing constructor does not touch them.
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.searchKey = key;
        this.queryType = type;

        request = true;
    }

    public ChannelQueryIQ(){
        super("querychannel","http://akey.im/protocol/xmpp/iq/querychannel");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml){
        xml.append(">");

        if(request){
            Akeychat.ChannelQueryRequest.Builder request = Akeychat.ChannelQueryRequest.newBuilder();
            String filter = this.searchKey;
            // Null and "" keys are both sent as an empty filter, because the generated protobuf
            // setter throws on null.
            if(TextUtils.isEmpty(filter)){
                AppLogger.i("QueryChannelIQ","we set null search key");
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
            // responseText is assigned first, so after a decode failure it still holds the raw
            // text while response keeps any earlier value. The failure is only logged.
            responseText = parser.getText();
            response = Akeychat.ChannelQueryResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
            AppLogger.w("QueryChannelIQ","encounter excp in parse results"+e.getMessage());
        }
    }

    public static class ChannelQueryIQProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            ChannelQueryIQ qChannel = new ChannelQueryIQ();
            boolean done = false;
            // Loops until the querychannel end tag. A text event that does not decode is logged
            // and skipped rather than ending the parse.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    qChannel.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("querychannel")){
                    done = true;
                }
            }
            return qChannel;
        }

    }

}
