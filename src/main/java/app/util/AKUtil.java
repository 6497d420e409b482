package app.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.Locale;

/**
 * Device helpers: the current language, a colour by resource id, and a root check.
 */
public class AKUtil {

    /**
     * Language tag of the default locale, e.g. "zh-CN" or "en-US" ("en" when it has no country).
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * True for a build signed with test keys or when an su binary lies on one of the usual paths.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
