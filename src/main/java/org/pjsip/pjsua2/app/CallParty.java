package org.pjsip.pjsua2.app;

import java.io.Serializable;

/**
 * One member of a multi-party call: its account name and nickname, whether it started the call,
 * whether it is in the room now, and whether its audio and video go out to the others. A
 * CallLog writes its list of parties with Java serialization.
 */
public class CallParty implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String nick;
    public boolean isCaller;
    private boolean inRoom;
    /** A member is heard until muted. */
    private boolean outAudio = true;
    private boolean outVideo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public void setCaller(boolean caller) {
        isCaller = caller;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }

    public boolean isOutAudio() {
        return outAudio;
    }

    public void setOutAudio(boolean outAudio) {
        this.outAudio = outAudio;
    }

    public boolean isOutVideo() {
        return outVideo;
    }

    public void setOutVideo(boolean outVideo) {
        this.outVideo = outVideo;
    }
}
