/*
 * Sends every line to Android's log. Writing to the log file only happens once initLogDir has run,
 * and before that, lines reach logcat only. info, warn and error always try the file; verbose and
 * debug do so only after setFileLogging(true). All file writes go through one class-locked method
 * that opens the file, appends one line and closes it.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log wrapper. Every line goes to logcat. Once initLogDir has set the folder, info, warn and error
 * lines are also appended to the log file there (the file the drawer shares); debug and verbose
 * lines only with file logging on.
 */
public class MyLog {

    private static final String LOG_FILE_NAME = "log.txt";

    /**
     * Static and off at start; it affects only verbose and debug.
     */
    private static boolean fileLogging = false;
    /**
     * Null until initLogDir; writeToFile drops the line while it is null.
     */
    private static File logDir;

    public static void setFileLogging(boolean enabled) {
        fileLogging = enabled;
    }

    /**
     * The log folder is "log" in the app's external files dir, or in its internal files dir when
     * no external storage is available.
     */
    public static void initLogDir(Context context) {
        // getExternalFilesDir returns null when shared storage is not available.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        logDir = new File(base, "log");
        if (!logDir.exists()) {
            // The result of mkdirs is ignored; if it fails, the next write raises an IOException,
            // which writeToFile catches.
            logDir.mkdirs();
        }
    }

    public static String getLogPath() {
        // Before initLogDir there is no path, so callers get null.
        if (logDir == null) {
            return null;
        }
        return new File(logDir, LOG_FILE_NAME).getAbsolutePath();
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
        if (fileLogging) {
            writeToFile("V", tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        if (fileLogging) {
            writeToFile("D", tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        writeToFile("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        writeToFile("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        writeToFile("E", tag, msg);
    }

    /**
     * The class lock keeps lines from different threads whole and in the order they were written.
     */
    private static synchronized void writeToFile(String level, String tag, String msg) {
        if (logDir == null) {
            return;
        }
        // Timestamp with milliseconds in the device's default time zone, built fresh for each
        // line.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        FileWriter writer = null;
        try {
            // Appends, and opens and closes the file for each line, so nothing stays open between
            // calls.
            writer = new FileWriter(new File(logDir, LOG_FILE_NAME), true);
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Failures only go to logcat and are never thrown, so a failed write cannot break the
            // caller.
            Log.e("MyLog", "writeToFile: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("MyLog", "writeToFile: " + e.getMessage());
                }
            }
        }
    }
}
