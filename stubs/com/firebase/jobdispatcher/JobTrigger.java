// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): when a
// job may run, as a window of seconds after it is scheduled. A window of 0..0 means now.
package com.firebase.jobdispatcher;

public final class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public int getWindowStart() {
        return windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }
}
