// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): the engine. Its local
// init succeeds; scheduling a room needs the conference service, which is not there.
package cn.tee3.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AVDEngine {
    public static final int ERR_NO_SERVICE = -1;
    private static final AVDEngine INSTANCE = new AVDEngine();
    private Listener listener;

    public interface Listener {
        void onInitResult(int result);
        void onUninitResult(int reason);
        void onCancelRoomResult(int result, String roomId);
        void onGetRoomResult(int result, RoomInfo roomInfo);
        void onScheduleRoomResult(int result, String roomId);
        void onFindRoomsResult(int result, List<RoomInfo> list);
    }

    public enum Option { eo_camera_mode_frontback, eo_camera_capability_default, eo_video_codec_priority, eo_data_channel_tcp_priority }

    public static AVDEngine instance() {
        return INSTANCE;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The server and both keys are ignored, and success (0) is reported later on the main looper,
     * so no conference service is contacted.
     */
    public int init(Context context, Listener listener, String server, String accessKey, String secretKey) {
        this.listener = listener;
        post(() -> listener.onInitResult(0));
        return 0;
    }

    /**
     * This uses the listener stored by init, so nothing is reported before init; after it, the
     * result is always ERR_NO_SERVICE with the room id taken from info.
     */
    public int scheduleRoom(RoomInfo info) {
        Listener l = listener;
        if (l != null) post(() -> l.onScheduleRoomResult(ERR_NO_SERVICE, info.getRoomId()));
        return 0;
    }

    public int setDumpFile(String file) { return 0; }
    public int setLogParams(String params, String file) { return 0; }
    public int setOption(Option option, String value) { return 0; }
}
