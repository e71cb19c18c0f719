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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.Configuration;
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
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The recording service's work with the app-server stand-in, from the app's start: trips recorded
 * by hand, the device logs, the fleet schedule and standby. The services the app starts are
 * started as Android would (hostServices).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    final AppHarness h = new AppHarness();
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<? extends Service> service;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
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
        h.activity.showFragment(TripListFragment.TAG);
        ViewPager pager = (ViewPager) h.shown().getView().findViewById(R.id.viewpager);
        AppHarness.await("the trips tab", () -> pager.getCurrentItem() == 1);
        ListView list = (ListView) ((TabFragment.ViewPagerAdapter) pager.getAdapter()).getItem(1)
                .getView().findViewById(R.id.tripList);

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
