package com.talvario.drivewell.common;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zone text for reports.
 */
public class TimeZoneUtils {

    /**
     * The device zone's offset from UTC at the given time, daylight saving included, as
     * "+hh:mm" / "-hh:mm".
     */
    public static String getTZStringWithDST(long epochMs) {
        int offsetMinutes = TimeZone.getDefault().getOffset(epochMs) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}
