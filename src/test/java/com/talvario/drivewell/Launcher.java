package com.talvario.drivewell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.service.ServiceHost;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The start of the program on this machine, where Robolectric is the app's host: main boots the
 * manifest's application and its launcher activity, follows the activities it starts, and prints
 * the activity and fragments showing and the texts on the screen. Then it reads the user's
 * commands, one a line, from standard input, until "quit" or its end (see COMMANDS); after each it
 * lets the app work for a moment and prints the screen again. It does only the host's part: the
 * activities and services the app starts, the phone's battery and location, the links the user
 * opens and the car's tag; the app server stand-in must be running (run.sh starts it). Not named
 * as a test, so the test run leaves it out.
 */
@RunWith(Launcher.HostRunner.class)
// the manifest's application (the tests' robolectric.properties names another), and a tall
// screen, so that the whole dashboard is on it
@Config(application = DwApplication.class, qualifiers = "w411dp-h2400dp")
public class Launcher {

    /** How long the host lets the app work (and talk to the server) before it looks at the screen. */
    private static final long SETTLE_MS = Long.getLong("launcher.settleMs", 4000);
    /** How long it lets the app work after each command of the user. */
    private static final long STEP_MS = Long.getLong("launcher.stepMs", 1500);
    private static final String COMMANDS = "commands: tap TEXT | type LABEL TEXT | menu TITLE | back | wait SECONDS"
            + " | drive SPEED_KMH SECONDS [HEADING] | battery LEVEL PLUGGED(0/1) | open URL"
            + " | tag trip KMH... | tag leave | tag come | tag impact G COUNT | quit";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The activities started and not finished, the one showing first. */
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    /** The recording service once the app started it: Android keeps a started service. */
    private ServiceController<? extends Service> mService;
    private int mToasts;
    /** Where the phone is; drive moves it. */
    private double mLatitude = 47.0;
    private double mLongitude = 8.5;
    /** The car's Bluetooth tag (-Dlauncher.tag), if there is one. */
    private com.talvario.drivewell.stubtag.TagDevice mTag;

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
        System.out.println("APPLICATION " + mApp.getClass().getName() + " (" + mApp.getPackageName() + ")");

        // the phone's battery, which Android announces to every app, and its location, which the
        // user lets the app use
        battery(80, 0);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a car's Bluetooth tag near the phone (-Dlauncher.tag=AA:BB:CC:DD:EE:FF), Bluetooth on
        if (System.getProperty("launcher.tag") != null) {
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            mTag = new com.talvario.drivewell.stubtag.TagDevice(System.getProperty("launcher.tag"));
            mTag.comeInRange();
        }

        start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        step(SETTLE_MS);
        print();
        // then the user's commands, one a line, until "quit" or the end of the input
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !mActivities.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (System.console() == null) {
                System.out.println("> " + line.trim());
            }
            try {
                command(line.trim().split("\\s+"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("ERROR " + e.getMessage() + "\n" + COMMANDS);
            }
            step(STEP_MS);
            print();
        }
    }

    /** Does what the user asks (COMMANDS), as the phone would; an empty line only looks again. */
    private void command(String[] words) throws Exception {
        Activity activity = mActivities.peek().get();
        String rest = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
        switch (words[0]) {
            case "":
                break;
            case "tap":
                tap(find(rest, false), rest);
                break;
            case "type":
                // the label is the longest run of words that names a field
                for (int k = words.length; k > 1; k--) {
                    View field = find(String.join(" ", Arrays.copyOfRange(words, 1, k)), true);
                    if (field != null) {
                        ((EditText) field).setText(String.join(" ", Arrays.copyOfRange(words, k, words.length)));
                        return;
                    }
                }
                throw new IllegalArgumentException("no field " + rest);
            case "menu":
                for (MenuItem item : menu(activity)) {
                    if (rest.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                        shadowOf(activity).getOptionsMenu().performIdentifierAction(item.getItemId(), 0);
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + rest);
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "wait":
                step((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "drive":
                drive(Double.parseDouble(words[1]) / 3.6, Integer.parseInt(words[2]), words.length > 3 ? Double.parseDouble(words[3]) : 0);
                break;
            case "battery":
                battery(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                break;
            case "open":
                // the user taps a link in another app: Android starts the app's activity that opens it
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ResolveInfo opener = mApp.getPackageManager().resolveActivity(link, 0);
                if (opener == null) {
                    throw new IllegalArgumentException("no activity of the app opens " + rest);
                }
                mApp.startActivity(link.setClassName(mApp, opener.activityInfo.name));
                break;
            case "tag":
                tag(words);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /**
     * Taps the centre of the view, as a finger would: the topmost view showing there that takes a
     * tap (in drawing order, the top window first), or the row of a list.
     */
    private static void tap(View view, String text) {
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap at " + text);
        }
        Rect at = onScreen(view);
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            List<View> views = views(windows.get(i), new ArrayList<>());
            for (int j = views.size() - 1; j >= 0; j--) {
                View v = views.get(j);
                if (!onScreen(v).contains(at.centerX(), at.centerY())) {
                    continue;
                } else if (v.isClickable()) {
                    if (!v.isEnabled()) {
                        throw new IllegalArgumentException(text + " is not enabled");
                    }
                    v.performClick();
                    return;
                } else if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing to tap at " + text);
    }

    /** Where the view shows on the screen. */
    private static Rect onScreen(View view) {
        Rect r = new Rect();
        int[] window = new int[2];
        view.getGlobalVisibleRect(r);
        view.getRootView().getLocationOnScreen(window);
        r.offset(window[0], window[1]);
        return r;
    }

    /** The device's part of the car's tag (COMMANDS): a trip it records, leaving and coming into range, an impact. */
    private void tag(String[] words) {
        if (mTag == null) {
            throw new IllegalArgumentException("no tag in the car (-Dlauncher.tag=MAC)");
        }
        switch (words[1]) {
            case "trip":
                int[] kmh = new int[words.length - 2];
                for (int i = 0; i < kmh.length; i++) {
                    kmh[i] = Integer.parseInt(words[i + 2]);
                }
                // a record a second, the last one now
                mTag.recordTrip(System.currentTimeMillis() - 1000L * kmh.length, kmh);
                break;
            case "leave":
                mTag.leaveRange();
                break;
            case "come":
                mTag.comeInRange();
                break;
            case "impact":
                mTag.impact(Double.parseDouble(words[2]), Integer.parseInt(words[3]));
                break;
            default:
                throw new IllegalArgumentException("unknown tag command " + words[1]);
        }
    }

    private void battery(int level, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        mApp.sendStickyBroadcast(battery);
    }

    /** The phone moving at the given speed (m/s) and heading (degrees, 0 north, 90 east), a GPS fix a second. */
    private void drive(double speed, int seconds, double heading) throws Exception {
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < seconds; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(mLatitude += speed * Math.cos(Math.toRadians(heading)) / 111195.0);
            l.setLongitude(mLongitude += speed * Math.sin(Math.toRadians(heading)) / 111195.0 / Math.cos(Math.toRadians(mLatitude)));
            l.setSpeed((float) speed);
            l.setBearing((float) heading);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            step(1000);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("START " + name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        mActivities.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Lets the app work for the given time, and moves its clock on by that time, and does the
     * host's part meanwhile: the activities it starts (hiding the one below) and finishes, and the
     * services it starts.
     */
    private void step(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        long due = SystemClock.uptimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, Math.min(50, due - SystemClock.uptimeMillis()))));
            ServiceHost.idle();
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                mActivities.peek().pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
                start(next);
            } else if (next != null) {
                System.out.println("INTENT (for another app) " + next);
            }
            ActivityController<? extends Activity> top = mActivities.peek();
            for (ActivityController<? extends Activity> c : new ArrayList<>(mActivities)) {
                if (c.get().isFinishing() && mActivities.remove(c)) {
                    (c == top ? c.pause().stop() : c).destroy();
                }
            }
            if (mActivities.peek() != top && !mActivities.isEmpty()) {
                mActivities.peek().restart().resume().get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
            hostServices();
            // scrolls move on (a pager's page turning) as each frame Android draws moves them
            for (View window : windows()) {
                views(window, new ArrayList<>()).forEach(View::computeScroll);
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < due);
    }

    /** Starts the services that the app asked for, as Android would; the recording service once. */
    private void hostServices() throws Exception {
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == DwService.class && mService != null) {
                mService.withIntent(started).startCommand(0, 2);
            } else {
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, started).create().startCommand(0, 1);
                mService = cls == DwService.class ? controller : mService;
            }
            ServiceHost.idle();
        }
        if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
            mService.destroy();
            mService = null;
        }
    }

    /** The windows showing, the lowest first: the activity's, then dialogs and other windows over it. */
    private static List<View> windows() {
        List<View> windows = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        windows.removeIf(v -> !v.isShown());
        return windows;
    }

    /**
     * The views showing in a window, in drawing order; left out: hidden views and those off the
     * screen (the tabs' pages beside the one showing).
     */
    private static List<View> views(View view, List<View> into) {
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            into.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The view showing TEXT, or the field labelled TEXT (or holding it), the top window's first. */
    private static View find(String text, boolean field) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (View view : views(windows.get(i), new ArrayList<>())) {
                if (field ? view instanceof EditText && (text.equalsIgnoreCase(String.valueOf(hint((EditText) view)))
                        || text.equals(((EditText) view).getText().toString())) : text.equalsIgnoreCase(words(view))) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * What the user reads on a view: a field's label in brackets and its text, a text, else a
     * description, else the icon a button shows. An icon goes by its drawable's name in
     * parentheses, e.g. the tabs' "(tab_trips)".
     */
    private static String words(View view) {
        CharSequence words = view.getContentDescription();
        if (view instanceof EditText) {
            return "[" + hint((EditText) view) + "] " + ((EditText) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            SpannableStringBuilder text = new SpannableStringBuilder(((TextView) view).getText());
            for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class)) {
                text.replace(text.getSpanStart(image), text.getSpanEnd(image), "(" + name(image.getDrawable()) + ")");
            }
            words = text;
        } else if (words == null && view instanceof ImageView && view.isClickable()) {
            words = "(" + name(((ImageView) view).getDrawable()) + ")";
        }
        return words == null ? "" : words.toString().trim().replace('\n', ' ');
    }

    private static String name(Drawable drawable) {
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id == 0 ? "image" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    /** A field's label: its hint, or its TextInputLayout's, which takes it over; else its id's name. */
    private static CharSequence hint(EditText field) {
        for (ViewParent p = field.getParent(); field.getHint() == null && p instanceof View; p = p.getParent()) {
            if (p instanceof TextInputLayout) {
                return ((TextInputLayout) p).getHint();
            }
        }
        return field.getHint() != null || field.getId() == View.NO_ID ? field.getHint()
                : field.getResources().getResourceEntryName(field.getId());
    }

    /** The items of the activity's options menu that show. */
    private static List<MenuItem> menu(Activity activity) {
        activity.invalidateOptionsMenu();
        ServiceHost.idle();
        List<MenuItem> items = new ArrayList<>();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private void print() {
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        }
        if (mActivities.isEmpty()) {
            System.out.println("no activity: the app has ended");
            return;
        }
        Activity activity = mActivities.peek().get();
        System.out.println("ACTIVITY " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            printFragments(((FragmentActivity) activity).getSupportFragmentManager(), "");
        }
        for (View window : windows()) {
            System.out.println(window == activity.getWindow().getDecorView() ? "SCREEN"
                    : "WINDOW " + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle());
            for (View view : views(window, new ArrayList<>())) {
                if (!words(view).isEmpty()) {
                    System.out.println("  " + words(view));
                }
            }
        }
        for (MenuItem item : menu(activity)) {
            System.out.println("MENU " + item.getTitle());
        }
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
}
