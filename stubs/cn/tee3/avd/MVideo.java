// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): the room's video (local state only).
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MVideo {
    private static final Map<Room, MVideo> VIDEOS = new WeakHashMap<>();
    private boolean published;

    public interface Listener {
        void onCameraStatusNotify(Device.DeviceStatus status, String fromId);
        void onCameraDataNotify(int level, String description, String fromId);
        void onPublishCameraNotify(Camera camera);
        void onUnpublishCameraNotify(Camera camera);
        void onSubscribeResult(int result, String fromId);
        void onUnsubscribeResult(int result, String fromId);
        void onPublishLocalResult(int result, String fromId);
        void onUnpublishLocalResult(int result, String fromId);
    }

    public static class Camera extends Device {
        public Camera(String id) { super(id); }
    }

    public static synchronized MVideo getVideo(Room room) {
        MVideo v = VIDEOS.get(room);
        if (v == null) VIDEOS.put(room, v = new MVideo());
        return v;
    }

    /**
     * No camera is ever listed as published, and isSelfDevice always answers false.
     * publishLocalCamera ignores its camera type and only sets the flag, and setListener drops the
     * listener, so no publish results or notifications are sent.
     */
    public List<Camera> getPublishedCameras() { return new ArrayList<>(); }
    public String getOwnerName(String deviceId) { return ""; }
    public boolean isSelfDevice(String deviceId) { return false; }
    public boolean ispublishedLocalCamera() { return published; }
    public int publishLocalCamera(Object cameraType) { published = true; return 0; }
    public int unpublishLocalCamera() { published = false; return 0; }
    public int attachRender(String deviceId, VideoRenderer render) { return 0; }
    public int detachRender(VideoRenderer render) { return 0; }
    public int setListener(Listener listener) { return 0; }
    public int setVideoBitrate(String deviceId, int min, int max) { return 0; }
    public int subscribe(String deviceId) { return 0; }
    public int unsubscribe(String deviceId) { return 0; }
}
