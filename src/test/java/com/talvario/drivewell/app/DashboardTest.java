package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    final AppHarness h = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        h.close();
        AppServer.stop();
    }

    @Test
    public void cardsFillFromTheServerAndTheWarningsShowWhileTheirConditionHolds() throws Exception {
        h.start();
        String email = "dash.driver@example.com";
        h.registerNewUser(email);
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        // the calls that the login starts (the first drive list among them) end before the trips are driven
        TestDwApplication.awaitCalls();
        long day = 86400000L;
        long now = System.currentTimeMillis();
        AppServer.addTrip(email, now - 3 * day, now - 3 * day + 1800000, 20, 1);
        AppServer.addTrip(email, now - 2 * day, now - 2 * day + 1800000, 15);
        AppServer.addTrip(email, now - day, now - day + 1800000, 12, 5);
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);

        // the battery runs low, and the user records with a tag while Bluetooth is off
        AppHarness.setBattery(5, 0);
        AppConfiguration.getConfiguration(h.activity).setActiveDriveDetector(DriveDetectorType.TAG);
        h.pauseAndResume();

        View dash = h.activity.findViewById(R.id.dashboard_cards);
        AppHarness.await("the latest trip", () -> dash.findViewById(R.id.trip_container).getVisibility() == View.VISIBLE);
        AppHarness.await("the overall trend", () -> dash.findViewById(R.id.overall_trend).getVisibility() == View.VISIBLE);
        AppHarness.await("the streaks", () -> ((RecyclerView) dash.findViewById(R.id.streaks_list)).getAdapter() != null);
        AppHarness.await("the leaderboard", () -> ((RecyclerView) dash.findViewById(R.id.dash_leaderboard_list)).getAdapter() != null);
        assertEquals(View.GONE, dash.findViewById(R.id.empty_trip_container).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.blank_graph).getVisibility());
        // the rewards card shows only where the app's settings give a rewards programme
        View rewards = (View) dash.findViewById(R.id.chart).getParent().getParent();
        assertEquals(RewardsHelper.settings() == null ? View.GONE : View.VISIBLE, rewards.getVisibility());

        TextView battery = (TextView) h.activity.findViewById(R.id.dash_battery_warning);
        AppHarness.await("the low-battery warning", () -> battery.getVisibility() == View.VISIBLE);
        assertNotNull(battery.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.dash_bluetooth_warning).getVisibility());

        // the user leaves and comes back twice more: the app stays up, and once charged the warning hides
        h.pauseAndResume();
        AppHarness.await("the low-battery warning again", () -> battery.getVisibility() == View.VISIBLE);
        AppHarness.setBattery(90, 0);
        h.pauseAndResume();
        AppHarness.await("the low-battery warning to hide", () -> battery.getVisibility() == View.GONE);
    }
}
