package com.talvario.drivewell.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FleetScheduleTest {
    @Test
    public void scheduleSurvivesTheChangeBroadcast() {
        FleetSchedule schedule = new FleetSchedule(true, new Date(1488377109250L));
        assertEquals(schedule, FleetSchedule.fromIntent(FleetSchedule.toIntent(schedule)));
    }

    @Test
    public void noScheduleArrivesAsOnDutyWithoutEnd() {
        assertEquals(new FleetSchedule(false, null), FleetSchedule.fromIntent(FleetSchedule.toIntent(null)));
    }
}
