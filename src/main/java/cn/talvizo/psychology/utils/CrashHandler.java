/*
 * Handles uncaught exceptions by writing a crash report. handleException gathers the app version
 * and Build fields into the shared crashInfo Properties, adds the exception message and stack
 * traces, and appends everything to a report file in external storage. uncaughtException then ends
 * the process. It instead passes the exception to defaultHandler when the report was skipped and a
 * default handler is set.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误报告.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static Object lock = new Object();

    /**
     * 默认的UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Entries are keyed by name, so a later put with the same key replaces the earlier value.
     */
    private Properties crashInfo = new Properties();

    private Context context;
    private String reportFileName = null;

    private CrashHandler() {

    }

    private String getStorageDir(Context context) {
        String dir;
        // From API 30 reports go to the app-specific external files directory; earlier versions
        // use the root of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = context.getExternalFilesDir(null).getAbsolutePath();
        } else {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return dir;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            Log.w("CrashHandler", "handleException --- ex==null");
            // A null throwable counts as handled, so the process is killed without a report.
            return true;
        }
        final String msg = ex.getLocalizedMessage();
        // An exception without a message gets no report, which lets a set default handler take
        // over in uncaughtException.
        if (msg == null) {
            return false;
        }
        // 收集设备信息
        collectDeviceInfo(context);
        // 保存错误报告文件
        saveCrashReport(ex);
        return true;
    }

    /**
     * 保存错误信息到文件中
     */
    private String saveCrashReport(Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Walks the cause chain so that each nested cause's trace is printed after the top-level
        // trace.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = stringWriter.toString();
        printWriter.close();

        crashInfo.put("EXEPTION", ex.getLocalizedMessage());
        crashInfo.put("STACK_TRACE", result);
        try {
            String fullPath = reportFileName;

            // With no reportFileName set, the path falls back to "crash-app" in the storage
            // directory.
            if (TextUtils.isEmpty(fullPath)) {
                String dir = getStorageDir(context);

                fullPath = "";
                if (TextUtils.isEmpty(reportFileName)) {
                    fullPath += dir + "/" + "crash-app";
                } else {
                    fullPath += dir + "/" + reportFileName;
                }
            }
            Log.e("Crash", "file=" + fullPath);
            File file = new File(fullPath);
            file.exists();
            // 保存文件
            FileOutputStream trace = new FileOutputStream(file, true);
            crashInfo.store(trace, "");
            trace.flush();
            trace.close();
            return fullPath;
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occured while writing report file...", e);
        }
        return null;
    }

    /**
     * 收集程序崩溃的设备信息
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                crashInfo.put("versionName", pi.versionName == null ? "not set" : pi.versionName);
                crashInfo.put("versionCode", "" + pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "Error while collect package info", e);
        }

        // Reads every field declared on Build by reflection, such as MODEL and MANUFACTURER.
        // get(null) reads static fields, and any field that cannot be read is logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                crashInfo.put(field.getName(), "" + field.get(null));
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "Error while collect crash info", e);
            }
        }
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Reaches the kill branch whenever handleException returns true or no default handler is
        // set; System.exit with code 10 follows the kill.
        if (!handleException(ex) && defaultHandler != null) {
            // 如果自定义的没有处理则让默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
