package com.talvario.drivewell.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.squareup.otto.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as DwApplication joins it (the model follows the activities) against the
 * app-server stand-in, which the tests start in this JVM.
 */
final class ModelHarness {

    /**
     * DwApplication with the process-wide singletons cleared first, as in a new process.
     */
    public static class TestApp extends DwApplication {
        @Override
        public void onCreate() {
            resetSingletons();
            super.onCreate();
        }
    }

    static void resetSingletons() {
        String[][] fields = {{"com.talvario.drivewell.common.Sp", "sPrefs"},
                {"com.talvario.drivewell.service.AppConfiguration", "sConfiguration"},
                {"com.talvario.drivewell.datamodel.UserProfileManager", "sUserProfileManager"},
                {"com.talvario.drivewell.datamodel.VehicleDb", "sInstance"},
                {"com.talvario.drivewell.datamodel.sync.Syncher", "sInstance"},
                {"com.talvario.drivewell.service.DriveDb", "sInstance"},
                {"com.talvario.drivewell.service.ConnectionManager", "sInstance"},
                {"com.talvario.drivewell.model.AppServerAsyncTask", "sHttpClient"},
                {"com.datatheorem.android.trustkit.TrustKit", "trustKitInstance"},
                {"com.datatheorem.android.trustkit.pinning.TrustManagerBuilder", "baselineTrustManager"}};
        for (String[] f : fields) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (NoSuchFieldException e) {
                // that class keeps no such singleton
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    static final class AuthEvents {
        final List<AuthStateChange> seen = new ArrayList<>();

        @Subscribe
        public void on(AuthStateChange change) {
            seen.add(change);
        }
    }

    /**
     * A callback that records what it was told.
     */
    static class Recorder<T> extends QueuedNetworkCallback<T> {
        final List<T> posted = new ArrayList<>();
        int enqueued;
        int skipped;

        @Override
        public void post(T result) {
            posted.add(result);
        }

        @Override
        public void enqueued() {
            enqueued++;
        }

        @Override
        public void skipped() {
            skipped++;
        }
    }

    ActivityController<Activity> activity;

    DwApplication app() {
        return (DwApplication) RuntimeEnvironment.getApplication();
    }

    Model model() {
        return app().getModel();
    }

    /**
     * Opens an activity as a user does, which starts the model and brings it to the foreground.
     */
    ModelHarness open() {
        // The phone has a battery, charged enough to record.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        app().sendStickyBroadcast(battery);
        activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        idle();
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the given time pass for the app (its clock and its loopers), then delivers the main
     * thread's work.
     */
    static void idleFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(100);
        idle();
    }

    /**
     * Lets the main thread and the network run until the condition holds (10 s at most).
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Registers a new user through the app's account manager and waits until the app is
     * authenticated.
     */
    Profile registerNewUser(String email) throws Exception {
        final Profile profile = new Profile();
        profile.email = email;
        profile.username = email.substring(0, email.indexOf('@'));
        final Recorder<RegisterResponse> cb = new Recorder<>();
        model().getAccountManager().register(profile, cb);
        await("registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cb.posted.isEmpty() && model().isAuthenticated();
            }
        });
        return profile;
    }

    static void register(Object subscriber) {
        BusProvider.getInstance().register(subscriber);
    }

    static void unregister(Object subscriber) {
        try {
            BusProvider.getInstance().unregister(subscriber);
        } catch (IllegalArgumentException e) {
            // the test ended before it registered
        }
    }

    void close() {
        if (activity != null) {
            activity.pause().stop().destroy();
            idle();
        }
    }
}
