package com.talvario.drivewell.app;

import com.squareup.otto.Bus;
import com.talvario.drivewell.model.bus.BusProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's own Application, started as in a new process. Robolectric keeps static fields from one
 * test to the next in the same JVM, so the program's process-wide singletons (and TrustKit's, and
 * the bus's subscribers) are cleared before DwApplication starts. robolectric.properties names it.
 */
public class TestDwApplication extends DwApplication {

    private static final String[] SINGLETONS = {
            "com.datatheorem.android.trustkit.TrustKit#trustKitInstance",
            "com.datatheorem.android.trustkit.pinning.TrustManagerBuilder#baselineTrustManager",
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
