package com.talvario.drivewell.model.types;

import android.os.Bundle;
import android.os.Parcel;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProcessedTripSummaryTest {

    private static ProcessedTripSummary trip(String id, float stars) {
        return new ProcessedTripSummary(id, 4, false, TimeZone.getTimeZone("Europe/Paris"),
                new DateTimePosition(new Date(1000), 48.1f, 2.2f), new DateTimePosition(new Date(9000), 48.3f, 2.4f),
                12.5f, TripState.COMPLETE, stars, 5, 4, 3, 2, 1, 5, 4, 3, 2, true, "AA:BB", true, 0, false,
                UserTransportationMode.PASSENGER, 88, 0, DriveStartStopMethod.AUTOMATIC, null);
    }

    @Test
    public void tripPassedInBundleIsFoundInReloadedList() {
        Bundle args = new Bundle();
        args.putParcelable("processedTripSummary", trip("d2", 4.5f));
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(ProcessedTripSummary.class.getClassLoader());
        parcel.recycle();
        ProcessedTripSummary shown = read.getParcelable("processedTripSummary");

        assertEquals(4.5f, shown.starRating, 0);
        assertEquals(UserTransportationMode.PASSENGER, shown.classificationLabel);
        assertEquals(DriveStartStopMethod.AUTOMATIC, shown.stopReason);
        List<TripSummary> reloaded = new ArrayList<>();
        reloaded.add(trip("d1", 3f));
        reloaded.add(trip("d2", 4.5f));
        assertEquals(1, new TripList(reloaded, null).trips.indexOf(shown));
    }
}
