package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.cynoza.visualdrive.DwPushMessageIntentService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.ServiceHost;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.fleet.FleetScheduleReceiver;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tag.TagBlacklist;
import com.talvario.drivewell.stubserver.AppServer;
import com.talvario.drivewell.stubtag.TagDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The recording service's work with the app-server stand-in, from the app's start: trips recorded
 * by hand and by the tag stand-in, tag impacts, the device logs, the fleet schedule and standby.
 * The services the app starts are started as Android would (hostServices).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    final AppHarness h = new AppHarness();
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<? extends Service> service;
    final List<TagDevice> tags = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        for (TagDevice tag : tags) {
            tag.leaveRange();
            System.clearProperty(TagDevice.SECRET_SETTING + tag.mac);
        }
        if (service != null) {
            service.destroy();
        }
        h.close();
        AppServer.stop();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        AppHarness.await(what, () -> {
            ServiceHost.idle();
            return condition.call();
        });
    }

    /** Starts the services that the app asked for, as Android would; the recording service once. */
    private void hostServices() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == DwService.class && service != null) {
                service.withIntent(started).startCommand(0, 2);
            } else {
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, started).create().startCommand(0, 1);
                service = cls == DwService.class ? controller : service;
            }
            ServiceHost.idle();
        }
    }

    /** The list of the trips tab. */
    private ListView tripList() throws Exception {
        h.activity.showFragment(TripListFragment.TAG);
        AppHarness.await("the trips tab", () -> h.shown().getView().findViewById(R.id.tripList) != null);
        return (ListView) h.shown().getView().findViewById(R.id.tripList);
    }

    /** A new user with a car for each tag (Bluetooth on): the app learns of the cars and scans for the tags. */
    private void carsWithTags(String email, String... macs) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        h.start();
        h.registerNewUser(email);
        for (String mac : macs) {
            AppServer.addVehicle(email, "Car " + mac, mac);
            tags.add(new TagDevice(mac));
        }
        h.activity.showFragment("VehiclesFragment");
        AppHarness.await("the tag detector", () -> AppConfiguration.getConfiguration(app).getActiveDriveDetector() == DriveDetectorType.TAG);
        h.activity.onBackPressed();
        AppHarness.idle();
    }

    /** The tag's trip, from its connection to its upload, after the tag leaves; its drive id. */
    private String tagTrip(TagDevice tag, ListView list) throws Exception {
        await("the tag trip", () -> {
            hostServices();
            return TelematicsManager.isInDrive() && tag.logReadToEnd();
        });
        Cursor drive = DriveDb.get().getDb().rawQuery("SELECT drive_id FROM pending_drives ORDER BY start_ts DESC", null);
        drive.moveToFirst();
        String driveId = drive.getString(0);
        drive.close();
        tag.leaveRange();
        // with no location the trip ends at the first check, a minute after the tag left
        await("the trip on the server and in the list", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            hostServices();
            return trip(list.getAdapter(), driveId) != null;
        });
        return driveId;
    }

    @Test
    public void twoTagTripsAreRecordedFromTheTagsLogAndListedAndATagFailingAuthenticationIsRefused() throws Exception {
        String email = "tag.driver@example.com";
        carsWithTags(email, "AA:BB:CC:00:00:41", "AA:BB:CC:00:00:42");
        TagDevice forged = tags.get(0);
        TagDevice tag = tags.get(1);
        // the first tag's secret isn't the one the server holds for it
        System.setProperty(TagDevice.SECRET_SETTING + forged.mac, String.format("%064d", 0));
        forged.comeInRange();
        await("the tag refused", () -> TagBlacklist.get(app).isBlacklisted("aa:bb:cc:00:00:41"));
        forged.leaveRange();
        hostServices();
        assertFalse(TelematicsManager.isInDrive());
        assertEquals(0, AppServer.requestCount("register_tag_connection"));

        ListView list = tripList();
        tag.comeInRange();
        String first = tagTrip(tag, list);
        // the next trip brakes hard from 50 to 30 km/h
        int[] kmh = new int[70];
        Arrays.fill(kmh, 50);
        System.arraycopy(new int[] {0, 10, 20, 30, 40}, 0, kmh, 0, 5);
        System.arraycopy(new int[] {30, 20, 10, 0}, 0, kmh, 66, 4);
        tag.recordTrip(System.currentTimeMillis(), kmh);
        tag.comeInRange();
        String second = tagTrip(tag, list);

        ProcessedTripSummary smooth = trip(list.getAdapter(), first);
        ProcessedTripSummary braked = trip(list.getAdapter(), second);
        assertEquals(3.472, smooth.distanceMapmatchedKm, 0.005);
        assertEquals(0.892, braked.distanceMapmatchedKm, 0.005);
        assertEquals(smooth.score - 5, braked.score, 0.01);
        // without a route they are tag-only: a tap explains them instead of opening an empty map
        assertTrue(smooth.tagOnly && braked.tagOnly);
        shadowOf(list).performItemClick(TripsHost.position(list, second));
        AppHarness.idle();
        assertNull(shadowOf(h.activity).getNextStartedActivity());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mapTripTagOnlyTitle), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.mapTripTagOnlyBody), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anImpactInATagTripReachesTheServerOnce() throws Exception {
        String email = "impact.driver@example.com";
        carsWithTags(email, "AA:BB:CC:00:00:51");
        TagDevice tag = tags.get(0);
        tag.comeInRange();
        await("the tag trip", () -> {
            hostServices();
            return TelematicsManager.isInDrive() && tag.logReadToEnd();
        });
        tag.impact(2.5, 3);
        // the alert goes 15 s after the impact, then its updates every 10 s, at the service's in-trip
        // checks; the tag streams a packet a second meanwhile
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            ServiceHost.idle();
            Thread.sleep(1100);
        }
        await("the updates", () -> AppServer.requestCount("impact_alert") >= 2);
        List<String> impacts = AppServer.impacts(email);
        assertEquals(1, impacts.size());
        assertTrue(impacts.get(0), impacts.get(0).contains("\"planar_magnitude\":2.5"));
    }

    @Test
    public void theFirmwareTheServerOffersIsCheckedAsATagConnectsAndTheOutcomeReachesTheServer() throws Exception {
        String email = "firmware.driver@example.com";
        System.setProperty("stubserver.tag_firmware", "2.4.0");
        try {
            carsWithTags(email, "AA:BB:CC:00:00:61");
            tags.get(0).comeInRange();
            tagTrip(tags.get(0), tripList());
        } finally {
            System.clearProperty("stubserver.tag_firmware");
        }
        // the tag runs 2.3.0; the image is checked against its CRC-32, not flashed
        List<String> updates = AppServer.firmwareUpdates(email);
        assertEquals(1, updates.size());
        assertTrue(updates.get(0), updates.get(0).matches(
                "\\{\"version\":\\{\"major\":2,\"minor\":4,\"beta\":0,\"app_id\":1},\"status\":\"image verified, 4096 bytes.*"));
    }

    /** Fires the alarm that the app set for this receiver, as Android would at its time. */
    private void fireAlarm(Class<?> receiver) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                ServiceHost.idle();
                hostServices();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver);
    }

    private void clickMenu(int id) {
        h.activity.invalidateOptionsMenu();
        AppHarness.idle();
        assertTrue(shadowOf(h.activity).getOptionsMenu().performIdentifierAction(id, 0));
        ServiceHost.idle();
    }

    /** A drive along a meridian, a fix a second at the given speeds (m/s). */
    private void drive(double lat, double... speeds) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long time = System.currentTimeMillis();
        for (double speed : speeds) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            lat += speed / 111195.0;
            l.setLatitude(lat);
            l.setLongitude(8.5);
            l.setSpeed((float) speed);
            l.setAccuracy(5);
            l.setTime(time += 1000);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            ServiceHost.idle();
        }
    }

    /** Five quick presses of the power button raise a panic, which is sent once its delay is over. */
    private void raisePanic() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            ServiceHost.idle();
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        ServiceHost.idle();
    }

    private ProcessedTripSummary trip(ListAdapter trips, String driveId) {
        for (int i = 0; i < trips.getCount(); i++) {
            Object t = trips.getItem(i);
            if (t instanceof ProcessedTripSummary && driveId.equals(((ProcessedTripSummary) t).driveId)) {
                return (ProcessedTripSummary) t;
            }
        }
        return null;
    }

    @Test
    public void tripsRecordedByHandAreUploadedScoredAndListed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        h.start();
        String email = "manual.driver@example.com";
        h.registerNewUser(email);
        Configuration config = AppConfiguration.getConfiguration(app);
        config.enableToasts(true);
        config.setPanicButtonEnabled(true);
        ListView list = tripList();

        // the service isn't running yet: the first press says so and starts it, as Android does
        clickMenu(R.id.menu_manual_record);
        AppHarness.idle();
        assertEquals("Service must be running before mock trips can be started or stopped", ShadowToast.getTextOfLatestToast());
        hostServices();

        String[] driveIds = new String[2];
        for (int n = 0; n < 2; n++) {
            clickMenu(R.id.menu_manual_record);
            assertTrue(TelematicsManager.isInDrive());
            // 20 m/s for 20 s; the first trip ends with a hard brake, and a panic
            drive(47.0 + n, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, n == 0 ? 4 : 20);
            if (n == 0) {
                raisePanic();
            }
            Cursor drive = DriveDb.get().getDb().rawQuery("SELECT drive_id FROM pending_drives ORDER BY start_ts DESC", null);
            drive.moveToFirst();
            driveIds[n] = drive.getString(0);
            drive.close();
            clickMenu(R.id.menu_manual_stop);
            final String driveId = driveIds[n];
            await("the trip on the server and in the list", () -> trip(list.getAdapter(), driveId) != null);
        }
        clickMenu(R.id.menu_manual_stop);
        AppHarness.idle();
        assertEquals("No trip is in process", ShadowToast.getTextOfLatestToast());

        ProcessedTripSummary braked = trip(list.getAdapter(), driveIds[0]);
        ProcessedTripSummary smooth = trip(list.getAdapter(), driveIds[1]);
        // 19 seconds between the first fix and the last
        assertEquals(0.364, braked.distanceMapmatchedKm, 0.005);
        assertEquals(0.38, smooth.distanceMapmatchedKm, 0.005);
        assertEquals(smooth.score - 5, braked.score, 0.01);
        assertFalse(braked.tagOnly || smooth.tagOnly);
        assertEquals(1, AppServer.panicAlerts(email).size());
    }

    @Test
    public void theUploadDeviceLogsPushUploadsTheLogToTheServer() throws Exception {
        h.start();
        h.registerNewUser("logged.driver@example.com");
        DwPushMessageIntentService push = Robolectric.buildService(DwPushMessageIntentService.class).create().get();
        push.onMessageReceived(new RemoteMessage(new HashMap<String, String>(), "UPLOAD_DEVICE_LOGS"));
        // the next sync (the service's start, or its job) uploads it
        final boolean[] synced = {false};
        Syncher.get(app).sync(new SyncCallback() {
            @Override
            public void finished(boolean ok) {
                synced[0] = true;
            }
        });
        await("the sync", () -> synced[0]);
        List<String> logs = AppServer.logs(AppConfiguration.getConfiguration(app).getDeviceID());
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).contains("Push request: upload device logs"));
    }

    @Test
    public void aFleetOffDutyPeriodAndAStandbyPutTheServiceInStandbyUntilTheirEnd() throws Exception {
        h.start();
        String email = "fleet.driver@example.com";
        h.registerNewUser(email);
        // the period lasts until the off-duty check is made, on a slow machine too
        long end = System.currentTimeMillis() + 10000;
        AppServer.addStandbyTime(email, end - 3600000L, end);
        // the configuration fetched after the login makes the account a fleet driver's
        hostServices();
        await("the fleet configuration", () -> AppConfiguration.getConfiguration(app).isFleetUser());
        AutoStartReceiver.launchService(app, null);
        hostServices();

        DwPushMessageIntentService push = Robolectric.buildService(DwPushMessageIntentService.class).create().get();
        push.onMessageReceived(new RemoteMessage(new HashMap<String, String>(), "REQUEST_SCHEDULE"));
        hostServices();
        await("the off-duty period", () -> FleetScheduleManager.get(app).isOffDuty());
        // the schedule's broadcast, sent as the schedule changed, reaches the service
        ServiceHost.idle();
        assertTrue(foregroundText(), foregroundText().startsWith("Off duty until"));

        Thread.sleep(Math.max(0, end - System.currentTimeMillis() + 100));
        fireAlarm(FleetScheduleReceiver.class);
        assertFalse(FleetScheduleManager.get(app).isOffDuty());
        assertEquals(app.getString(R.string.service_notification_waiting_for_trip), foregroundText());

        // a standby the user sets ends at its time with the app in the background
        h.model().getServiceManager().setStandbyDurationMinutes(30);
        h.controller.pause().stop();
        ServiceHost.idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(19040));
        Sp.get(app).edit().putLong("STANDBY_MODE_END_TIME", System.currentTimeMillis() - 1).commit();
        fireAlarm(AutoStartReceiver.class);
        assertFalse(StandbyModeManager.get(app).isInStandby());
        assertNull(shadowOf(nm).getNotification(19040));
        h.controller.start().resume();
    }

    private String foregroundText() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TEXT);
    }
}
