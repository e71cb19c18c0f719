// Stand-in for Google Play services location (com.google.android.gms.location): a host service on the
// phone, not served by a registry. Plain: the transitions an intent carries (Serializable extra
// EXTRA_ACTIVITY_TRANSITION_RESULT).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult implements Serializable {
    static final String EXTRA_ACTIVITY_TRANSITION_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final ArrayList<ActivityTransitionEvent> mEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_TRANSITION_RESULT) instanceof ActivityTransitionResult;
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_TRANSITION_RESULT) : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return mEvents;
    }
}
