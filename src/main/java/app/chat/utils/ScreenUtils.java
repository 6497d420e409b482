package app.chat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.regex.Pattern;

import app.AppContext;

/**
 * Screen metrics of the app's display, the phone-number pattern for links in messages, and the
 * app's signing certificate.
 */
public class ScreenUtils {

    /** Phone numbers in message text: 7 to 15 digits, optionally after a '+'. */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d{7,15}");

    private static Resources res() {
        return AppContext.get().getResources();
    }

    public static int screenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return res().getDisplayMetrics().heightPixels;
    }

    @SuppressLint({"InternalInsetResource", "DiscouragedApi"})
    public static int getStatusBarHeight() {
        int id = res().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res().getDimensionPixelSize(id) : 0;
    }

    public static Pattern getPattern() {
        return PHONE;
    }

    /** The package's signing certificate as hex, or "" when it can not be read. */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String packageName) {
        try {
            @SuppressLint("PackageManagerGetSignatures")
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return info.signatures[0].toCharsString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.w("ScreenUtils", "no package " + packageName);
        }
        return "";
    }
}
