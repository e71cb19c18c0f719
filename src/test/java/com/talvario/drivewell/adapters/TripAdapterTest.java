package com.talvario.drivewell.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.UserTransportationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class TripAdapterTest {

    private static ProcessedTripSummary trip(String id, TripState state, float score, UserTransportationMode classification) {
        Date start = new Date(1700000000000L);
        Date end = new Date(1700000000000L + 25 * 60 * 1000);
        ProcessedTripSummary trip = new ProcessedTripSummary();
        trip.driveId = id;
        trip.tripState = state;
        trip.start = new DateTimePosition(start, 52.5f, 13.4f, "Berlin", null, "DE");
        trip.end = new DateTimePosition(end, 52.4f, 13.0f, "Potsdam", null, "DE");
        trip.distanceMapmatchedKm = 10f;
        trip.score = score;
        trip.classificationLabel = classification;
        return trip;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A scored trip shows its rounded score, date, times, places and distance in the user's unit;
     * a trip classified as a passenger's or still recording shows why it has no score.
     */
    @Test
    public void fillViewShowsTheTripsScoreDateAndDistance() {
        // the phone has a battery, as the model reads it on start
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        AppModelActivity activity = Robolectric.buildActivity(AppModelActivity.class).create().get();
        TripAdapter adapter = new TripAdapter(activity);
        View row = LayoutInflater.from(activity).inflate(R.layout.trip_list_item, null);

        ProcessedTripSummary driven = trip("drive-1", TripState.COMPLETE, 87.6f, null);
        adapter.fillView(driven, row, null, false, false);
        assertEquals("88", text(row, R.id.trip_score));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(driven.start.ts), text(row, R.id.trip_date));
        assertEquals(adapter.formatDateTime(driven.start.ts, true) + " – " + adapter.formatDateTime(driven.end.ts, true), text(row, R.id.trip_times));
        assertEquals("Berlin → Potsdam", text(row, R.id.trip_places));
        assertEquals("10.0 km", text(row, R.id.trip_distance));

        AppPrefs.get().edit().putBoolean("show_miles_preference", true).commit();
        adapter.fillView(trip("drive-2", TripState.COMPLETE, 90f, UserTransportationMode.PASSENGER), row, null, false, false);
        assertEquals("Not scored", text(row, R.id.trip_score));
        assertEquals("6.2 mi", text(row, R.id.trip_distance));

        adapter.fillView(trip("drive-3", TripState.RECORDING, 0f, null), row, null, false, true);
        assertEquals("Recording", text(row, R.id.trip_score));
    }
}
