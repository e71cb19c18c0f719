package com.talvario.drivewell.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.talvario.drivewell.service.drivedetect.PhoneOnlyDriveDetector;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tuple.StartStopTuple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The recording service as the app starts it: AutoStartReceiver, DwService, TelematicsManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordingServiceTest {
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private static Intent startStop(StartStopTuple tuple) {
        return new Intent("com.talvario.action.START_STOP_CHANGE").putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
    }

    private String foregroundText(DwService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void serviceRunsAndItsNotificationFollowsItsState() {
        DwService service = host.start(null);
        assertTrue(service.isRunning());
        assertEquals(19001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(host.app.getString(R.string.service_notification_waiting_for_trip), foregroundText(service));

        host.sendLocal(startStop(StartStopTuple.getStart(DriveStartStopMethod.MANUAL)));
        assertTrue(TelematicsManager.isInDrive());
        assertEquals(host.app.getString(R.string.service_notification_recording), foregroundText(service));

        host.sendLocal(startStop(StartStopTuple.getStop(DriveStartStopMethod.MANUAL)));
        host.setBattery(5, 0);
        host.sendLocal(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
        assertEquals(host.app.getString(R.string.service_notification_low_battery), foregroundText(service));

        StandbyModeManager.get(host.app).setStandbyMinutes(60);
        host.sendLocal(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
        assertEquals(host.app.getString(R.string.service_notification_standby), foregroundText(service));
    }

    @Test
    public void tripIsKeptInDriveDbAndAnInterruptedDriveIsRecovered() {
        host.start(null);
        host.sendLocal(startStop(StartStopTuple.getStart(DriveStartStopMethod.MANUAL)));
        DriveRecord interrupted = DriveDb.get().getInterruptedDrive();
        assertNotNull(interrupted);
        assertEquals(DriveStartStopMethod.MANUAL, interrupted.startStopMethod);

        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());

        // the service dies mid-drive; the next start of the same kind continues the drive
        host.destroy();
        assertFalse(TelematicsManager.isInDrive());
        InterruptedDriveRecovery.getInstance(host.app).recoverInterruptedDrive();
        host.start(null);
        host.sendLocal(startStop(StartStopTuple.getStart(DriveStartStopMethod.MANUAL)));
        assertEquals(interrupted.driveId, DriveDb.get().getInterruptedDrive().driveId);

        host.sendLocal(startStop(StartStopTuple.getStop(DriveStartStopMethod.MANUAL)));
        assertNull(DriveDb.get().getInterruptedDrive());
        Cursor c = DriveDb.get().getDb().rawQuery("SELECT drive_id, end_ts FROM pending_drives", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(interrupted.driveId, c.getString(0));
        assertTrue(c.getLong(1) > 0);
        c.close();
    }

    @Test
    public void heartbeatIdleStopConfigurationAndDeregistration() {
        final int[] batteryStatus = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batteryStatus[0]++;
            }
        }, new IntentFilter("action.ACTION_BATTERY_STATUS"));
        DwService service = host.start(null);
        PhoneOnlyDriveDetector detector = PhoneOnlyDriveDetector.getInstance(host.app);
        assertTrue(detector.isFlag());

        host.config.setDriveDetectionActive(false, "test");
        host.idle();
        assertFalse(detector.isFlag());
        host.config.setDriveDetectionActive(true, "test");
        host.idle();
        assertTrue(detector.isFlag());

        host.sendLocal(startStop(StartStopTuple.getStart(DriveStartStopMethod.MANUAL)));
        host.config.setUserID(null, 0);
        host.sendLocal(new Intent("com.talvario.action.SERVICE_DEREGISTER"));
        assertFalse(TelematicsManager.isInDrive());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // a fresh service of a logged-in user beats and, idle, stops itself
        host.destroy();
        host.config.setUserID("test-user-secret", 7);
        service = host.start(null);
        batteryStatus[0] = 0;
        host.advance(61 * 1000L);
        assertTrue(batteryStatus[0] > 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void automaticStartsAreRefusedWithoutAnApiKeyAndTheTripDetectorStillLaunchesTheService() throws Exception {
        host.start(null);
        assertTrue(BgTripUtils.getNonStartReasons(host.app).isEmpty());
        host.sendLocal(startStop(StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST)));
        assertFalse(TelematicsManager.isInDrive());

        // Play services hands the background trip detector an in-vehicle activity
        host.destroy();
        ActivityRecognitionResult inVehicle = new ActivityRecognitionResult(
                java.util.Collections.singletonList(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100)),
                System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime());
        host.app.sendBroadcast(new Intent(host.app, BgTripReceiver.class)
                .setAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", inVehicle));
        host.idle();
        TestDwApplication.awaitBgTripDetector();
        assertEquals("com.talvario.action.ACTION_TRIP_START_DETECTED", ServiceHost.nextServiceStart(host.app).getAction());
    }

    @Test
    public void aBroadcastWithoutAnActionReachesTheTripDetectorAsABootstrap() throws Exception {
        // the receiver is exported: an explicit broadcast may come without an action
        host.app.sendBroadcast(new Intent(host.app, BgTripReceiver.class));
        host.idle();
        TestDwApplication.awaitBgTripDetector();
    }

    @Test
    public void warningsAndThePanicButtonReachTheServiceAndShow() throws Exception {
        host.start(null);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceNotificationManager warnings = ServiceNotificationManager.getInstance(host.app);
        warnings.displayNotification(ServiceNotificationType.GPS, 0);
        warnings.displayNotification(ServiceNotificationType.GPS_PERMISSION, 0);
        warnings.displayNotification(ServiceNotificationType.LOW_BATTERY_GPS_DISABLED, 0);
        warnings.displayNotification(ServiceNotificationType.STANDBY_MODE, 120);
        warnings.displayNotification(ServiceNotificationType.POWER_SAVE_MODE, 0);
        warnings.displayNotification(ServiceNotificationType.PANIC_BUTTON, 4);
        host.idle();
        assertNotNull(nm.getNotificationChannel("CMT_WARNING_CHANNEL"));
        for (int id : new int[]{19031, 19038, 19042, 19040, 19045}) {
            assertNotNull("notification " + id, shadowOf(nm).getNotification(id));
        }
        assertEquals(host.app.getString(R.string.power_save_disabled_required),
                shadowOf(nm).getNotification(19045).extras.getString(Notification.EXTRA_TITLE));

        Notification panic = shadowOf(nm).getNotification(19037);
        assertEquals(2, panic.actions.length);
        assertEquals(host.app.getString(R.string.panic_button_cancel), panic.actions[0].title.toString());
        panic.actions[0].actionIntent.send();
        host.idle();
        host.deliverStartedService();
        assertNull(shadowOf(nm).getNotification(19037));
    }
}
