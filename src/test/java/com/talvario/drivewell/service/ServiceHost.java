package com.talvario.drivewell.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.app.ServiceNotificationReceiver;
import com.talvario.drivewell.app.TestDwApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


/**
 * Hosts the recording service in a test as the app does: the configuration customized as
 * DwApplication does, a logged-in user, a battery, and the service launched through
 * AutoStartReceiver.
 */
public final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AppConfiguration config;
    ServiceController<DwService> controller;

    ServiceHost() throws Exception {
        // The process-wide singletons would otherwise keep an earlier test's context.
        TestDwApplication.reset();
        setBattery(80, 0);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        config = configure(app);
        config.setUserID("test-user-secret", 7);
        config.setUserPreferenceForServiceForeground(false);
        // The login bootstraps the background trip detector, whose thread recovers interrupted
        // drives: let it finish before the test writes its own.
        TestDwApplication.awaitBgTripDetector();
    }

    void setBattery(int level, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        app.sendStickyBroadcast(battery);
    }

    /**
     * Launches the service as the app does (AutoStartReceiver) and hosts the start it asked for.
     */
    DwService start(Intent command) {
        AutoStartReceiver.launchService(app, command);
        controller = Robolectric.buildService(DwService.class, nextServiceStart(app)).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    /** Hands the service a start command that the app asked for, as the system would. */
    void deliverStartedService() {
        controller.withIntent(nextServiceStart(app)).startCommand(0, 2);
        idle();
    }

    /** The next start of the recording service that the app asked for (jobs started too are passed over). */
    public static Intent nextServiceStart(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, DwService.class).equals(started.getComponent())) {
                return started;
            }
        }
        throw new AssertionError("the recording service was not started");
    }

    void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /** Runs what is due on the main thread and the service thread until both are quiet. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Looper serviceLooper = serviceLooper();
            if (serviceLooper != null) {
                shadowOf(serviceLooper).idle();
            }
        }
    }

    /** Lets the given time pass on the service's clock and runs what falls due. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    private static Looper serviceLooper() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("CmtServiceThread".equals(t.getName()) && t.isAlive()) {
                return ((HandlerThread) t).getLooper();
            }
        }
        return null;
    }

    void destroy() {
        if (controller != null) {
            controller.destroy();
            idle();
        }
    }

    /**
     * Customizes the service as DwApplication does: the app server on this machine, DwService
     * records, ServiceNotificationReceiver shows the warnings.
     */
    public static AppConfiguration configure(final Application app) throws ClassNotFoundException {
        // On Android the class loader defines any package asked for; on the JVM a package is
        // known once one of its classes is loaded (AppConfiguration checks the app's package).
        Class.forName("com.cynoza.visualdrive.DwService");
        AppConfiguration config = AppConfiguration.getConfiguration(app);
        config.customizeService(new ServiceConfiguration() {
            @Override
            public String getEndpoint() {
                return "https://localhost";
            }

            @Override
            public String getCmtApiKey() {
                return null;
            }

            @Override
            public boolean isReleaseMode() {
                return false;
            }

            @Override
            public ComponentName getTripRecordingService() {
                return new ComponentName(app, DwService.class);
            }

            @Override
            public ComponentName getAnomalyReceiver() {
                return new ComponentName(app, ServiceNotificationReceiver.class);
            }
        });
        return config;
    }
}
