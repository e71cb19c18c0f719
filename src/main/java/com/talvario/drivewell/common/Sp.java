package com.talvario.drivewell.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talvario.drivewell.service.CLog;

import java.util.Date;
import java.util.TimeZone;

/**
 * The general preferences of the SDK and app ("CMT_prefs"). get(Context) must be called once
 * before get(); objects are stored as JSON strings.
 */
public class Sp {
    private static final String PREF_FILE = "CMT_prefs";

    private static Context sContext;
    private static SharedPreferences sPrefs;
    private static Gson sGson;

    /**
     * The preferences of the given context's application (a new application, as in each test,
     * gets its own).
     */
    public static synchronized SharedPreferences get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sPrefs == null || app != sContext) {
            sContext = app;
            sPrefs = app.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    public static synchronized SharedPreferences get() {
        if (sPrefs == null) {
            throw new IllegalStateException("Sp.get(Context) has not been called");
        }
        return sPrefs;
    }

    private static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(TimeZone.class, new TimeZoneSerializer())
                    .registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer())
                    .create();
        }
        return sGson;
    }

    public static void putSharedPreference(String key, long value, String tag) {
        CLog.i(tag, "pref " + key + "=" + value);
        get().edit().putLong(key, value).apply();
    }

    public static void putSharedPreference(String key, float value, String tag) {
        CLog.i(tag, "pref " + key + "=" + value);
        get().edit().putFloat(key, value).apply();
    }

    public static void putSharedPreferenceInt(String key, int value, String tag) {
        CLog.i(tag, "pref " + key + "=" + value);
        get().edit().putInt(key, value).apply();
    }

    public static void deleteSharedPreference(String key, String tag) {
        CLog.i(tag, "pref " + key + " deleted");
        get().edit().remove(key).apply();
    }

    /**
     * Adds the removal to the caller's editor, which the caller applies.
     */
    public static void deleteSharedPreference(SharedPreferences.Editor editor, String key, String tag) {
        CLog.i(tag, "pref " + key + " deleted");
        editor.remove(key);
    }

    public static <T> void save(String key, T value, Class<T> type, String tag) {
        SharedPreferences.Editor editor = get().edit();
        save(editor, key, value, type, tag);
        editor.apply();
    }

    /**
     * Adds the object as JSON to the caller's editor, which the caller applies.
     */
    public static <T> void save(SharedPreferences.Editor editor, String key, T value, Class<T> type, String tag) {
        String json = getGson().toJson(value, type);
        CLog.i(tag, "pref " + key + "=" + json);
        editor.putString(key, json);
    }

    /**
     * The stored object, or null if there is none or it cannot be read.
     */
    public static <T> T load(String key, Class<T> type, String tag) {
        String json = get().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return getGson().fromJson(json, type);
        } catch (RuntimeException e) {
            CLog.e(tag, "load " + key + " " + json, e);
            return null;
        }
    }
}
