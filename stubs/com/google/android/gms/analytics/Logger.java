// Stand-in for Google Analytics (com.google.android.gms.analytics), an analytics service: plain. The
// level at or above which hits are logged (0 verbose, 1 info, 2 warning, 3 error).
package com.google.android.gms.analytics;

public class Logger {
    int mLogLevel = 2;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
