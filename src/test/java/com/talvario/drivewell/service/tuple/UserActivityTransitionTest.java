package com.talvario.drivewell.service.tuple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserActivityTransitionTest {
    private static ActivityTransitionEvent event(int activity, int transition, long secondsAgo) {
        return new ActivityTransitionEvent(activity, transition,
                SystemClock.elapsedRealtimeNanos() - secondsAgo * 1000_000_000L);
    }

    @Test
    public void createReadsTypeDirectionAndAge() {
        UserActivityTransition t = UserActivityTransition.create(
                event(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 90));
        assertEquals(DetectedActivityType.IN_VEHICLE, t.activityType);
        assertEquals(UserActivityTransitionType.EXIT, t.transitionType);
        assertEquals(90, t.ageSec);
    }

    @Test
    public void unknownActivityOrTransitionGivesNull() {
        assertNull(UserActivityTransition.create(event(42, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1)));
        assertNull(UserActivityTransition.create(event(DetectedActivity.STILL, 7, 1)));
    }

    @Test
    public void theSameEventReadTwiceIsEqualButAnotherMomentIsNot() {
        ActivityTransitionEvent e = event(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 5);
        UserActivityTransition first = UserActivityTransition.create(e);
        SystemClock.sleep(2000);
        UserActivityTransition again = UserActivityTransition.create(e);
        assertEquals(first, again);
        assertNotEquals(first, UserActivityTransition.create(
                event(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 30)));
    }
}
