/*
 * Carries the peer's JID, the call state and the temporary chat's id as three immutable strings,
 * and writes and reads them through a Parcel so they can be passed between components.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of a call in a temporary (unstable) chat: the peer's JID, the call state (e.g.
 * "callstate_calling") and the chat's id. Sent in broadcasts, so it is Parcelable.
 */
public class UnStableCallInfo implements Parcelable {

    private final String jid;
    private final String state;
    private final String unStableChatID;

    public UnStableCallInfo(String jid, String state, String unStableChatID) {
        this.jid = jid;
        this.state = state;
        this.unStableChatID = unStableChatID;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them: jid, state, chat id; changing
     * one order without the other swaps the fields.
     */
    private UnStableCallInfo(Parcel in) {
        jid = in.readString();
        state = in.readString();
        unStableChatID = in.readString();
    }

    public String getJID() {
        return jid;
    }

    public String getState() {
        return state;
    }

    public String getUnStableChatID() {
        return unStableChatID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(state);
        dest.writeString(unStableChatID);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<UnStableCallInfo> CREATOR = new Parcelable.Creator<UnStableCallInfo>() {
        @Override
        public UnStableCallInfo createFromParcel(Parcel source) {
            return new UnStableCallInfo(source);
        }

        @Override
        public UnStableCallInfo[] newArray(int size) {
            return new UnStableCallInfo[size];
        }
    };

    @Override
    public String toString() {
        return "UnStableCallInfo{jid=" + jid + ", state=" + state + ", id=" + unStableChatID + "}";
    }
}
