package com.talvario.drivewell.service.tag;

import android.os.Handler;

import com.talvario.drivewell.service.CLog;

/**
 * Closes a tag connection that stops making progress. schedule arms it for a phase; each kick
 * (a callback from the tag) re-arms it for the same time; cancel disarms it.
 */
class TagWatchdog implements Runnable {
    private static final String TAG = "TagWatchdog";

    private final TagConnectionThread connection;
    private final Handler handler;
    private int timeoutMs;
    private String phase;
    private boolean armed;

    TagWatchdog(TagConnectionThread connection, Handler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    synchronized void schedule(int timeoutMs, String phase) {
        this.timeoutMs = timeoutMs;
        this.phase = phase;
        armed = true;
        handler.removeCallbacks(this);
        handler.postDelayed(this, timeoutMs);
    }

    synchronized void kick(String what) {
        if (armed) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, timeoutMs);
        }
    }

    synchronized void cancel() {
        armed = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!armed) {
                return;
            }
            armed = false;
            CLog.w(TAG, "no progress in " + timeoutMs + " ms, phase " + phase + ": closing " + connection.getTagAddress());
        }
        connection.closeConnection();
    }
}
