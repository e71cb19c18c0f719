package com.talvario.drivewell.service;

/**
 * Wall-clock time in epoch ms, corrected by the offset to the app server's clock once a server
 * response has carried its time (X-Cmt-Timestamp, epoch ms).
 */
public class Clock {
    private static volatile long sServerOffsetMillis = 0;

    public static long now() {
        return System.currentTimeMillis() + sServerOffsetMillis;
    }

    public static void setTimeFromServer(long serverMillis) {
        sServerOffsetMillis = serverMillis - System.currentTimeMillis();
    }
}
