package com.talvario.drivewell.service.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.FleetSchedule;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FleetScheduleReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        Sp.get(app).edit().putBoolean("enable_off_duty_schedule", true).commit();
    }

    private void saveSchedule(long startMs, long endMs) {
        RecordingSchedule.StandbyTime period = new RecordingSchedule.StandbyTime();
        period.start = new Date(startMs);
        period.end = new Date(endMs);
        RecordingSchedule schedule = new RecordingSchedule();
        schedule.standbyTime = Collections.singletonList(period);
        Sp.get(app).edit().putString("RECORDING_SCHEDULE_JSON", CmtService.getGson().toJson(schedule)).commit();
    }

    @Test
    public void theEndOfAPeriodAppliesTheNewScheduleAndSetsTheNextAlarm() {
        long now = System.currentTimeMillis();
        saveSchedule(now + 3600000L, now + 7200000L);
        assertFalse(FleetScheduleManager.get(app).isOffDuty());

        final List<Intent> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED"));

        // the off-duty period has begun
        saveSchedule(now - 60000L, now + 3600000L);
        new FleetScheduleReceiver().onReceive(app,
                new Intent("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FleetScheduleManager.get(app).isOffDuty());
        assertEquals(1, changes.size());
        FleetSchedule sent = FleetSchedule.fromIntent(changes.get(0));
        assertTrue(sent.inStandby);
        assertEquals((now + 3600000L) / 1000, sent.endTime.getTime() / 1000);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(FleetScheduleReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
