// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): a conference room. Joining
// needs the conference service, so the join result reports failure.
package cn.tee3.avd;

import java.util.HashMap;
import java.util.Map;

public class Room {
    private static final Map<String, Room> ROOMS = new HashMap<>();
    private final String roomId;

    public enum ConnectionStatus { connecting, connected, connectFailed }
    public enum Option { ro_media_use_dtls, ro_video_mixerdata_callback_format }

    public interface JoinResultListener {
        void onJoinResult(int result);
    }

    public interface Listener {
        void onJoinResult(int result);
        void onLeaveIndication(int reason, String fromId);
        void onPublicData(byte[] data, int len, String fromId);
        void onPrivateData(byte[] data, int len, String fromId);
        void onAppDataNotify(String key, String value);
        void onRoomStatusNotify(RoomInfo.RoomStatus status);
        void onConnectionStatus(ConnectionStatus status);
    }

    private Room(String roomId) { this.roomId = roomId; }

    /**
     * Gives null for a null id, and otherwise the same Room for each id; rooms are kept in a
     * static map for the life of the JVM.
     */
    public static synchronized Room obtain(String roomId) {
        if (roomId == null) return null;
        Room r = ROOMS.get(roomId);
        if (r == null) ROOMS.put(roomId, r = new Room(roomId));
        return r;
    }

    public String getRoomId() { return roomId; }

    /**
     * User and password are ignored, and the join always fails with ERR_NO_SERVICE, posted on the
     * main looper.
     */
    public int join(User user, String password, JoinResultListener listener) {
        if (listener != null) AVDEngine.post(() -> listener.onJoinResult(AVDEngine.ERR_NO_SERVICE));
        return 0;
    }

    public int leave(int reason) { return 0; }
    public int setListener(Listener listener) { return 0; }
    public int setOption(Option option, String value) { return 0; }
}
