/*
 * Runs a TelematicsManager inside an Android Service and pairs it with a listener supplied by the
 * subclass; it also holds process-wide static helpers shared by other code. onCreate marks the
 * service running, runs the one-time init, builds the listener through createListener, builds and
 * starts the manager, and reports WAITING_FOR_TRIP so the listener moves the service into the
 * foreground. onStartCommand and onTrimMemory are forwarded to the manager, and onDestroy tears
 * down the manager and then the listener before clearing the running flag. Static state (flags,
 * Gson, Random) is per process, not per instance.
 */
package com.talvario.drivewell.api;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Base service that hosts the telematics manager and shows the foreground notification.
 */
public abstract class CmtService extends Service {

    /**
     * Tag for lifecycle logs, for the three-argument toast and for scheduling background jobs on
     * first install.
     */
    private static final String TAG = "CmtService";

    /**
     * Built on first use by getGson under the class lock, then reused by every caller.
     */
    private static Gson _sGson;
    private static Random sRandom;


    /**
     * Static so isRunning can be asked without an instance; set at the start of onCreate and
     * cleared at the very end of onDestroy.
     */
    private static boolean sIsRunning;
    /**
     * Listener and manager are only assigned in onCreate, so onTrimMemory, onStartCommand and
     * onDestroy depend on onCreate having run first.
     */
    private CmtServiceListener mListener;
    private TelematicsManager mManager;
    /**
     * Set once inside the class lock in _init and never cleared here, so the init work runs at
     * most once per process, whichever init overload comes first.
     */
    private static boolean _initialized;

    /**
     * Suffix added to the caller's tag when the init trigger is logged, e.g. tag "CmtService" logs
     * under "CmtService-INIT".
     */
    private static final String INIT_TRIGGER = "-INIT";
    /**
     * While false, every init overload skips the trigger log and only runs _init.
     */
    private static boolean LOG_INIT_TRIGGER = false;

    /**
     * Called once from onCreate, before the manager exists, because the TelematicsManager
     * constructor takes the listener.
     */
    @NonNull
    abstract public CmtServiceListener createListener(CmtService cmtService);

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so binding clients get no interface to this service.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsRunning = true;
        // Init runs before the toast and the manager so that CLog is set up before anything logs.
        init(this, TAG, "onCreate");

        toast(this, TAG, "Started driving monitor", false);

        // Order matters: the listener must exist for the manager constructor, and the manager must
        // be created before the state change puts the service in the foreground.
        mListener = createListener(this);
        mManager = new TelematicsManager(this, mListener);
        mManager.onCreate();
        // With a state other than NO_AUTH, the listener builds a notification and calls
        // startForeground.
        mListener.onStateChanged(ServiceState.WAITING_FOR_TRIP);
    }

    public CmtServiceListener getListener() {
        return mListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toast(this, TAG, "Stopping foreground service", false);
        // The manager is stopped before the listener logs ON_DESTROY; the running flag is cleared
        // last.
        mManager.onDestroy();
        mListener.onDestroy();
        sIsRunning = false;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * Reads the manager's static drive state, so it works even when no service instance exists.
     */
    public synchronized static boolean isInDrive() {
        return TelematicsManager.isInDrive();
    }


    @Override
    public void onTrimMemory(int level) {
        mManager.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mManager.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after it is killed, and such a
        // restart can pass a null intent on to the manager.
        return START_STICKY;
    }

    /**
     * Registers both directions for Date and TimeZone, and the naming policy maps a field like
     * tripStartTs to the JSON key trip_start_ts.
     */
    public synchronized static Gson getGson() {
        if (_sGson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateDeserializer());
            builder.registerTypeAdapter(Date.class, new DateSerializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            _sGson = builder.create();
        }
        return _sGson;
    }

    public static void shutdown() {
    }


    /**
     * Logs the message with the given tag and, if toasts are enabled in the configuration, shows it as a toast
     * on the UI thread, optionally vibrating.
     */
    public static void toast(final Context context, final String tag, final String msg, final boolean vibrate) {
        // Posting to the main looper lets callers on any thread use this, since Toast needs a
        // looper thread; the log line is also written later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CLog.i(tag, "toast " + msg);
                // The configuration is read on every call, so toggling toasts takes effect without
                // a restart.
                if (AppConfiguration.getConfiguration(context).canShowToasts()) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                    // Vibrates for 3000 ms only when asked to and when the VIBRATE permission is
                    // granted.
                    if (vibrate && ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(3000);
                    }
                }
            }
        });
    }

    /**
     * Lazily creates one Random under the class lock and shares it across callers.
     */
    public synchronized static Random getRandom() {
        if (sRandom == null) {
            sRandom = new Random();
        }
        return sRandom;
    }

    /**
     * The three init overloads all run _init; they differ only in what they log as the trigger
     * when LOG_INIT_TRIGGER is on.
     */
    public static void init(@NonNull Context context, @NonNull String tag, String initTrigger) {
        _init(context, tag);
        if (LOG_INIT_TRIGGER) {
            CLog.i(tag + INIT_TRIGGER, (initTrigger == null) ? "null trigger" : initTrigger);
        }
    }

    public static void init(@NonNull Context context, @NonNull String tag) {
        _init(context, tag);
        if (LOG_INIT_TRIGGER) {
            CLog.i(tag + INIT_TRIGGER, "null trigger");
        }
    }

    public static void init(@NonNull Context context, @NonNull String tag, Intent intent) {
        _init(context, tag);
        if (LOG_INIT_TRIGGER) {
            // The intent is rendered by StringUtils.getString, and a null intent logs "null
            // intent".
            CLog.i(tag + INIT_TRIGGER, (intent != null) ?
                    StringUtils.getString(intent) :
                    "null intent");
        }
    }

    /**
     * Held in a static field because SharedPreferences keeps listeners only weakly, and the same
     * instance must be passed to both register and unregister.
     */
    private final static SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key, or any key other than the four recording-service and anomaly-receiver
            // keys, returns without logging.
            if(key == null ||
                    !(key.equals("TRIP_RECORDING_SERVICE_PACKAGE") || key.equals("TRIP_RECORDING_SERVICE_CLASS") ||
                            key.equals("ANOMALY_RECEIVER_PACKAGE") || key.equals("ANOMALY_RECEIVER_CLASS")))
                return;

            String value = sharedPreferences.getString(key,null);
            CLog.i("SpCh", "LM_DEBUG key "+key + " value="+value);
        }

    };



    /**
     * One-time initialization of logging and SDK state; later calls return immediately.
     */
    private static void _init(@NonNull Context context, @NonNull String tag) {
        // Only the check and the flag are inside the lock, so a second caller can return while the
        // first is still running the setup below.
        synchronized (CmtService.class) {
            if (_initialized) {
                return;
            }
            _initialized= true;
        }
        // CLog is set up before the first log line of init.
        CLog.init(context);
        CLog.i(tag, "init pid=" + android.os.Process.myPid());

        // The returned engine is discarded.
        FilterEngineHolder.getEngine(context);

        // The default of true marks a fresh install; the flag is written false before jobs are
        // scheduled, so later processes skip this block.
        if (Sp.get(context).getBoolean("SDK_FIRST_INSTALL", true)) {
            Sp.get().edit().putBoolean("SDK_FIRST_INSTALL", false).apply();
            ServiceUtils.scheduleBackgroundJobs(TAG, context);
            FraudReporter.report(FraudTuple.FraudEvent.APP_INSTALLED);
        }
    }

    /**
     * Logs the message with CmtService's tag and, if toasts are enabled in the configuration, shows it as a toast
     * on the UI thread, optionally vibrating.
     */
    public static void toast(final Context context, final String msg, final boolean vibrate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Same as the four-argument toast, but always logs under this class's TAG.
                CLog.i(TAG, "toast " + msg);
                if (AppConfiguration.getConfiguration(context).canShowToasts()) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    if (vibrate && ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(3000);
                    }
                }
            }
        });
    }

    /**
     * Returns true if the active network is connected, false otherwise or on error.
     */
    public static boolean isAnyNetworkAvailable(Context context) {
        // Any exception from the lookup is logged and reported as no network.
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With no active network the info is null, which yields false.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            CLog.e(TAG, "isAnyNetworkAvailable", e);
            return false;
        }
    }

    /**
     * Registers the shared static listener on the Sp preferences; unregisterPreferencesListener
     * removes that same instance.
     */
    private static void registerPreferencesListener(Context c) {
        Sp.get(c).registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    private static void unregisterPreferencesListener(Context c) {
        Sp.get(c).unregisterOnSharedPreferenceChangeListener(mPrefsListener);
    }


}
