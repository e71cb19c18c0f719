package com.talvario.drivewell.service.tuple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartStopTupleTest {
    @Test
    public void automaticStopMethodFollowsTheReason() {
        StartStopTuple low = StartStopTuple.getAutomaticStop(false, PhoneOnlyStopReason.LOW_BATTERY);
        assertEquals(DriveStartStopMethod.LOW_BATTERY, low.method);
        assertEquals("LOW_BATTERY", low.trigger);
        StartStopTuple far = StartStopTuple.getAutomaticStop(true, PhoneOnlyStopReason.DISTANCE);
        assertEquals(DriveStartStopMethod.AUTOMATIC, far.method);
        assertEquals("DISTANCE", far.trigger);
        assertEquals(RecordingLevel.LOW, far.level);
    }

    @Test
    public void parcelKeepsTheEventAndItsCreationTime() {
        StartStopTuple stop = StartStopTuple.getAutomaticStop(true, PhoneOnlyStopReason.USER_ACTIVITY);
        Parcel p = Parcel.obtain();
        stop.writeToParcel(p, 0);
        p.setDataPosition(0);
        StartStopTuple back = StartStopTuple.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(stop.method, back.method);
        assertEquals(stop.level, back.level);
        assertEquals("USER_ACTIVITY", back.trigger);
        assertTrue(back.phantom);
        assertEquals(stop.systemBootTime, back.systemBootTime);
    }
}
