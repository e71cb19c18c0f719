// Stand-in for Google Analytics (com.google.android.gms.analytics), an analytics service: plain. A
// tracker writes each hit, with the current screen name, to the device log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    private final String mTrackingId;
    private final Logger mLogger;
    private String mScreenName;
    private boolean mExceptionReporting;

    Tracker(String trackingId, Logger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }

    public void send(Map<String, String> params) {
        if (mLogger.mLogLevel <= 1) {
            Log.i(TAG, mTrackingId + " screen=" + mScreenName + " " + params);
        }
    }
}
