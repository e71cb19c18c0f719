// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. Plain: one activity transition that happened.
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {
    private final int mActivityType;
    private final int mTransitionType;
    private final long mElapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        mActivityType = activityType;
        mTransitionType = transitionType;
        mElapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    /** When it happened, on the SystemClock.elapsedRealtimeNanos() clock. */
    public long getElapsedRealTimeNanos() {
        return mElapsedRealTimeNanos;
    }

    @Override
    public String toString() {
        return "ActivityTransitionEvent [" + mActivityType + ", " + mTransitionType + ", " + mElapsedRealTimeNanos + "]";
    }
}
