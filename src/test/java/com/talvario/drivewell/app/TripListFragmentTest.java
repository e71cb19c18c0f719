package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TripListFragmentTest {
    final AppHarness h = new AppHarness();
    ActivityController<TripDetailActivity> detail;
    TripsHost trips;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        if (detail != null) {
            detail.pause().stop().destroy();
        }
        h.close();
        if (trips != null) {
            trips.close();
        }
        PlacesGeocoder.PLACES.clear();
        AppServer.stop();
    }

    @Test
    public void theTripsTabListsTheServersTripsAndATapOpensTheTripsDetail() throws Exception {
        DwApp app = h.start();
        String email = "trips.driver@example.com";
        h.registerNewUser(email);
        // two day-time trips; the second has two hard brakes, which the server scores 90 with 3 braking stars
        long noon = (System.currentTimeMillis() / 86400000L - 2) * 86400000L + 12 * 3600000L;
        AppServer.addTrip(email, noon, noon + 1800000, 20);
        String braked = AppServer.addTrip(email, noon + 86400000L, noon + 86400000L + 1800000, 15, 1, 1);
        AppHarness.await("the tabs", () -> h.shown() instanceof TabFragment);
        // the user comes back to the app after the trips
        h.pauseAndResume();

        app.showFragment(TripListFragment.TAG);
        ViewPager pager = (ViewPager) h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the trips tab", () -> pager.getCurrentItem() == 1);
        ListView list = (ListView) ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(1)
                .getView().findViewById(R.id.tripList);
        AppHarness.await("the two trips", () -> list.getAdapter().getCount() == 2);

        int position = 0;
        while (!braked.equals(((ProcessedTripSummary) list.getAdapter().getItem(position)).driveId)) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(TripDetailActivity.class.getName(), open.getComponent().getClassName());

        detail = Robolectric.buildActivity(TripDetailActivity.class, open).setup();
        TripDetailActivity screen = detail.get();
        AppHarness.idle();
        assertEquals("90", ((TextView) screen.findViewById(R.id.mapTripSummary).findViewById(R.id.trip_score)).getText().toString());
        assertEquals(3f, ((RatingBar) screen.findViewById(R.id.breakdown_brake)).getRating(), 0.01f);
        assertEquals(5f, ((RatingBar) screen.findViewById(R.id.breakdown_speeding)).getRating(), 0.01f);
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void theTripsTabShowsWhereTwoTripsStartAndEnd() throws Exception {
        double[] boston = TripDetailActivityTest.BOSTON;
        double[] cambridge = TripDetailActivityTest.CAMBRIDGE;
        double[] somerville = {42.3876, -71.0995};
        PlacesGeocoder.add(boston, "Boston", "Massachusetts", "US");
        PlacesGeocoder.add(cambridge, "Cambridge", "Massachusetts", "US");
        PlacesGeocoder.add(somerville, "Somerville", "Massachusetts", "US");
        trips = new TripsHost("places.driver@example.com");
        String first = trips.trip(0, boston, cambridge);
        String second = trips.trip(1, cambridge, somerville);
        trips.logIn();

        ListView list = trips.tripsTab(2);
        AppHarness.await("the places", () -> list.getChildCount() == 2
                && ((TextView) list.getChildAt(TripsHost.position(list, second)).findViewById(R.id.trip_places)).getText().length() > 0);
        assertEquals("Boston → Cambridge", ((TextView) list.getChildAt(TripsHost.position(list, first))
                .findViewById(R.id.trip_places)).getText().toString());
        assertEquals("Cambridge → Somerville", ((TextView) list.getChildAt(TripsHost.position(list, second))
                .findViewById(R.id.trip_places)).getText().toString());
    }
}
