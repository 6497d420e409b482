// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): the room's audio (local state only).
package cn.tee3.avd;

import java.util.Map;
import java.util.WeakHashMap;

public class MAudio {
    private static final Map<Room, MAudio> AUDIOS = new WeakHashMap<>();
    private boolean handFree, open, muted;

    public interface Listener {
        void onMicrophoneStatusNotify(Device.DeviceStatus status, String fromId);
        void onAudioLevelMonitorNotify(AudioInfo info);
        void onOpenMicrophoneResult(int result);
        void onCloseMicrophoneResult(int result);
    }

    public static class AudioInfo { }

    public static synchronized MAudio getAudio(Room room) {
        MAudio a = AUDIOS.get(room);
        if (a == null) AUDIOS.put(room, a = new MAudio());
        return a;
    }

    /**
     * The listener is dropped, so microphone calls below only flip local flags and never send the
     * notifications the interface declares.
     */
    public int setListener(Listener listener) { return 0; }
    public boolean isHandFree() { return handFree; }
    public int setHandFree(boolean on) { handFree = on; return 0; }
    public boolean isOpenMicrophone() { return open; }
    public int openMicrophone() { open = true; return 0; }
    public int closeMicrophone() { open = false; return 0; }
    public boolean ismuteMicrophone() { return muted; }
    public int muteMicrophone() { muted = true; return 0; }
    public int unmuteMicrophone() { muted = false; return 0; }
}
