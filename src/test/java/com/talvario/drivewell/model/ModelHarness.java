package com.talvario.drivewell.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.squareup.otto.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as DwApplication joins it (the model follows the activities) against the
 * app-server stand-in, which the tests start in this JVM. The application is the test runner's
 * TestDwApplication, a DwApplication started as in a new process.
 */
final class ModelHarness {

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
     * Lets the main thread and the network run until the condition holds (20 s at most, for a
     * loaded machine).
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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

    /**
     * Forgets the user on this phone only, then lets the calls already under way end, so their
     * answers (refused now that no user is sent) cannot reach a later login.
     */
    void logOutLocally() throws Exception {
        model().getConfiguration().setUserID(null, 0);
        settle();
    }

    /**
     * Runs the main thread for two seconds, and then until the calls under way have ended (a
     * loaded machine answers later).
     */
    static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 2000;
        await("calls under way to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        TestDwApplication.awaitCalls();
        idle();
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

    /**
     * Closes the activity, which stops the model, and lets the calls still under way end in this
     * test, so none answers into the next one.
     */
    void close() throws Exception {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        settle();
    }
}
