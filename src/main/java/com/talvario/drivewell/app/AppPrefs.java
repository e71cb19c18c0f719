package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's UI preferences: the same "UI_prefs" file that DwApplication opens. get(Context) must be
 * called once (AppModelActivity does) before get().
 */
public class AppPrefs {
    private static Context sContext;
    private static SharedPreferences sPrefs;

    /**
     * The preferences of the given context's application; a new application gets its own.
     */
    public static synchronized SharedPreferences get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sPrefs == null || app != sContext) {
            sContext = app;
            sPrefs = app.getSharedPreferences(DwApplication.APP_PREFS_KEY, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    public static synchronized SharedPreferences get() {
        if (sPrefs == null) {
            throw new IllegalStateException("AppPrefs.get(Context) has not been called");
        }
        return sPrefs;
    }
}
