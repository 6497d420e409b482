/*
 * Converts between dp and px by multiplying or dividing by the display density and adding 0.5
 * before truncation. For example, 10 dp at density 2.75 gives 27.5 + 0.5, which is 28 px.
 */
package app.chat.utils;

import android.content.Context;

import app.AppContext;

/**
 * dp and px conversions by the display's density.
 */
public class DensityUtils {

    private static float density() {
        return AppContext.get().getResources().getDisplayMetrics().density;
    }

    public static int dip2px(float dp) {
        return (int) (dp * density() + 0.5f);
    }

    public static int px2dip(float px) {
        return (int) (px / density() + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
