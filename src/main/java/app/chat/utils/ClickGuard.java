/*
 * Flags a call as a fast double click when it follows the previous call by under 500 ms.
 */
package app.chat.utils;

public class ClickGuard {

    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // The first call only records the time.
        if (lastClickTime == 0) {
            lastClickTime = time;
            return false;
        }

        long timeD = time - lastClickTime;
        if (timeD < 500) {
            lastClickTime = time;
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
