/*
 * Wraps a Play services DetectedActivity as a local activity type plus its confidence.
 * getActivityType maps the known platform constants one to one and returns UNMATCHED for any other
 * value. It logs each unmatched value only once, by remembering it in a static set.
 */
package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.service.CLog;
import com.google.android.gms.location.DetectedActivity;

import java.util.HashSet;
import java.util.Set;

class DetectedUserActivity {
    private static final String TAG = "DetectedUserActivity";
    /**
     * Static and shared across all calls in the process, so an unknown type is logged only the
     * first time it is seen.
     */
    public static Set<Integer> sUnmatchedActivityTypes = new HashSet<>();

    public final DetectedActivityType type;
    public final int confidence;

    private DetectedUserActivity(DetectedActivityType type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    /**
     * Confidence is copied unchanged; only the type goes through getActivityType.
     */
    public static DetectedUserActivity create(DetectedActivity detectedActivity) {
        int confidence = detectedActivity.getConfidence();
        return new DetectedUserActivity(getActivityType(detectedActivity.getType()), confidence);
    }

    static DetectedActivityType getActivityType(int activityType) {
        switch (activityType) {
            case DetectedActivity.TILTING:
                return DetectedActivityType.TILTING;
            case DetectedActivity.STILL:
                return DetectedActivityType.STILL;
            case DetectedActivity.UNKNOWN:
                return DetectedActivityType.UNKNOWN;
            case DetectedActivity.ON_FOOT:
                return DetectedActivityType.ON_FOOT;
            case DetectedActivity.IN_VEHICLE:
                return DetectedActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return DetectedActivityType.ON_BICYCLE;
            case DetectedActivity.WALKING:
                return DetectedActivityType.WALKING;
            case DetectedActivity.RUNNING:
                return DetectedActivityType.RUNNING;
        }
        // Later calls with the same unknown number still return UNMATCHED but log nothing.
        if (!sUnmatchedActivityTypes.contains(activityType)) {
            CLog.e(TAG, "getActivityType: unknown activity type " + activityType);
            sUnmatchedActivityTypes.add(activityType);
        }
        return DetectedActivityType.UNMATCHED;
    }


}
