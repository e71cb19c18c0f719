package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.MultiLineString;
import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripDetailActivityTest {
    static final double[] BOSTON = {42.3601, -71.0589};
    static final double[] CAMBRIDGE = {42.3736, -71.1097};
    static final int BRAKE = 1;
    static final int ACCEL = 2;
    TripsHost trips;
    MapboxMap map;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        if (trips != null) {
            trips.close();
        }
        AppServer.stop();
    }

    /**
     * Opens a trip with a hard brake and a hard acceleration, waits for its map, and taps the map
     * and then the acceleration's marker.
     */
    TripDetailActivity openTripAndTapItsSecondEvent(String email) throws Exception {
        trips = new TripsHost(email);
        String driveId = trips.trip(0, BOSTON, CAMBRIDGE, BRAKE, ACCEL);
        trips.logIn();
        ListView list = trips.tripsTab(1);
        AppHarness.await("the map data", () -> MapDataReader.getDriveFile(trips.h.activity, driveId).exists());
        TripDetailActivity screen = trips.open(list, driveId);
        MapView mapView = (MapView) screen.findViewById(R.id.mapView);
        mapView.getMapAsync(m -> map = m);
        AppHarness.await("the route and the markers", () -> map != null && map.getMarkers().size() == 4);

        tap(screen.findViewById(R.id.transparent_overlay), new PointF(10, 10));
        Marker accel = null;
        for (Marker m : map.getMarkers()) {
            accel = m.getTitle().equals(screen.getString(R.string.mapTripLegendAcceleration)) ? m : accel;
        }
        tap(mapView, map.getProjection().toScreenLocation(accel.getPosition()));
        return screen;
    }

    static void tap(View view, PointF p) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        AppHarness.idle();
    }

    @Test
    public void anUploadedTripShowsItsRouteAndEventsAndATappedEventShowsInTheEventBar() throws Exception {
        TripDetailActivity screen = openTripAndTapItsSecondEvent("map.driver@example.com");

        List<List<com.mapbox.services.commons.models.Position>> route = ((MultiLineString) ((GeoJsonSource)
                map.getSourceAs("cmt-source-0")).getFeatureCollection().getFeatures().get(0).getGeometry()).getCoordinates();
        assertEquals(TripsHost.ROUTE_POINTS, route.get(0).size());
        assertEquals(BOSTON[0], route.get(0).get(0).getLatitude(), 1e-4);
        assertEquals(CAMBRIDGE[1], route.get(0).get(TripsHost.ROUTE_POINTS - 1).getLongitude(), 1e-4);
        int events = 0;
        for (Marker m : map.getMarkers()) {
            events += m.getTitle().equals(screen.getString(R.string.mapTripLegendBraking))
                    || m.getTitle().equals(screen.getString(R.string.mapTripLegendAcceleration)) ? 1 : 0;
        }
        assertEquals(2, events);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.driveEventInfoContainer).getVisibility());
        assertEquals(screen.getString(R.string.mapTripLegendAcceleration),
                ((TextView) screen.findViewById(R.id.event_name)).getText().toString());
        assertEquals("Event 2 of 2", ((TextView) screen.findViewById(R.id.event_number)).getText().toString());
    }

    @Test
    public void feedbackOnATappedEventReachesTheServer() throws Exception {
        TripDetailActivity screen = openTripAndTapItsSecondEvent("feedback.driver@example.com");

        // the event's info window offers feedback; the dialog explains the event
        screen.findViewById(R.id.infowindow_feedback).performClick();
        AppHarness.idle();
        AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explained).getMessage().toString().contains("sped up sharply"));
        explained.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();

        AppCompatDialogFragment feedback = (AppCompatDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("TripDetailFeedbackDialog");
        assertNotNull(feedback);
        ((EditText) feedback.getDialog().findViewById(R.id.feedback_comment)).setText("I was joining the highway");
        ((android.support.v7.app.AlertDialog) feedback.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.await("the feedback at the server", () -> !AppServer.mailTo("support@localhost").isEmpty());
        String mail = AppServer.mailTo("support@localhost").get(0);
        assertTrue(mail, mail.contains("feedback.driver@example.com on HARD_ACCEL")
                && mail.endsWith("I was joining the highway"));
        AppHarness.await("the thanks", () -> ShadowAlertDialog.getLatestAlertDialog() != explained);
    }

    @Test
    public void businessAndPrivateLabelsReachTheServerAndComeBackAfterAFreshLogin() throws Exception {
        trips = new TripsHost("labels.driver@example.com");
        String business = trips.trip(0, BOSTON, CAMBRIDGE);
        String personal = trips.trip(1, CAMBRIDGE, BOSTON);
        trips.logIn();

        label(trips.open(trips.tripsTab(2), business), R.id.tripBusinessRadioBusiness, "Client visit");
        AppHarness.await("the business label at the server", () -> String.valueOf(
                AppServer.driveLabel(trips.email, business)).contains("\"business_note\":\"Client visit\"")
                && AppServer.driveLabel(trips.email, business).contains("\"business\":true"));
        label(trips.open(trips.tripsTab(2), personal), R.id.tripBusinessRadioPersonal, "");
        AppHarness.await("the private label at the server", () -> String.valueOf(
                AppServer.driveLabel(trips.email, personal)).contains("\"business\":false"));

        // the phone is wiped (logged out), and the user logs in again
        trips.detail.pause().stop().destroy();
        trips.detail = null;
        TestDwApplication.awaitCalls();
        com.talvario.drivewell.model.bus.BusProvider.getInstance().post(com.talvario.drivewell.model.types.AuthStateChange.DEREGISTERED);
        AppHarness.idle();
        trips.logIn();
        ListView list = trips.tripsTab(2);
        AppHarness.await("the labels", () -> list.getChildCount() == 2
                && list.getChildAt(TripsHost.position(list, business)).findViewById(R.id.trip_label).getVisibility() == View.VISIBLE
                && list.getChildAt(TripsHost.position(list, personal)).findViewById(R.id.trip_label).getVisibility() == View.VISIBLE);
        assertEquals("Business", ((TextView) list.getChildAt(TripsHost.position(list, business)).findViewById(R.id.trip_label)).getText().toString());
        assertEquals("Personal", ((TextView) list.getChildAt(TripsHost.position(list, personal)).findViewById(R.id.trip_label)).getText().toString());
        assertEquals("Client visit", trips.h.model().getTripManager().getDriveLabel(business).businessNote);
    }

    /**
     * Labels the trip on screen through its edit menu.
     */
    static void label(TripDetailActivity screen, int choice, String note) {
        shadowOf(screen).clickMenuItem(R.id.menu_bulk_edit);
        AppHarness.idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(choice)).performClick();
        ((EditText) dialog.findViewById(R.id.tripBusinessNoteEditText)).setText(note);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    @Test
    public void turningThePhoneWithTheFeedbackDialogOpenKeepsTheTripScreen() throws Exception {
        TripDetailActivity screen = openTripAndTapItsSecondEvent("turned.driver@example.com");
        screen.findViewById(R.id.infowindow_feedback).performClick();
        AppHarness.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("TripDetailFeedbackDialog"));

        // the phone is turned: the activity is made again, with its fragments
        trips.detail.recreate();
        AppHarness.idle();
        assertNull(trips.detail.get().getSupportFragmentManager().findFragmentByTag("TripDetailFeedbackDialog"));
    }
}
