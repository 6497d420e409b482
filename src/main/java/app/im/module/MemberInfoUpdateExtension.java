/*
 * Smack extension element that writes an x element in the memberinfoupdate namespace. The element
 * wraps an optional memberinfoupdate child whose text is the member id. MemberInfo keeps that id
 * and also base64-decodes it and parses the bytes as a protobuf room presence update.
 */
package app.im.module;

import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;

public class MemberInfoUpdateExtension implements ExtensionElement {

    /**
     * Public, static and not final, so reassigning either value changes the output of every
     * instance.
     */
    public static String namespace = "http://jabber.org/protocol/muc#memberinfoupdate";
    public static String elementName = "x";

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // Without memberInfo only the empty x element is written. The id is appended as is,
        // without escaping.
        if((getMemberInfo() != null)) {
            sb.append("<memberinfoupdate>");
            sb.append(getMemberInfo().memberId);
            sb.append("</memberinfoupdate>");
        }
        sb.append("</").append(getElementName()).append('>');
        return sb.toString();
    }

    private MemberInfo memberInfo;

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }

    public static class MemberInfo {
        public String memberId;
        Akeychat.MucRoomUpdatePresenceMessage updateMessage;

        public MemberInfo(String id) {
            // memberId is set before decoding, so if decoding or parsing throws, the id is kept
            // and updateMessage stays null. The exception is printed, not rethrown.
            try{
                memberId = id;
                updateMessage = Akeychat.MucRoomUpdatePresenceMessage.parseFrom(Base64Codec.decode(id));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public Akeychat.MucRoomUpdatePresenceMessage getUpdateMessage(){
            return updateMessage;
        }
    }
}
