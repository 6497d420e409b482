/*
 * Copies lines from the LogManager buffer into timestamped files under the global log directory
 * and prunes old files. Building the singleton runs init, which parses the times in existing
 * normal-*.log names into static state and deletes files more than seven days older than the
 * newest one. start launches a LogDumpThread that reads the buffer line by line, prefixes each
 * line with the current time and writes it to the current file, opening a new file every hour.
 * File names are made and parsed with the same yyyy-MM-dd-HH-mm-ss pattern, which is how pruning
 * finds them again.
 */
package app.chat.utils;

import ak.application.AKApplication;
import app.im.sdk.manager.LogManager;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateUtils;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LogcatHelper {
  private static LogcatHelper instance;
  private static String logPath;
  private LogDumpThread dumpThread = null;
  private String lastLogFileName = null; // 上次操作的记录文件
  /**
   * Kept across thread restarts: while it is set, a new LogDumpThread appends to this file instead
   * of opening a new one.
   */
  private String currentLogFileName = null; //本次操作的记录文件
  /**
   * Set in listLogFileDates and reused by deleteOldLogs to rebuild file names, so deletion depends
   * on listing having run first.
   */
  private static SimpleDateFormat dateFormat;
  private static List<Date> logFileDates;

  public void init() {
    try {
      logPath = FileUtils.getGlobalLogPath();
      if (!TextUtils.isEmpty(logPath)) FileUtils.createDir(new File(logPath));

      List<Date> dates = listLogFileDates(logPath);
      List<Date> needDeleteDates = filterOldFileDates(dates);
      deleteOldLogs(logPath, needDeleteDates);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private LogcatHelper() {
    init();
  }

  public static LogcatHelper getInstance() {
    if (instance == null) {
      instance = new LogcatHelper();
    }
    return instance;
  }

  public void start() {
    if (dumpThread == null) {
      dumpThread = new LogDumpThread();
    }
    // A thread kept from an earlier start is started again, and Thread.start on a thread that has
    // already started throws IllegalThreadStateException, so each start needs a stop before it.
    dumpThread.start();
  }

  public void stop() {
    if (dumpThread != null) {
      // Only clears the flag: the thread ends when its blocking readLine next returns, and the
      // reference is dropped so the next start builds a fresh thread.
      dumpThread.stopDumping();
      dumpThread = null;
    }
  }

  private class LogDumpThread extends Thread {

    private Process logProcess;
    private BufferedReader logReader;
    private volatile boolean running;
    private FileOutputStream logStream;
    private long lastRotateTime;

    public LogDumpThread() {
      logReader = null;
      logStream = null;
      running = true;
      lastRotateTime = System.currentTimeMillis();
    }

    private void stopDumping() {
      running = false;
    }

    @Override
    public void run() {
      try {
        while (logPath == null) sleep(1000L);
        String logPathDir = logPath;
        try {
          // A name left by an earlier thread means this is a restart after an error, so that file
          // is reopened in append mode; otherwise a new file is created and both names point to
          // it.
          if (currentLogFileName != null) {
            logStream = new FileOutputStream(logPathDir + currentLogFileName, true);
          } else {
            lastLogFileName = genLogFileName();
            currentLogFileName = lastLogFileName;
            logStream = new FileOutputStream(new File(logPathDir, lastLogFileName));
          }
        } catch (Exception e) {
          // If opening fails, logStream stays null, and lines are still read but dropped by the
          // null check further down.
          e.printStackTrace();
        }
        Thread.currentThread().setName("Logcat-W");
        LogManager.getInstance().init();
        logReader = LogManager.getInstance().getBufferedReader();
        AppLogger.i("LogcatHelper", "check app-version-code:" + AKApplication.getAppVersionCode());
        // Ends when the flag is cleared or when readLine returns null at the end of the buffer;
        // empty lines are skipped.
        do {
          if (!running) break;
          String line;
          if ((line = logReader.readLine()) != null) {
            if (!running) break;
            if (line.length() == 0) continue;
            if (logStream != null) {
              long now = System.currentTimeMillis();
              // start a new log file every hour
              if (now - lastRotateTime > DateUtils.HOUR_IN_MILLIS) {
                rotateLogFile();
              }
              // Each line is flushed at once, so the file holds everything up to the last line
              // written.
              logStream.write((TimeUtils.getCurDateStr() + "  " + line + "\n").getBytes());
              logStream.flush();
            }
            continue;
          }
          break;
        } while (true);
      } catch (Exception e) {
        e.printStackTrace();
        AppLogger.i("LogcatHelper", "logdumper thread,branch,encounter exception when writing log file");
        // After a pause a new thread replaces this one unless logging was stopped.
        // currentLogFileName is kept, so writing resumes in the same file.
        try {
          sleep(5000L);
          closeLogStream();
          if (running) {
            LogcatHelper.instance.stop();
            LogcatHelper.instance.start();
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      } finally {
        if (logProcess != null) {
          logProcess.destroy();
          logProcess = null;
        }
        if (logReader != null) {
          try {
            logReader.close();
            logReader = null;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (logStream != null) {
          try {
            logStream.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
          logStream = null;
        }
      }
      return;
    }

    private void rotateLogFile()
        throws IOException {
      // The time is reset first so the next hour counts from now; both names are updated so a
      // restart after an error appends to this newest file.
      lastRotateTime = System.currentTimeMillis();
      logStream.close();
      logStream = null;
      lastLogFileName = genLogFileName();
      currentLogFileName = lastLogFileName;
      logStream = new FileOutputStream(new File(logPath, lastLogFileName));
    }

    private void closeLogStream()
        throws IOException {
      lastRotateTime = System.currentTimeMillis();
      if (logStream != null) {
        logStream.close();
        logStream = null;
      }
    }
  }

  @SuppressLint("SimpleDateFormat")
  private static List<Date> listLogFileDates(String path) {
    File f = new File(path);
    String fileNames[];
    // When path is not a directory, the list from an earlier call is returned, or null on the
    // first call, which filterOldFileDates turns into an empty list.
    if (!f.isDirectory()) {
      AppLogger.i("LogcatHelper", "This is not directory!");
    } else {
      AppLogger.i("LogcatHelper", "This is directory!");
      fileNames = f.list();
      AppLogger.i("LogcatHelper", "check file list :" + fileNames);
      dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
      logFileDates = new ArrayList();
      String names[] = fileNames;
      int count = names.length;
      for (int index = 0; index < count; index++) {
        String fileName = names[index];
        File file = new File(path + "\\" + fileName);
        if (!file.isDirectory()) {
          // Takes the text between the first '-' and the first '.', so "normal-<time>.log" yields
          // the timestamp that genLogFileName wrote; names that fail to parse are skipped.
          int start = file.getName().indexOf("-") + 1;
          int end = file.getName().indexOf(".");
          if (start == -1 || end == -1 || start > end) continue;
          try {
            Date date = dateFormat.parse(file.getName().substring(start, end));
            logFileDates.add(date);
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
      }

    }
    return logFileDates;
  }

  // returns the dates lying more than 7 days before the newest one
  private static List<Date> filterOldFileDates(List<Date> list) {
    if (list == null) {
      return new ArrayList();
    }
    Collections.sort(list);
    Calendar calendar = new GregorianCalendar();
    Calendar nowCal = new GregorianCalendar();
    List filterDates = new ArrayList();
    if (list.size() < 1) {
      return filterDates;
    }
    // Ages are measured from the newest file, not from the clock; Calendar field 1 is YEAR and 6
    // is DAY_OF_YEAR.
    nowCal.setTime(list.get(list.size() - 1));
    int currentYear = nowCal.get(1);
    for (int i = 0; i < list.size(); i++) {
      calendar.setTime(list.get(i));
      int dayDiff = nowCal.get(6) - calendar.get(6);
      // For an earlier year, that year's day count is added until the years match: newest on day 3
      // and file on day 364 of a 365-day year gives 3 - 364 + 365 = 4, so the file is kept.
      if (calendar.get(1) != currentYear)
        do {
          dayDiff += calendar.getActualMaximum(6);
          calendar.add(1, 1);
        } while (calendar.get(1) != currentYear);
      if (dayDiff > 7) {
        filterDates.add(list.get(i));
      }
      calendar.clear();
    }
    return filterDates;
  }

  private static void deleteOldLogs(String path, List<Date> deleteList) {
    String dateStr;
    File file;
    for (int i = 0; i < deleteList.size(); i++) {
      dateStr = dateFormat.format(logFileDates.get(i));
      String fileNamePath = path + "normal-" + dateStr + ".log";
      AppLogger.i("LogcatHelper", "NeedDeleteFile :" + fileNamePath);
      file = new File(fileNamePath);
      // The first name that is not an existing file ends the method, skipping the remaining
      // entries and the final log line.
      if (!file.isFile() || !file.exists()) return;
      file.delete();
    }
    AppLogger.i("LogcatHelper", "delete log ok");
  }

  public static String genLogFileName() {
    return "normal-" + TimeUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss") + ".log";
  }
}
