package app.smack;

import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * A muc#user item with the group's version code and the group-list version code that the server
 * adds as children (read by ExtendedMucUserProvider).
 */
public class MucItemWithVersion extends MUCItem {

    private String versionCode;
    private String mucRoomListVersionCode;

    public MucItemWithVersion(MUCAffiliation affiliation, MUCRole role, Jid actor, String reason, Jid jid,
                              Resourcepart nick, Resourcepart actorNick) {
        super(affiliation, role, actor, reason, jid, nick, actorNick);
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getMucRoomListVersionCode() {
        return mucRoomListVersionCode;
    }

    public void setMucRoomListVersionCode(String mucRoomListVersionCode) {
        this.mucRoomListVersionCode = mucRoomListVersionCode;
    }
}
