/*
 * Static formatting helpers for display text: they truncate or round floats to strings, format a
 * Date as a UTC ISO-8601 timestamp through one shared formatter, and build locale-dependent
 * short-date and short-time formatters.
 */
package com.talvario.drivewell.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FrontendUtilities {

    /**
     * Shared by every getFormattedDate call; the static block pins it to UTC so the literal 'Z'
     * suffix is accurate.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String toStringWithMaxDecimalPlaces(float number, int maxDecimalDigits) {
        if (maxDecimalDigits == 0) {
            return String.valueOf((long)number); // Avoid decimal point
        } else {
            double factor = Math.pow(10, maxDecimalDigits);
            // Truncates toward zero rather than rounding: 3.789f with 2 digits gives (long)378.9 =
            // 378, then 378 / 100.0 prints "3.78".
            return String.valueOf((long)(number * factor) / factor);
        }
    }

    public static String roundToString(float number) {
        return "" + Math.round(number);
    }

    public static String getFormattedDate(Date dateTime) {
        return df.format(dateTime);
    }

    public static DateFormat getShortDateFormatter() {
        Locale locale = Locale.getDefault();
        if(locale.getCountry().equals("JP"))
            return new SimpleDateFormat("MMM dd\u65e5", locale);
        else
            return new SimpleDateFormat("MMM dd", locale);
    }

    public static DateFormat getTimeDateFormatter() {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }
}
