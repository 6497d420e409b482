package app.chat.utils;

import android.os.Build;

import java.util.Locale;

public class DeviceUtils {

    /** Meizu's Flyme names itself in the display build string. */
    public static boolean isMeizuFlymeOS() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase(Locale.US).contains("flyme");
    }
}
