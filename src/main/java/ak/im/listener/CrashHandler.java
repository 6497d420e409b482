package ak.im.listener;

import app.chat.utils.AppLogger;

/**
 * The app's uncaught-exception handler: logs the crash with its thread and stack, then hands it on
 * to the handler that was the default when this one was made, so the process still ends as it
 * would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLogger.e("CrashHandler", "uncaught exception in thread " + thread.getId() + "-" + thread.getName(), ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
