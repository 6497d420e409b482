/*
 * Pages through a department's public users with a get IQ sent from the current user to the
 * configured domain. The request carries a Base64-encoded protobuf PublicUserDepartmentRequest
 * built from the department id, start index, length and needDepartmentId flag. The private
 * no-argument constructor is used only by PublicUserDepartmentIQProvider, which decodes reply text
 * into a PublicUserDepartmentResponse that getmResponse exposes.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PublicUserDepartmentIQ extends IQ {

    private boolean request;
    /**
     * Final, so it is fixed per instance; parsed replies always hold 0.
     */
    private final long departmentId;
    private int index , length;
    private boolean needDepartmentId;

    private Akeychat.PublicUserDepartmentResponse response;
    public Akeychat.PublicUserDepartmentResponse getmResponse() {
        return response;
    }

    public PublicUserDepartmentIQ(long departmentId,int index, int length,boolean needDepartmentId){
        super("publicuserdepartment","http://akey.im/protocol/xmpp/iq/publicuserdepartment");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.departmentId = departmentId;
        this.index = index;
        this.length = length;

        request = true;

        this.needDepartmentId = needDepartmentId;
    }

    /**
     * The parsing constructor also reads the config and user singletons for addressing, so replies
     * can be parsed only while a current user is available.
     */
    private PublicUserDepartmentIQ(){
        super("publicuserdepartment","http://akey.im/protocol/xmpp/iq/publicuserdepartment");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        departmentId = 0;

        request = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml){
        xml.append(">");

        // The builder is created on every serialization, but it is filled and written only in the
        // request branch.
        Akeychat.PublicUserDepartmentRequest.Builder request = Akeychat.PublicUserDepartmentRequest.newBuilder();

        // The request sends all four fields. For example, departmentId 12 with index 0 and length
        // 50 asks for the first 50 entries of department 12.
        if(this.request){
            request.setNeedDepartmentId(this.needDepartmentId);
            request.setIndex(this.index);
            request.setLen(this.length);
            request.setDepartmentId(this.departmentId);
            // The log labels length as offset, but the value logged is the page length passed to
            // setLen.
            AppLogger.i("QueryDepartment","search id:"+this.departmentId
                    +",start:"+this.index
                    +",offset:"+this.length
                    +",isNeedDep:"+this.needDepartmentId);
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
            responseText = parser.getText();
            // Decode failures are printed and ignored, leaving response null or at its last
            // successful value.
            response = Akeychat.PublicUserDepartmentResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int count;
    public List<Object> departments;
    public long totalCount;

    /**
     * Only this setter writes totalCount; nothing in this class fills it from the decoded
     * response.
     */
    public void setmTotalCount(long totalCount){
        this.totalCount = totalCount;
    }

    public long getTotalCount() {
        return totalCount;
    }


    public static class PublicUserDepartmentIQProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            PublicUserDepartmentIQ qDepObj = new PublicUserDepartmentIQ();
            boolean done = false;
            // Decoding continues until the publicuserdepartment end tag; each text event is handed
            // to parseResponse.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    qDepObj.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("publicuserdepartment")){
                    done = true;
                }
            }
            return qDepObj;
        }

    }

}
