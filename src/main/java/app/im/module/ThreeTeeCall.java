/*
 * Tracks one video call in a conference room: the room and media handles set from outside, the
 * list of call parties looked up by user name, and a map from each subscribed video id to the
 * party that owns it. Every per-party update finds the first party with that name and does nothing
 * when none matches. When a party leaves, handleUserLeaveEvent clears its room and send flags and
 * drops every video it owned, so the party list and the subscriptions stay in step.
 * callInfoToJsonObjWithoutNick turns room id, caller and party names into a JSON object.
 */
package app.im.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.pjsip.pjsua2.app.CallParty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

/**
 * State of a video call held in a conference room of the video SDK: the room and its audio and
 * video modules, caller, subject, group, the parties (by user name) with who is in the room and
 * sends audio or video, the videos subscribed to (video id to owner name), status and window
 * layout. VoIpManager creates one only for video calls.
 */
public class ThreeTeeCall {

    /**
     * Values for status; a new call holds 0 until setStatus is called.
     */
    public static final int STATUS_CALLING = 1;
    public static final int STATUS_RINGING = 2;
    public static final int STATUS_CONNECTED = 3;

    /**
     * Values for windowMode; a new call starts in the big-and-small layout.
     */
    public static final int WINDOW_MODE_BIG_AND_SMALL = 0;
    public static final int WINDOW_MODE_GRID = 1;
    public static final int WINDOW_MODE_DEFAULT = WINDOW_MODE_BIG_AND_SMALL;

    /**
     * Public and with no setter in this class, so it is assigned directly.
     */
    public String subject;

    private String roomId;
    private Room room;
    private MAudio audio;
    private MVideo video;
    private String caller;
    private boolean isCaller;
    private boolean p2p;
    private String simpleName;
    private int status;
    private int windowMode = WINDOW_MODE_DEFAULT;
    private long connectedTime;
    /**
     * Starts empty, but setList can replace it with any list, including null; findParty and
     * getJoinedUser check for null.
     */
    private ArrayList<CallParty> list = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, so getSubscribedIdList returns ids in the order they
     * were first subscribed; adding an id again only replaces its owner and keeps its place.
     */
    private final Map<String, String> subscribedVideos = new LinkedHashMap<>();

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public MAudio getAudio() {
        return audio;
    }

    public void setAudio(MAudio audio) {
        this.audio = audio;
    }

    public MVideo getVideo() {
        return video;
    }

    public void setVideo(MVideo video) {
        this.video = video;
    }

    /**
     * Always true: a call of this kind is only made for video.
     */
    public boolean isVideo() {
        return true;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public void setIsCaller(boolean isCaller) {
        this.isCaller = isCaller;
    }

    public boolean isP2P() {
        return p2p;
    }

    public void setP2P(boolean p2p) {
        this.p2p = p2p;
    }

    public String getSubject() {
        return subject;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(int windowMode) {
        this.windowMode = windowMode;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(Long connectedTime) {
        this.connectedTime = connectedTime;
    }

    public ArrayList<CallParty> getList() {
        return list;
    }

    public void setList(ArrayList<CallParty> list) {
        this.list = list;
    }

    /**
     * Returns the first party whose name equals the given name; with two parties of the same name,
     * only the first is ever found or changed.
     */
    private CallParty findParty(String name) {
        if (list == null || name == null) {
            return null;
        }
        for (CallParty party : list) {
            if (name.equals(party.name)) {
                return party;
            }
        }
        return null;
    }

    public boolean isUserInCallParties(String name) {
        return findParty(name) != null;
    }

    public void removeUser(String name) {
        CallParty party = findParty(name);
        if (party != null) {
            // Removes only that first matching party, by identity of the found object.
            list.remove(party);
        }
    }

    /**
     * The parties that are in the room now.
     */
    public ArrayList<CallParty> getJoinedUser() {
        // A new list each call, so changing it does not change the call's party list.
        ArrayList<CallParty> joined = new ArrayList<>();
        if (list != null) {
            for (CallParty party : list) {
                if (party.isInRoom()) {
                    joined.add(party);
                }
            }
        }
        return joined;
    }

    public void setUserJoinRoom(String name, boolean inRoom) {
        CallParty party = findParty(name);
        if (party != null) {
            party.setInRoom(inRoom);
        }
    }

    public void setUserOutputAudio(String name, boolean out) {
        CallParty party = findParty(name);
        if (party != null) {
            party.setOutAudio(out);
        }
    }

    public void setUserOutputVideo(String name, boolean out) {
        CallParty party = findParty(name);
        if (party != null) {
            party.setOutVideo(out);
        }
    }

    /**
     * The user left the room: no longer in it, sending nothing, and none of their videos
     * subscribed.
     */
    public void handleUserLeaveEvent(String name) {
        setUserJoinRoom(name, false);
        setUserOutputAudio(name, false);
        setUserOutputVideo(name, false);
        // Going through the iterator lets entries be removed while walking the map; removing
        // through the map itself inside the loop would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> it = subscribedVideos.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(name)) {
                it.remove();
            }
        }
    }

    public void addSubscribedVideoId(String videoId, String ownerName) {
        subscribedVideos.put(videoId, ownerName);
    }

    public void removeSubscribedVideoId(String videoId) {
        subscribedVideos.remove(videoId);
    }

    public boolean isSubscribed(String videoId) {
        return subscribedVideos.containsKey(videoId);
    }

    public boolean isSubscribedByName(String ownerName) {
        return subscribedVideos.containsValue(ownerName);
    }

    public ArrayList<String> getSubscribedIdList() {
        // A copy of the keys, so callers can loop over it while subscriptions are added or
        // removed.
        return new ArrayList<>(subscribedVideos.keySet());
    }

    /**
     * Room id, caller and the parties' names, as a SIP call describes itself in control messages.
     */
    public JSONObject callInfoToJsonObjWithoutNick() {
        JSONObject json = new JSONObject();
        json.put("callId", roomId);
        // The size is only a capacity hint; the array starts empty and gets one object per party,
        // e.g. two parties give two entries with just a name each.
        JSONArray ees = new JSONArray(list.size());
        for (CallParty party : list) {
            JSONObject e = new JSONObject();
            e.put("name", party.name);
            ees.add(e);
        }
        json.put("callees", ees);
        json.put("caller", caller);
        return json;
    }

    @Override
    public String toString() {
        // Includes the whole party list, each party printed by its own toString.
        return "ThreeTeeCall{roomId=" + roomId + ", caller=" + caller + ", status=" + status + ", p2p=" + p2p + ", parties=" + list + "}";
    }
}
