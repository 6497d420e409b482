package org.pjsip.pjsua2.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * Settings of the many-to-many video conference engine: the camera that is published, the
 * capture resolution, the preferred video codec and whether the data channel prefers TCP.
 * They live in the "n2m_setting" preferences; a value never stored there takes its default.
 */
public class N2MSetting {
    private static final String PREFS = "n2m_setting";
    private static final String KEY_CAMERA = "camera_type";
    private static final String KEY_RESOLUTION = "video_resolution";
    private static final String KEY_CODEC = "video_codec";
    private static final String KEY_TCP = "data_channel_tcp";

    private static final N2MSetting INSTANCE = new N2MSetting();

    private SharedPreferences prefs;

    public static N2MSetting getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The camera to publish, as a Camera.CameraInfo facing (front unless stored otherwise).
     */
    public int getCurrCameraType() {
        return prefs == null ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : prefs.getInt(KEY_CAMERA, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** Capture resolution, "width x height". */
    public String getVideoResolutionOption() {
        return get(KEY_RESOLUTION, "640x480");
    }

    public String getVideoCodecOption() {
        return get(KEY_CODEC, "h264");
    }

    /** "true" when the data channel should prefer TCP. */
    public String getDataChannelNetOption() {
        return get(KEY_TCP, "false");
    }

    private synchronized String get(String key, String def) {
        return prefs == null ? def : prefs.getString(key, def);
    }
}
