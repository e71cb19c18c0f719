package com.talvario.drivewell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.app.DwApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * The start of the program on this machine, where Robolectric is the app's host: main boots the
 * manifest's application and its launcher activity, follows the activities it starts, and prints
 * the activity and fragments showing and the texts on the screen. It does only the host's part;
 * the app server stand-in must be running (run.sh starts it). Not named as a test, so the test run
 * leaves it out.
 */
@RunWith(Launcher.HostRunner.class)
// the manifest's application (the tests' robolectric.properties names another), and a tall
// screen, so that the whole dashboard is on it
@Config(application = DwApplication.class, qualifiers = "w411dp-h1800dp")
public class Launcher {

    /** How long the host lets the app work (and talk to the server) before it looks at the screen. */
    private static final long SETTLE_MS = Long.getLong("launcher.settleMs", 4000);

    /**
     * On Android the class loader knows the app's package from the start; on the JVM a package is
     * known once one of its classes is loaded, and the app checks its own package as it starts.
     */
    public static class HostRunner extends RobolectricTestRunner {
        public HostRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Class.forName("com.cynoza.visualdrive.DwApp", false, sandbox.getRobolectricClassLoader());
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + app.getClass().getName() + " (" + app.getPackageName() + ")");

        // the phone's battery, which Android announces to every app
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        app.sendStickyBroadcast(battery);
        // a car's Bluetooth tag near the phone (-Dlauncher.tag=AA:BB:CC:DD:EE:FF), Bluetooth on
        if (System.getProperty("launcher.tag") != null) {
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            new com.talvario.drivewell.stubtag.TagDevice(System.getProperty("launcher.tag")).comeInRange();
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        // an activity that finishes itself at once hands on to the one it starts
        for (int i = 0; i < 5; i++) {
            Intent next = waitForStartedActivity(activity);
            if (next == null) {
                break;
            }
            activity = start(next);
        }
        settle(SETTLE_MS);

        System.out.println("ACTIVITY " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            printFragments(((FragmentActivity) activity).getSupportFragmentManager(), "");
        }
        System.out.println("SCREEN");
        printTexts(activity.getWindow().getDecorView());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("START " + name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent the activity started, once its work (on other threads too) is done; null if none. */
    private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (activity.isFinishing() && i > 10) {
                break;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printFragments(FragmentManager fm, String indent) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                System.out.println("FRAGMENT " + indent + fragment.getClass().getName()
                        + (fragment.getUserVisibleHint() ? "" : " (page out of view)"));
                printFragments(fragment.getChildFragmentManager(), indent + "  ");
            }
        }
    }

    private static void printTexts(View view) {
        // left out: hidden views and those off the screen (the tabs' pages beside the one showing)
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
