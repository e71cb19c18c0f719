package com.talvario.drivewell.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.RegisterResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the program as its launcher does (the application is TestDwApplication, as
 * robolectric.properties names it), against the app-server stand-in that the tests start in this JVM.
 */
final class AppHarness {

    ActivityController<? extends Activity> splash;
    ActivityController<? extends Activity> controller;
    DwApp activity;

    static void setBattery(int level, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /**
     * Starts the launcher activity, and then the activity it starts.
     */
    DwApp start() throws Exception {
        setBattery(80, 0);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        final Intent[] next = new Intent[1];
        await("the launcher to start the main activity", () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup();
        activity = (DwApp) controller.get();
        idle();
        return activity;
    }

    Model model() {
        return activity.getModel();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
     * Registers a new user through the app's account manager, as the registration screens do.
     */
    void registerNewUser(String email) throws Exception {
        Profile profile = new Profile();
        profile.email = email;
        profile.username = email.substring(0, email.indexOf('@'));
        final RegisterResponse[] answer = new RegisterResponse[1];
        model().getAccountManager().register(profile, new QueuedNetworkCallback<RegisterResponse>() {
            @Override
            public void post(RegisterResponse result) {
                answer[0] = result;
            }
        });
        await("registration", () -> answer[0] != null && model().isAuthenticated());
        assertNotNull(answer[0]);
        // the pulls that follow a login are done before the test goes on (a pull under way makes
        // the next one wait for the one after)
        TestDwApplication.awaitCalls();
        idle();
        TestDwApplication.awaitCalls();
    }

    /**
     * Goes to the background and back, as a user does; the screens showing ask again.
     */
    void pauseAndResume() {
        controller.pause().stop();
        controller.restart().resume();
        idle();
    }

    /**
     * Destroys the activities, so that the model stops with the last one, as in the app.
     */
    void close() {
        if (splash != null) {
            splash.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        idle();
    }
}
