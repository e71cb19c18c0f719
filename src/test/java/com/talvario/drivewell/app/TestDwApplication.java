package com.talvario.drivewell.app;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.talvario.drivewell.model.bus.BusProvider;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Queue;

/**
 * The app's own Application, started as in a new process. Robolectric keeps static fields from one
 * test to the next in the same JVM, so the program's process-wide singletons (and TrustKit's, and
 * the bus's subscribers) are cleared before DwApplication starts. robolectric.properties names it.
 */
public class TestDwApplication extends DwApplication implements TestLifecycleApplication {

    private static final String[] SINGLETONS = {
            "com.datatheorem.android.trustkit.TrustKit#trustKitInstance",
            "com.datatheorem.android.trustkit.pinning.TrustManagerBuilder#baselineTrustManager",
            "android.support.v4.content.LocalBroadcastManager#mInstance",
            "com.talvario.drivewell.common.Sp#sContext", "com.talvario.drivewell.common.Sp#sPrefs",
            "com.talvario.drivewell.app.AppPrefs#sContext", "com.talvario.drivewell.app.AppPrefs#sPrefs",
            "com.talvario.drivewell.app.PassThroughManager#sInstance",
            "com.talvario.drivewell.service.AppConfiguration#sConfiguration",
            "com.talvario.drivewell.model.RemoteTaskScheduler#sInstance",
            "com.talvario.drivewell.model.TripManagerDb#sInstance",
            "com.talvario.drivewell.model.AppServerAsyncTask#sHttpClient",
            "com.talvario.drivewell.model.react.PassThruRequester#_sHttpClient",
            "com.talvario.drivewell.groups.GroupManager#sContext", "com.talvario.drivewell.groups.GroupManager#sInstance",
            "com.talvario.drivewell.datamodel.MockTripManager#sMockTripManager",
            "com.talvario.drivewell.datamodel.UserProfileManager#sUserProfileManager",
            "com.talvario.drivewell.datamodel.sync.Syncher#sSyncher",
            "com.talvario.drivewell.datamodel.selfauth.SelfAuthenticator#sSelfAuthenticator",
            "com.talvario.drivewell.datamodel.VehicleDb#sVehicleDb",
            "com.talvario.drivewell.service.TelematicsManager#_sStartStopMethod",
            "com.talvario.drivewell.service.TelematicsManager#sLastTransition",
            "com.talvario.drivewell.service.ServiceNotificationManager#instance",
            "com.talvario.drivewell.service.InterruptedDriveRecovery#instance",
            "com.talvario.drivewell.service.BatteryMonitor#instance",
            "com.talvario.drivewell.service.FraudReporter#sLastBattery",
            "com.talvario.drivewell.service.FirebaseJobSchedulerUtils#sDispatcher",
            "com.talvario.drivewell.service.ConnectionManager#sInstance",
            "com.talvario.drivewell.service.DriveDb#sInstance",
            "com.talvario.drivewell.service.FilterEngineHolder#engine",
            "com.talvario.drivewell.service.FilterEngineHolder#appliedConfig",
            "com.talvario.drivewell.service.ticks.TickBackendNotifier#instance",
            "com.talvario.drivewell.service.ticks.TickUploader#sTickUploader",
            "com.talvario.drivewell.service.config.ConfigFetcher#sConfigFetcher",
            "com.talvario.drivewell.service.standby.StandbyModeManager#sInstance",
            "com.talvario.drivewell.service.anomaly.AnomalyMonitor#instance",
            "com.talvario.drivewell.service.livetracking.LiveTracker#sLiveTracker",
            "com.talvario.drivewell.service.clog.ClogUploader#sInstance",
            "com.talvario.drivewell.service.appserver.AppServerTask#sHttpClient",
            "com.talvario.drivewell.service.impact.ImpactManager#sInstance",
            "com.talvario.drivewell.service.location.LocationManager2#sInstance",
            "com.talvario.drivewell.service.events.LocalEventBus#sInstance",
            "com.talvario.drivewell.service.distraction.DistractionMonitor#sInstance",
            "com.talvario.drivewell.service.distraction.DistractionChecker#sInstance",
            "com.talvario.drivewell.service.svr.SvrTagHandler#instance",
            "com.talvario.drivewell.service.stillness.StillnessDetector#sInstance",
            "com.talvario.drivewell.service.drivedetect.DriveDetectorConfig#instance",
            "com.talvario.drivewell.service.drivedetect.PhoneOnlyDriveDetector#instance",
            "com.talvario.drivewell.service.drivedetect.PhoneOnlyDriveDetector2#sInstance",
            "com.talvario.drivewell.service.tag.TagCompanyLookup#sInstance",
            "com.talvario.drivewell.service.tag.TagDb#sTagDb",
            "com.talvario.drivewell.service.tag.TagBlacklist#sInstance",
            "com.talvario.drivewell.service.tag.TagController#instance",
            "com.talvario.drivewell.service.tag.TagStatusManager#sTagStatusManager",
            "com.talvario.drivewell.service.fleet.FleetScheduleManager#sFleetScheduleManager",
            "com.talvario.drivewell.service.btscan.BtScanManager#instance",
            "com.talvario.drivewell.service.btscan.BtSvrRegistrar#instance",
            "com.talvario.drivewell.service.btscan.BtTagRegistrar#instance",
            "com.talvario.drivewell.service.btscan.BtConnectionHandler#instance",
            "com.talvario.drivewell.service.bgtripdetector.BgTripDetector#INSTANCE",
            "com.talvario.drivewell.service.bgtripdetector.VibrationDetector#instance",
    };

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The server calls that a test's app started end before the next test: an answer that came
     * later would reach the next test's app through the shared bus (a stale user's "not authorized"
     * logs the new user out).
     */
    @Override
    public void afterTest(Method method) {
        awaitCalls();
    }

    /** Waits until the server calls under way (the AsyncTask pool's) have ended. */
    public static void awaitCalls() {
        java.util.concurrent.ThreadPoolExecutor calls = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while ((calls.getActiveCount() > 0 || !calls.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void onCreate() {
        reset();
        // Android's class loader answers Package.getPackage for every package of the app, where the
        // JVM knows a package only once one of its classes has loaded; AppConfiguration checks the
        // package of the service's component, the application id.
        try {
            Class.forName(getPackageName() + ".DwService");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Clears the process-wide state; a test that builds parts without the app may call it too. */
    public static void reset() {
        try {
            stopBgTripProcessors();
            for (String singleton : SINGLETONS) {
                int hash = singleton.indexOf('#');
                Field field = Class.forName(singleton.substring(0, hash)).getDeclaredField(singleton.substring(hash + 1));
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String map : new String[]{"handlersByType", "producersByType"}) {
                Field field = Bus.class.getDeclaredField(map);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(BusProvider.getInstance())).clear();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * BgTripDetector's processor thread lives as long as the process and takes its events from a
     * static queue, so an earlier test's thread would also take (and handle with that test's
     * detector) this test's events. As in a new process, the queued events go and the thread ends
     * once the event in hand is done.
     */
    private static void stopBgTripProcessors() throws ReflectiveOperationException, InterruptedException {
        bgTripEvents().clear();
        awaitBgTripDetector();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (BG_TRIP_PROCESSOR.equals(t.getName())) {
                t.interrupt();
                t.join();
            }
        }
        // An earlier test's sync and tick-upload threads work with their own app's context, and their
        // Sp.get(context) would point the shared preferences back at that app (a logout would then
        // clear the wrong ones). As in a new process, each ends once the work in hand is done; the
        // sync thread first, as it awaits the uploader.
        for (String name : new String[]{"SyncThread", "TickUploader"}) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                long deadline = System.currentTimeMillis() + 60000;
                while (name.equals(t.getName()) && !waitsForEvent(t) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
                if (name.equals(t.getName())) {
                    t.interrupt();
                    t.join(60000);
                }
            }
        }
    }

    private static final String BG_TRIP_PROCESSOR = "BgTripStateChangeProcessor";

    private static Queue<?> bgTripEvents() throws ReflectiveOperationException {
        Field field = Class.forName("com.talvario.drivewell.service.bgtripdetector.BgTripDetector")
                .getDeclaredField("pendingEvents");
        field.setAccessible(true);
        return (Queue<?>) field.get(null);
    }

    /** Waits until the background trip detector has handled every event queued so far. */
    public static void awaitBgTripDetector() throws ReflectiveOperationException {
        Queue<?> events = bgTripEvents();
        long deadline = System.currentTimeMillis() + 60000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            while (BG_TRIP_PROCESSOR.equals(t.getName()) && (!events.isEmpty() || !waitsForEvent(t))) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException(BG_TRIP_PROCESSOR + " still busy");
                }
                Thread.yield();
            }
        }
    }

    private static boolean waitsForEvent(Thread t) {
        for (StackTraceElement frame : t.getStackTrace()) {
            if ("take".equals(frame.getMethodName()) && frame.getClassName().endsWith("BlockingQueue")) {
                return t.getState() == Thread.State.WAITING;
            }
        }
        return !t.isAlive();
    }
}
