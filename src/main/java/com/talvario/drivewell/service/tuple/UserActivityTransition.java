package com.talvario.drivewell.service.tuple;

import android.os.SystemClock;

import com.talvario.drivewell.service.Clock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;

/**
 * One activity transition from Play Services: the activity entered or exited, and its age in
 * seconds when it was read. ts is the time it happened. Two transitions are equal when they are
 * the same event: same activity, same direction, same moment.
 */
public class UserActivityTransition extends Tuple {
    public final DetectedActivityType activityType;
    public final UserActivityTransitionType transitionType;
    public final long ageSec;
    private final transient long elapsedRealTimeNanos;

    private UserActivityTransition(long ts, DetectedActivityType activityType, UserActivityTransitionType transitionType,
                                   long ageSec, long elapsedRealTimeNanos) {
        super(ts);
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.ageSec = ageSec;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    /**
     * Null for an event of an unknown activity or transition.
     */
    public static UserActivityTransition create(ActivityTransitionEvent event) {
        UserActivityTransitionType transitionType;
        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            transitionType = UserActivityTransitionType.ENTER;
        } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
            transitionType = UserActivityTransitionType.EXIT;
        } else {
            return null;
        }
        DetectedActivityType activityType = DetectedUserActivity.getActivityType(event.getActivityType());
        if (activityType == DetectedActivityType.UNMATCHED) {
            return null;
        }
        long ageMillis = (SystemClock.elapsedRealtimeNanos() - event.getElapsedRealTimeNanos()) / 1000000L;
        return new UserActivityTransition(Clock.now() - ageMillis, activityType, transitionType,
                ageMillis / 1000L, event.getElapsedRealTimeNanos());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserActivityTransition that = (UserActivityTransition) o;
        return activityType == that.activityType && transitionType == that.transitionType
                && elapsedRealTimeNanos == that.elapsedRealTimeNanos;
    }

    @Override
    public int hashCode() {
        int result = activityType.hashCode();
        result = 31 * result + transitionType.hashCode();
        result = 31 * result + (int) (elapsedRealTimeNanos ^ (elapsedRealTimeNanos >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "UserActivityTransition [" + activityType + " " + transitionType + ", ageSec=" + ageSec + "]";
    }
}
