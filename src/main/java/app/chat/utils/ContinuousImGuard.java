/*
 * Flags a message as a repeat when it equals the previous one and arrives under one second later,
 * using static state shared by all callers.
 */
package app.chat.utils;

public class ContinuousImGuard {

    private static long lastImTime;
    private static String lastImContent;

    public static boolean isContinuousIm(String imContent) {
        long time = System.currentTimeMillis();
        if (lastImTime == 0) {
            lastImTime = time;
            lastImContent = imContent;
            return false;
        }

        long timeD = time - lastImTime;
        if (timeD < 1000 && lastImContent.equals(imContent)) {
            AppLogger.i("ContinuousIMCheck", "time space :" + timeD);
            lastImTime = time;
            lastImContent = imContent;
            return true;
        }
        // Every call, repeat or not, becomes the reference for the next.
        lastImTime = time;
        lastImContent = imContent;
        return false;
    }

}
