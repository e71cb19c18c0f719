/*
 * Formats bytes for logs as a length prefix plus comma-terminated two-digit lowercase hex; a byte
 * of -1 prints as ff, and an empty array gives Length=0,Data=.
 */
package com.talvario.drivewell.service;

import java.util.Locale;

public class HexDump {

    /** return e.g. Length=4,Data=7c,38,0d,04, */
    public static String formatBytes(byte[] bytes) {
        String ret = "Length=" + bytes.length + ",Data=";
        for (int i = 0; i < bytes.length; i++) {
            ret += String.format(Locale.US, "%02x,", bytes[i]);
        }
        return ret;
    }
}
