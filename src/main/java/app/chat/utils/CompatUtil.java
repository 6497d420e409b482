/*
 * Answers two device questions: whether the running API level reaches a given level, and whether
 * the screen's size class is large or extra large.
 */
package app.chat.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class CompatUtil {

    /** Whether the device runs at least API level apiLevel. */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isTabletScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
