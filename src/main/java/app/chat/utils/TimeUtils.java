package app.chat.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ak.application.AKApplication;
import app.AppContext;
import app.im.sdk.manager.AppConfigManager;

/**
 * Time helpers. Message times are text in {@link #DEFAULT_FORMAT}; "right" time is the clock
 * corrected by the internet time that {@link #initTimeRecorder()} fetches (see InternetTimeSync).
 */
public class TimeUtils {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static AKApplication app() {
        Context c = AppContext.get();
        Context a = c == null ? null : c.getApplicationContext();
        return a instanceof AKApplication ? (AKApplication) a : null;
    }

    /** The local clock. */
    public static long getCurDateLong() {
        return System.currentTimeMillis();
    }

    /** The clock corrected by the internet time once that is known, the local clock before. */
    public static long getRightTime() {
        AKApplication app = app();
        return app == null ? getCurDateLong() : app.getRightTime();
    }

    public static boolean isInternetTimeRight() {
        AKApplication app = app();
        return app != null && app.isInternetTimeRight();
    }

    /** Fetches the internet time (three tries, 3 s apart) and hands it to the application. */
    public static void initTimeRecorder() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            long t = AppConfigManager.getInstance().getInternetTime();
            if (t > 0) {
                AKApplication app = app();
                if (app != null) {
                    app.initInternetTime(t);
                }
                return;
            }
            Thread.sleep(3000);
        }
    }

    public static String getCurDateStr() {
        return getCurDateStr(DEFAULT_FORMAT);
    }

    public static String getCurDateStr(String pattern) {
        return format(getRightTime(), pattern);
    }

    public static String getDate(long time) {
        return format(time, DEFAULT_FORMAT);
    }

    public static String getFullDate(long time) {
        return format(time, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String getMillon(long time) {
        return format(time, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String getHM(long time) {
        return format(time, "HH:mm");
    }

    public static String getMDHM(long time) {
        return format(time, "MM-dd HH:mm");
    }

    public static String getDay(long time) {
        return format(time, "yyyy-MM-dd");
    }

    public static String getDay2(long time) {
        return format(time, "yyyy.MM.dd");
    }

    public static String getyyyyMMdd(Context context, long time) {
        return format(time, "yyyy-MM-dd");
    }

    public static String getFormatedTopicTime(Context context, long time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    /** Milliseconds of a text time, or 0 when it does not parse. */
    public static long str2Long(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            AppLogger.w("TimeUtils", "bad time " + time + " for " + pattern);
            return 0;
        }
    }

    public static Date str2Date(String time) {
        return new Date(str2Long(time, DEFAULT_FORMAT));
    }

    /** The milliseconds of a text time in the default format, as text. */
    public static String dateToStr(String time) {
        return String.valueOf(str2Long(time, DEFAULT_FORMAT));
    }

    public static boolean isTheSameDay(Long a, Long b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** A call length in seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String getCallDurHms(long seconds) {
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** An audio length in seconds as 12". */
    public static String getAudioDur(int seconds) {
        return seconds + "\"";
    }
}
