package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.stubserver.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * A user whose trips are on the server, logged in through the screens, with the trips tab and the
 * trip screen as the user opens them.
 */
final class TripsHost {
    static final long NOON = (System.currentTimeMillis() / 86400000L - 3) * 86400000L + 12 * 3600000L;
    static final int ROUTE_POINTS = 31;

    final FirstScreensHost host = new FirstScreensHost();
    final AppHarness h = host.h;
    final String email;
    ActivityController<TripDetailActivity> detail;

    TripsHost(String email) throws Exception {
        this.email = email;
        h.start();
        host.registerEarlier(email, null);
    }

    /**
     * A day-time trip on the given day, uploaded with a route of a point a minute at 40 km/h from
     * one place to another, and the events at the route's 11th, 16th, ... point.
     */
    String trip(int day, double[] from, double[] to, int... events) {
        long start = NOON + day * 86400000L;
        String driveId = AppServer.addTrip(email, start, start + (ROUTE_POINTS - 1) * 60000L, 20, events);
        List<double[]> route = new ArrayList<>();
        for (int i = 0; i < ROUTE_POINTS; i++) {
            double f = i / (ROUTE_POINTS - 1.0);
            route.add(new double[] {start + i * 60000L, from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f, 11.1});
        }
        List<double[]> eventPoints = new ArrayList<>();
        for (int i = 0; i < events.length; i++) {
            double[] p = route.get(10 + 5 * i);
            eventPoints.add(new double[] {events[i], p[0], p[1], p[2]});
        }
        AppServer.setTripData(email, driveId, route, eventPoints);
        return driveId;
    }

    /**
     * Logs in as a returning user: the e-mail, the PIN from the mail, then the tabs.
     */
    void logIn() throws Exception {
        host.logIn(email);
    }

    ListView tripsTab(int trips) throws Exception {
        h.activity.showFragment(TripListFragment.TAG);
        ViewPager pager = (ViewPager) h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the trips tab", () -> pager.getCurrentItem() == 1);
        ListView list = (ListView) ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(1)
                .getView().findViewById(R.id.tripList);
        AppHarness.await(trips + " trips", () -> list.getAdapter().getCount() == trips);
        return list;
    }

    static int position(ListView list, String driveId) {
        int position = 0;
        while (!driveId.equals(((ProcessedTripSummary) list.getAdapter().getItem(position)).driveId)) {
            position++;
        }
        return position;
    }

    /**
     * Taps the trip in the list and shows the trip screen it opens.
     */
    TripDetailActivity open(ListView list, String driveId) {
        if (detail != null) {
            detail.pause().stop().destroy();
        }
        shadowOf(list).performItemClick(position(list, driveId));
        Intent open = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), open.getComponent().getClassName());
        detail = Robolectric.buildActivity(TripDetailActivity.class, open).setup();
        AppHarness.idle();
        return detail.get();
    }

    void close() {
        if (detail != null) {
            detail.pause().stop().destroy();
        }
        h.close();
    }
}
