package com.talvario.drivewell.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The log of the whole tree. Every line goes to android.util.Log and, once init has named the
 * folder, to the device log file clog/current.txt. rotate closes that file as clog/clog-<ms>.txt,
 * where it waits for ClogUploader (getRotatedLogs); a file over MAX_FILE_BYTES is rotated by
 * itself, and only the newest MAX_ROTATED_FILES rotated files are kept.
 */
public class CLog {
    static final long MAX_FILE_BYTES = 1024 * 1024;
    static final int MAX_ROTATED_FILES = 10;
    private static final String CURRENT = "current.txt";

    private static File sDir;
    private static Writer sWriter;
    private static long sBytes;
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized void init(Context context) {
        if (sDir == null) {
            File dir = new File(context.getApplicationContext() != null
                    ? context.getApplicationContext().getFilesDir() : context.getFilesDir(), "clog");
            if (dir.isDirectory() || dir.mkdirs()) {
                sDir = dir;
            }
        }
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        write("V", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg, null);
    }

    /** Debug line naming the method it comes from. */
    public static void di(String tag, String method, String msg) {
        d(tag, method + ": " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg, null);
    }

    public static void i(String tag, String method, String msg) {
        i(tag, method + ": " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
        write("W", tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        write("E", tag, msg, t);
    }

    /**
     * Closes the current log file so that it waits for upload. Without force only a file over
     * MAX_FILE_BYTES is rotated; with force any non-empty one is.
     */
    public static synchronized void rotate(boolean force) {
        if (sDir == null) {
            return;
        }
        File current = new File(sDir, CURRENT);
        if (!current.exists() || current.length() == 0 || (!force && current.length() < MAX_FILE_BYTES)) {
            return;
        }
        closeWriter();
        long ts = System.currentTimeMillis();
        File target = new File(sDir, "clog-" + ts + ".txt");
        while (target.exists()) {
            target = new File(sDir, "clog-" + (++ts) + ".txt");
        }
        if (!current.renameTo(target)) {
            Log.w("CLog", "rotate: rename failed");
            return;
        }
        File[] rotated = getRotatedLogs();
        for (int n = 0; n < rotated.length - MAX_ROTATED_FILES; n++) {
            if (!rotated[n].delete()) {
                Log.w("CLog", "rotate: could not delete " + rotated[n]);
            }
        }
    }

    /** The rotated log files waiting for upload, oldest first; none before init. */
    public static synchronized File[] getRotatedLogs() {
        File[] files = sDir == null ? null : sDir.listFiles();
        if (files == null) {
            return new File[0];
        }
        List<File> rotated = new ArrayList<>();
        for (File f : files) {
            if (stampOf(f) >= 0) {
                rotated.add(f);
            }
        }
        Collections.sort(rotated, (a, b) -> Long.compare(stampOf(a), stampOf(b)));
        return rotated.toArray(new File[0]);
    }

    /** The ms stamp in a rotated log's name, or -1 for any other file. */
    private static long stampOf(File f) {
        String name = f.getName();
        if (name.startsWith("clog-") && name.endsWith(".txt")) {
            try {
                return Long.parseLong(name.substring(5, name.length() - 4));
            } catch (NumberFormatException ignored) {
                // not a rotated log
            }
        }
        return -1;
    }

    private static synchronized void write(String level, String tag, String msg, Throwable t) {
        if (sDir == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(sFormat.format(new Date())).append(' ').append(level).append('/').append(tag)
                .append(": ").append(msg).append('\n');
        if (t != null) {
            line.append(Log.getStackTraceString(t)).append('\n');
        }
        try {
            if (sWriter == null) {
                File current = new File(sDir, CURRENT);
                sBytes = current.length();
                sWriter = new FileWriter(current, true);
            }
            sWriter.write(line.toString());
            sWriter.flush();
            sBytes += line.length();
        } catch (IOException e) {
            Log.w("CLog", "write failed", e);
            closeWriter();
            return;
        }
        if (sBytes >= MAX_FILE_BYTES) {
            rotate(false);
        }
    }

    private static void closeWriter() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                Log.w("CLog", "close failed", e);
            }
            sWriter = null;
        }
    }
}
