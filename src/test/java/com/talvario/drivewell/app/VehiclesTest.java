package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.appserver.LocationPostRequest;
import com.talvario.drivewell.service.svr.SvrUploadJobService;
import com.talvario.drivewell.service.types.LiveTracking;
import com.talvario.drivewell.service.types.LiveTrackingLocation;
import com.talvario.drivewell.stubserver.AppServer;
import com.talvario.drivewell.stubtag.TagDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The user's vehicles and their tags, from the program's start, against the app-server stand-in
 * and the tag stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    static final String EMAIL = "cars@example.com";
    final FirstScreensHost host = new FirstScreensHost();
    final java.util.List<TagDevice> tags = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        host.h.start();
    }

    @After
    public void tearDown() {
        for (TagDevice tag : tags) {
            tag.leaveRange();
        }
        host.h.close();
        AppServer.stop();
    }

    /** The vehicles screen, once it lists n vehicles. */
    private ListView vehicles(int n) throws Exception {
        host.shows(VehiclesFragment.class);
        final ListView list = host.view(R.id.vehiclesList);
        AppHarness.await(n + " vehicles", () -> list.getAdapter().getCount() == n);
        return list;
    }

    private void addCar(String name, String license) throws Exception {
        host.shows(VehiclesFragment.class);
        host.click(R.id.addVehicleButton);
        host.shows(com.cynoza.visualdrive.AddCarFragment.class);
        host.type(R.id.license, license);
        host.type(R.id.name, "   ");
        assertFalse(host.view(R.id.add_vehicle_button).isEnabled());
        host.type(R.id.name, name);
        host.click(R.id.add_vehicle_button);
    }

    @Test
    public void carsAddedAreKeptByTheServerAndListedAfterALoginOnAnotherPhone() throws Exception {
        host.register(EMAIL, null);
        host.h.activity.showFragment("VehiclesFragment");
        addCar("Red", "AB-123");
        vehicles(1);
        addCar("Blue", "CD-456");
        ListView list = vehicles(2);
        assertEquals("Red ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

        // another phone: nothing kept here, the user logs in with the mailed PIN
        TestDwApplication.awaitCalls();
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        AppHarness.idle();
        host.h.model().getAccountManager().requestPin(RequestPinRequest.withEmail(EMAIL), null);
        AppHarness.await("the PIN mail", () -> AppServer.mailTo(EMAIL).size() > 0);
        host.h.model().getAccountManager().authenticatePin(new AuthPinRequest(FirstScreensHost.pinFromMail(EMAIL)).withEmail(EMAIL), null);
        AppHarness.await("the login", () -> host.h.model().isAuthenticated());
        host.h.activity.showFragment("VehiclesFragment");
        list = vehicles(2);
        assertEquals("Blue ", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
        assertTrue(AppServer.requestCount("add_vehicle_v2") == 2);
    }

    private TagDevice inRange(String mac) {
        TagDevice tag = new TagDevice(mac);
        tags.add(tag);
        tag.comeInRange();
        return tag;
    }

    /** Taps the first vehicle's link button; the link screen scans and asks about the tag it finds. */
    private AlertDialog linkFirstVehicle(String mac) throws Exception {
        ListView list = vehicles(1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
        host.shows(LinkTagScanFragment.class);
        AppHarness.await("the tag found", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(mac.toLowerCase()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theTagInRangeLinksAndDetectsDrivesAndAnotherUsersTagIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.registerEarlier("other@example.com", null);
        AppServer.addVehicle("other@example.com", "Van", "AA:BB:CC:00:00:02");
        host.register(EMAIL, null);
        AppServer.addVehicle(EMAIL, "Red", null);
        host.h.activity.showFragment("VehiclesFragment");

        TagDevice others = inRange("AA:BB:CC:00:00:02");
        linkFirstVehicle("AA:BB:CC:00:00:02").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await("the error", () -> host.h.activity.getString(R.string.tag_linking_error_tag_already_linked)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        others.leaveRange();

        TagDevice tag = inRange("AA:BB:CC:00:00:01");
        linkFirstVehicle("AA:BB:CC:00:00:01").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.shows(LinkTagSuccessFragment.class);
        host.h.activity.showFragment("VehiclesFragment");
        ListView list = vehicles(1);
        AppHarness.await("the link on the server", () -> "aa:bb:cc:00:00:01 ".equals(((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.body)).getText().toString()));
        AppConfiguration config = AppConfiguration.getConfiguration(RuntimeEnvironment.getApplication());
        assertEquals(DriveDetectorType.TAG, config.getActiveDriveDetector());
        AppHarness.await("the service's authenticated link to the tag", () -> tag.isAuthenticated()
                && AppServer.requestCount("register_tag_connection") > 0);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.h.activity.showFragment("TabFragment");
        AppHarness.await("the Bluetooth banner", () -> host.h.activity.findViewById(R.id.dash_bluetooth_warning) != null
                && host.h.activity.findViewById(R.id.dash_bluetooth_warning).getVisibility() == View.VISIBLE);
    }

    /** The live tracker's post of where a tag's vehicle is, as the service sends it. */
    private static void located(String mac, float lat, float lon, long epoch) throws Exception {
        Thread post = new Thread(() -> new LocationPostRequest(RuntimeEnvironment.getApplication(),
                new LiveTracking(null, new LiveTrackingLocation(lat, lon, epoch), mac, 1, false)).makeRequest());
        post.start();
        post.join();
    }

    @Test
    public void findMyVehiclesShowsEachCarWhereItsTagWasLastLocated() throws Exception {
        host.register(EMAIL, null);
        AppServer.addVehicle(EMAIL, "Red", "aa:bb:cc:00:00:11");
        AppServer.addVehicle(EMAIL, "Blue", "aa:bb:cc:00:00:12");
        long now = System.currentTimeMillis();
        located("aa:bb:cc:00:00:11", 51.5f, -0.12f, now - 60000);
        located("aa:bb:cc:00:00:11", 51.6f, -0.13f, now);
        located("aa:bb:cc:00:00:12", 48.85f, 2.35f, now - 30000);
        host.h.activity.showFragment("VehiclesFragment");
        vehicles(2);

        ActivityController<TrackMyVehiclesActivity> screen = Robolectric.buildActivity(TrackMyVehiclesActivity.class).setup();
        TrackMyVehiclesActivity map = screen.get();
        AppHarness.await("both cars on the map", () -> map.mMarkers.size() == 2);
        assertEquals(51.6, map.mMarkers.get("aa:bb:cc:00:00:11").getPosition().getLatitude(), 1e-4);
        assertEquals(-0.13, map.mMarkers.get("aa:bb:cc:00:00:11").getPosition().getLongitude(), 1e-4);
        assertEquals(48.85, map.mMarkers.get("aa:bb:cc:00:00:12").getPosition().getLatitude(), 1e-4);
        screen.pause().stop().destroy();
    }

    @Test
    public void findMyVehiclesListsACarWhoseTagWasNeverLocated() throws Exception {
        host.register(EMAIL, null);
        AppServer.addVehicle(EMAIL, "Red", "aa:bb:cc:00:00:13");
        host.h.activity.showFragment("VehiclesFragment");
        vehicles(1);

        ActivityController<TrackMyVehiclesActivity> screen = Robolectric.buildActivity(TrackMyVehiclesActivity.class).setup();
        TrackMyVehiclesActivity map = screen.get();
        ListView list = (ListView) map.findViewById(R.id.trackMyVehiclesListView);
        AppHarness.await("the car in the list", () -> list.getAdapter().getCount() == 1);
        assertTrue(map.mMarkers.isEmpty());
        screen.pause().stop().destroy();
    }

    /** Runs the alert uploads that the app started, as the system would. */
    private static boolean runStartedJobs() {
        android.content.Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SvrUploadJobService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SvrUploadJobService.class, started).create().startCommand(0, 1);
            }
        }
        return true;
    }

    private static Location fix(String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void withSvrOnTwoOtherUsersTagsInRangeEachRaiseOneAlert() throws Exception {
        System.setProperty("stubserver.svr_enabled", "true");
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            host.registerEarlier("first.owner@example.com", null);
            AppServer.addVehicle("first.owner@example.com", "Van", "AA:BB:CC:00:00:21");
            host.registerEarlier("second.owner@example.com", null);
            AppServer.addVehicle("second.owner@example.com", "Coupe", "AA:BB:CC:00:00:22");
            host.register(EMAIL, null);
            AppConfiguration config = AppConfiguration.getConfiguration(RuntimeEnvironment.getApplication());
            AppHarness.await("SVR on", config::isSvrEnabled);

            // the user turns network location on, as the app asks: the phone's scans follow the settings
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            for (String mac : new String[] {"AA:BB:CC:00:00:21", "AA:BB:CC:00:00:22"}) {
                final int sighted = shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size();
                TagDevice stolen = new TagDevice(mac);
                stolen.callForRecovery(true);
                tags.add(stolen);
                stolen.comeInRange();
                AppHarness.await("a fix asked for " + mac, () ->
                        shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size() > sighted);
            }
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER));
            AppHarness.await("both alerts", () -> runStartedJobs() && AppServer.sightings("AA:BB:CC:00:00:21") == 1
                    && AppServer.sightings("AA:BB:CC:00:00:22") == 1);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            runStartedJobs();
            assertEquals(2, AppServer.requestCount("svr_alert"));
        } finally {
            System.clearProperty("stubserver.svr_enabled");
        }
    }
}
