package com.talvario.drivewell.service.aws;

import com.talvario.drivewell.service.CLog;

import java.io.File;

/**
 * A tick data file, named after the time it was started: the digits that end its name before the
 * first dot are the epoch time (seconds, or milliseconds for a 13-digit stamp). Orders oldest
 * first.
 */
public class TickFile implements Comparable<TickFile> {
    public final File file;
    /** Epoch seconds. */
    public final long timestamp;

    private TickFile(File file, long timestamp) {
        this.file = file;
        this.timestamp = timestamp;
    }

    /**
     * @return null when the name holds no time stamp
     */
    public static TickFile fromFile(File file, String tag) {
        String base = file.getName();
        int dot = base.indexOf('.');
        if (dot >= 0) {
            base = base.substring(0, dot);
        }
        int start = base.length();
        while (start > 0 && Character.isDigit(base.charAt(start - 1))) {
            start--;
        }
        // a stamp of up to 13 digits (ms) is kept within a long
        if (start == base.length() || base.length() - start > 13) {
            CLog.w(tag, "not a tick file " + file.getName());
            return null;
        }
        long ts = Long.parseLong(base.substring(start));
        if (ts > 99999999999L) {
            ts /= 1000;
        }
        return new TickFile(file, ts);
    }

    @Override
    public int compareTo(TickFile o) {
        int c = Long.compare(timestamp, o.timestamp);
        return c != 0 ? c : file.getName().compareTo(o.file.getName());
    }

    @Override
    public String toString() {
        return "TickFile [" + file.getName() + ", ts=" + timestamp + "]";
    }
}
