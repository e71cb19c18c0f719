package com.talvario.drivewell.common;

import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers: log-safe shortening, hashing of identifiers, descriptions of intents and lists.
 */
public class StringUtils {
    private static final int SHORTENED_LENGTH = 8;

    /**
     * The device language, e.g. "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The first 8 characters, so identifiers and keys can be logged without revealing them.
     */
    public static String getShortenedString(String s) {
        return getShortenedString(s, SHORTENED_LENGTH);
    }

    public static String getShortenedString(String s, int length) {
        if (s == null || s.length() <= length) {
            return s;
        }
        return s.substring(0, length);
    }

    /**
     * SHA-256 of the UTF-8 text as lower-case hex.
     */
    public static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "#RRGGBB", or "#AARRGGBB" with alpha.
     */
    public static String getColorHEXString(int color, boolean withAlpha) {
        return withAlpha ? String.format(Locale.US, "#%08X", color)
                : String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * The action and extras of an intent, e.g. "com.x.ACTION {a=1, b=true}".
     */
    public static String getString(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" {");
            String sep = "";
            for (String key : extras.keySet()) {
                sb.append(sep).append(key).append('=').append(extras.get(key));
                sep = ", ";
            }
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * The items separated by commas, e.g. "A,B".
     */
    public static String getString(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
