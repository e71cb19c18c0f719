// Stand-in for Appsee (com.appsee), a session-recording analytics service: plain. Events and screens
// go to the device log only.
package com.appsee;

import android.util.Log;

public class Appsee {
    private static final String TAG = "Appsee";
    private static boolean sStarted;

    public static void start(String apiKey) {
        sStarted = true;
        Log.i(TAG, "session started");
    }

    public static void addEvent(String eventName) {
        if (sStarted) {
            Log.i(TAG, "event " + eventName);
        }
    }

    public static void startScreen(String screenName) {
        if (sStarted) {
            Log.i(TAG, "screen " + screenName);
        }
    }
}
