// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): shared screens (none without the service).
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.List;

public class MScreen {
    public interface Listener {
        void onScreenStatusNotify(Device.DeviceStatus status, String fromId);
        void onScreenDataNotify(int level, String description, String fromId);
        void onPublishScreenNotify(ScreenWindow screen);
        void onUnpublishScreenNotify(ScreenWindow screen);
        void onSubscribeResult(int result, String fromId);
        void onUnsubscribeResult(int result, String fromId);
    }

    public static class ScreenWindow extends Device {
        public ScreenWindow(String id) { super(id); }
    }

    /**
     * A new object is built on each call, unlike getAudio and getVideo here, so nothing is kept
     * per room.
     */
    public static MScreen getScreen(Room room) { return new MScreen(); }

    public List<ScreenWindow> getPublishedScreens() { return new ArrayList<>(); }
    public int setListener(Listener listener) { return 0; }
    public int subscribe(String id) { return 0; }
    public int unsubscribe(String id) { return 0; }
}
