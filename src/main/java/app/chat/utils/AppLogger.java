/*
 * Filters log calls by one static level and passes those that get through to the LogManager
 * buffer, which LogcatHelper reads back and writes to files. Each short-named method checks its
 * own threshold, then hands over the tag, the message and a label made of a level letter plus the
 * calling thread's id and name. The Throwable overloads append the throwable's string form to the
 * message, and the long-named methods only delegate to the short ones.
 */
package app.chat.utils;

import app.im.sdk.manager.LogManager;

public class AppLogger {
  /**
   * Higher means more output: V needs 5, D 4, I 3, W 2 and E 1, so the default 6 lets everything
   * through and 0 or below drops it all.
   */
  private static int logLevel = 6;

  public static void setLogLevel(int logLevel) {
    AppLogger.logLevel = logLevel;
  }

  public static int getLogLevel() {
    return logLevel;
  }

  public static void v(String tag, String msg) {
    if (logLevel >= 5) {
      LogManager.getInstance().writeToBuffer(tag, msg, "V-" + threadInfo());
    }
  }

  /**
   * For thread id 1 named main this gives "1-main", so a verbose line is labelled "V-1-main".
   */
  private static String threadInfo() {
    return Thread.currentThread().getId() + "-" + Thread.currentThread().getName();
  }

  public static void v(String tag, String msg, Throwable t) {
    if (logLevel >= 5) {
      LogManager.getInstance().writeToBuffer(tag, msg + t, "V-" + threadInfo());
    }
  }

  public static void v(String tag, Throwable t) {
    AppLogger.v(tag, "", t);
  }

  public static void d(String tag, String msg) {
    if (logLevel >= 4) {
      LogManager.getInstance().writeToBuffer(tag, msg, "D-" + threadInfo());
    }
  }

  public static void d(String tag, String msg, Throwable t) {
    if (logLevel >= 4) {
      LogManager.getInstance().writeToBuffer(tag, msg + t, "D-" + threadInfo());
    }
  }

  public static void d(String tag, Throwable t) {
    AppLogger.d(tag, "", t);
  }

  public static void i(String tag, String msg) {
    if (logLevel >= 3) {
      LogManager.getInstance().writeToBuffer(tag, msg, "I-" + threadInfo());
    }
  }

  public static void w(String tag, String msg) {
    if (logLevel >= 2) {
      LogManager.getInstance().writeToBuffer(tag, msg, "W-" + threadInfo());
    }
  }

  public static void w(String tag, String msg, Throwable t) {
    if (logLevel >= 2) {
      LogManager.getInstance().writeToBuffer(tag, msg + t, "W-" + threadInfo());
    }
  }

  public static void w(String tag, Throwable t) {
    AppLogger.w(tag, "", t);
  }

  public static void e(String tag, String msg) {
    if (logLevel >= 1) {
      LogManager.getInstance().writeToBuffer(tag, msg, "E-" + threadInfo());
    }
  }

  public static void e(String tag, String msg, Throwable t) {
    if (logLevel >= 1) {
      LogManager.getInstance().writeToBuffer(tag, msg + t, "E-" + threadInfo());
    }
  }

  public static void e(String tag, Throwable t) {
    AppLogger.e(tag, "", t);
  }

  public static void debug(String tag, String msg) {
    d(tag, msg);
  }

  public static void info(String tag, String msg) {
    i(tag, msg);
  }

  public static void warn(String tag, String msg) {
    w(tag, msg);
  }

  public static void error(String tag, String msg) {
    e(tag, msg);
  }
}
