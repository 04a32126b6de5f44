/*
 * Installs itself as the process-wide handler for uncaught exceptions. init must run once with the
 * Application before any crash that should be recorded. It keeps the handler found there and calls
 * it after writing. Each file holds a header with time, package, Android release and model, then
 * the thread name and the stack trace.
 */
package com.eltetia.dynaConnect.util.logcat;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception, with its stack trace, to a file in the logcat folder on
 * external storage, then hands it on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Application app;

    public void init(Application application) {
        app = application;
        // Read before the set below; reading it afterwards would return this handler, and the
        // final call would then loop into itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Config.LOGCAT is joined to the storage root as plain text, so it must carry its own
            // leading slash.
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Config.LOGCAT);
            dir.mkdirs();
            // Locale.US keeps the digits ASCII in any device language. Names resolve to the
            // second, and FileWriter overwrites, so two crashes in one second share one file.
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".log")))) {
                pw.println(time + " " + app.getPackageName() + " Android " + Build.VERSION.RELEASE + " " + Build.MODEL);
                pw.println("thread: " + thread.getName());
                ex.printStackTrace(pw);
            }
        } catch (Exception e) {
            // A failed write, such as one with no storage access, is only logged, so the crash
            // still reaches the earlier handler.
            Logs.e("crash log not written: " + e);
        }
        // With no earlier handler the method simply returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
