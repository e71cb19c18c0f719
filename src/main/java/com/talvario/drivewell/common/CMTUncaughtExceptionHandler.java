/*
 * Installs a process-wide default handler for uncaught exceptions. It logs the thread name,
 * exception message and stack trace through CLog, then ends the process. install uses a static
 * flag, so repeated calls in one process set the handler only once. setInstallOnServiceStart
 * records a separate boolean flag in a private preferences file.
 */
package com.talvario.drivewell.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvario.drivewell.service.CLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CMTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static boolean sInstalled = false;
    private static final String PREF_FILE_KEY = "UncaughtExHandler_prefs";
    private static final String INSTALL_ON_START_KEY = "install_on_startup";
    private static final String TAG = "CMTUncaughtExceptionHandler";

    public CMTUncaughtExceptionHandler() {
        Log.v("CMTUncaughtExHandler", "installing");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String threadName = "";
        if (thread != null) {
            threadName = thread.getName();
        }
        String details = "";
        if (ex != null) {
            StringWriter string_writer = new StringWriter();
            PrintWriter print_writer = new PrintWriter(string_writer);
            ex.printStackTrace(print_writer);
            details = " ex.message = " + ex.getMessage();
            details += " stack =" + string_writer.toString();
        }
        String full_report = "Thread name = " + threadName + details;

        // Break up string if too long
        int i = 0;
        // Logs the report in 1000-character slices. A 2500-character report gives slices 0-1000,
        // 1000-2000 and 2000-2500; a length that is an exact multiple of 1000 ends with one empty
        // slice.
        while (i <= (full_report.length() / 1000)) {
            int start = i * 1000;
            i++;
            int end = i * 1000;
            if (end > full_report.length()) {
                end = full_report.length();
            }
            CLog.e(TAG, full_report.substring(start, end));
        }
        try {
            // Waits five seconds, then exits with status 1; an interrupt only shortens the wait.
            Thread.sleep(5000);
        } catch (InterruptedException ie) {
            //squelch
        }
        System.exit(1);
    }

    public static void install() {
        if (!sInstalled) {
            CLog.i(TAG, "installing handler");
            Thread.setDefaultUncaughtExceptionHandler(new com.talvario.drivewell.common.CMTUncaughtExceptionHandler());
            sInstalled = true;
        }
    }

    public static void setInstallOnServiceStart(boolean install, Context context) {
        SharedPreferences prefs = getPrefs(context);
        boolean cur_state = prefs.getBoolean(INSTALL_ON_START_KEY, false);
        // Writes only when the stored value differs, so repeating the same value causes neither a
        // write nor a log line.
        if (cur_state != install) {
            CLog.i(TAG, "setInstallOnServiceStart " + install);
            prefs.edit().putBoolean(INSTALL_ON_START_KEY, install).apply();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return
                        context.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
    }
}
