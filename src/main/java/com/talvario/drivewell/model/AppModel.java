/*
 * Builds the app's feature managers, owns them, and passes the host's lifecycle callbacks on to
 * each of them. The constructor loads the configuration and reapplies the service customizations
 * before creating the managers. onStart registers on the event bus, starts each manager, starts a
 * new heartbeat thread and kicks off a sync. onStop undoes these steps. The heartbeat thread's
 * handler is guarded by this object's monitor. It reruns one runnable every ten seconds, and while
 * the app is in the foreground that runnable pings the service and trip managers and posts a
 * foreground heartbeat on the bus. A deregistration event clears the HTTP cache, shared
 * preferences and configuration.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.react.PassThruRequester;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Heartbeat;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class AppModel implements Model {
    private static final String TAG = "AppModel";
    public static final Random random = new Random();
    protected static final String PREF_FILE_KEY = "CMT_prefs";
    public static final String RESULTS_DIR_NAME = "results";

    final Configuration mConfig;
    /**
     * Points at this instance and serves as the lock shared by the lifecycle thread and the
     * heartbeat thread; every access to mHandler holds it.
     */
    final AppModel mAppModel; // for synchronizing
    final ModelConfiguration mModelConfig;
    final Context mContext;
    /**
     * Created on the heartbeat thread once its looper is ready and set to null in onStop; null
     * means heartbeats are stopped, and both the runnable and heartbeatNow check for it.
     */
    Handler mHandler; // use new instance rather than main threads handler
    final Handler mMainHandler = new Handler(Looper.getMainLooper()); // required to get stuff posted to main thread
    final ServiceConfiguration mServiceConfiguration;
    final RemoteTaskScheduler mRemoteTaskScheduler;
    final AccountManager mAccountManager;
    final ScoreManager mScoreManager;
    final TripManager mTripManager;
    final VehicleTagsManager mVehicleManager;
    final VehicleTagsManagerV1 mVehicleManagerV1;
    final TelematicsServiceManager mServiceManager;
    final FriendManager mFriendManager;
    final LeaderboardManager mLeaderboardManager;
    final DeviceSettingsManager mPushManager;
    final SupportManager mSupportManager;
    final MarketingManager mMarketingManager;
    final DeviceStateManager mDeviceStateManager;
    final ContactsManager mContactsManager;

    /**
     * 10 * 1000 = 10,000 ms between beats; the first beat comes 500 ms after the looper is
     * prepared.
     */
    static final long HEARTBEAT_PERIOD_MS = 10*1000;

    /**
     * Keeps the bus registration one-to-one, because onStart and onStop can each run more than
     * once.
     */
    boolean mIsBusRegistered = false;

    public AppModel(Context context, ModelConfiguration modelConfig, ServiceConfiguration serviceConfiguration) {
        dumpThreadInfo("ctor");
        mAppModel = this;
        mModelConfig = modelConfig;
        mContext = context;

        mConfig = AppConfiguration.getConfiguration(context);
        mConfig.customizeService(serviceConfiguration);

        mServiceConfiguration = serviceConfiguration;
        mRemoteTaskScheduler = RemoteTaskScheduler.get(context);
        mAccountManager = new AccountManager(this);
        mScoreManager = new ScoreManager(this);
        mTripManager = new TripManager(this);
        // The vehicle manager is taken from the trip manager, not created here, so the trip
        // manager must be built first; the same instance is passed to the service manager below
        // and returned by getVehicleTagsManager.
        mVehicleManager = mTripManager.getVehicleManager();
        mVehicleManagerV1 = new VehicleTagsManagerV1(this);
        mServiceManager = new TelematicsServiceManager(this, mVehicleManager);
        mFriendManager = new FriendManager( this );
        mLeaderboardManager = new LeaderboardManager(this);
        mPushManager = new DeviceSettingsManager(this);
        mSupportManager = new SupportManager(this);
        mMarketingManager = new MarketingManager(this);
        mDeviceStateManager = new DeviceStateManager(this);
        mContactsManager = new ContactsManager(this);
    }

    /*debug*/
    public void dumpThreadInfo(String context) {
        long curtid = Thread.currentThread().getId();
        String curtname = Thread.currentThread().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dumpThreadInfo("onCreate");
        mServiceManager.onCreate();
        Locale locale = Locale.getDefault();
        CLog.i(TAG, "userID=" + mConfig.getUserID() + " locale=" + locale.toString());
    }

    @Override
    public void onResume() {
        // Written on the lifecycle thread and read by the heartbeat runnable on its own thread,
        // which is why the field is volatile.
        mIsForeground = true;
        mServiceManager.onResume();
        mMarketingManager.onResume();
        mTripManager.onResume();
    }

    @Override
    public void onPause() {
        mIsForeground = false;
        mServiceManager.onPause();
        mContactsManager.onPause();
    }

    @Override
    public void onStart() {
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
        mServiceManager.onStart();
        mPushManager.onStart();
        mAccountManager.onStart();
        mScoreManager.onStart();
        mFriendManager.onStart();
        mLeaderboardManager.onStart();
        mVehicleManager.onStart();
        mVehicleManagerV1.onStart();
        mTripManager.onStart();
        mSupportManager.onStart();
        mMarketingManager.onStart();
        mDeviceStateManager.onStart();
        // Quitting any earlier thread first keeps two heartbeat loops from running; the new thread
        // replaces mHandler once its looper is prepared.
        if (mHeartbeatThread != null) {
            mHeartbeatThread.quit();
        }
        mHeartbeatThread = new HeartbeatThread();
        mHeartbeatThread.start();

        // Starts a sync each time the model starts; the callback only logs whether the syncher
        // asked to be rescheduled.
        Syncher.get(getContext()).sync(new SyncCallback() {

            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "syncher finished needsReschedule=" + needsReschedule);
            }

        });

        ServiceUtils.updateAppForegroundedMillis(mContext);
    }

    @Override
    public void onStop() {
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
        mDeviceStateManager.onStop();
        mServiceManager.onStop();
        mAccountManager.onStop();
        mScoreManager.onStop();
        mFriendManager.onStop();
        mLeaderboardManager.onStop();
        mVehicleManager.onStop();
        mVehicleManagerV1.onStop();
        mTripManager.onStop();
        mPushManager.onStop();
        mSupportManager.onStop();
        mMarketingManager.onStop();
        // quit() stops the looper, so pending delayed beats are dropped without running.
        if (mHeartbeatThread != null) {
            mHeartbeatThread.quit();
        }
        // Clearing mHandler under the lock makes a beat already in progress return early or skip
        // rescheduling, even if it ran before the quit took effect.
        synchronized (mAppModel) {
            if (mHandler != null) {
                mHandler = null;
            }
        }
    }

    /**
     * A looper thread constructed with the name TAG and renamed once its looper is prepared; it
     * hosts the handler that runs mHeartbeat.
     */
    class HeartbeatThread extends HandlerThread {

        HeartbeatThread() {
            super( AppModel.TAG);
        }

        @Override
        protected void onLooperPrepared() {
            Thread.currentThread().setName("HeartbeatThread");
            // The handler is assigned under the lock so heartbeatNow and the runnable see it
            // either fully set or null.
            synchronized (mAppModel) {
                mHandler = new Handler(getLooper());
                mHandler.postDelayed(mHeartbeat, 500);
            }
        }
    }

    HeartbeatThread mHeartbeatThread = null;

    volatile boolean mIsForeground = false;

    /**
     * Each beat checks that heartbeats are still running, does its work, then schedules the next
     * one.
     */
    private Runnable mHeartbeat = new Runnable() {

        @Override
        public void run() {
            // The lock is held only for the check, not during the manager calls, so onStop is not
            // blocked while a beat runs.
            synchronized (mAppModel) {
                if (mHandler == null) {
                    return;
                }
            }
            // Runs on every beat, whether or not the app is in the foreground.
            CmtService.init(mContext, TAG, "heartbeat");
            if (isForeground()) {
                if (mServiceManager != null) {
                    mServiceManager.heartbeat();
                }
                if (mTripManager != null) {
                    mTripManager.heartbeat();
                }
                BusProvider.getInstance().post(Heartbeat.FOREGROUND);
            }
            synchronized (mAppModel) {
                if (mHandler != null) {
                    // Removing pending copies before reposting leaves exactly one beat queued; for
                    // example, heartbeatNow at 3 s runs a beat that cancels the one due at 10 s
                    // and schedules the next for 13 s.
                    mHandler.removeCallbacks(mHeartbeat);
                    mHandler.postDelayed(mHeartbeat, HEARTBEAT_PERIOD_MS);
                }
            }
        }};

    /**
     * Queues an immediate beat on the heartbeat thread; it does nothing while heartbeats are
     * stopped.
     */
    void heartbeatNow() {
        synchronized (mAppModel) {
            if (mHandler != null) {
                mHandler.post(mHeartbeat);
            }
        }
    }

    @Override
    public boolean isForeground() {
        return mIsForeground;
    }

    @Override
    public void onDestroy() {
        // final cleanup for when the activity is to be destroyed; release resources etc.
        mHeartbeatThread.interrupt();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public Configuration getConfiguration() {
        return mConfig;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return mServiceManager;
    }

    @Override
    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    @Override
    public ScoreManager getScoreManager() {
        return mScoreManager;
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }

    @Override
    public FriendManager getFriendManager() { return mFriendManager; }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return mLeaderboardManager;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() { return mPushManager; }

    @Override
    public MarketingManager getMarketing() {
        return mMarketingManager;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return mRemoteTaskScheduler;
    }

    @Override
    public SupportManager getSupportManager() {
        return mSupportManager;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return mVehicleManager;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return mVehicleManagerV1;
    }

    public ContactsManager getContactsManager() {
        return mContactsManager;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return mModelConfig;
    }

    @Override
    public long getTime() {
        // Wall-clock milliseconds since the epoch, so the value can jump if the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void toast(String context, String message, int duration) {
        CLog.i(context, "toast: " + message);
        // The message is logged under the caller's tag before the toast is shown.
        Toast.makeText(getContext(), message, duration).show();
    }

    @Override
    public boolean isAuthenticated() {
        return mConfig.isAuthenticated();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection, so the method returns false without
        // calling isConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public Gson getGson() {
        // Each call builds a new Gson through getStandardGson.
        return getStandardGson();
    }

    // on deregistration, clears cached and stored state and resets the configuration
    @Subscribe
    public void onAuthStateChange(AuthStateChange e) {
        // Only DEREGISTERED triggers any work; every other state falls through to the empty
        // default.
        switch (e) {
            case DEREGISTERED:
                // first, clear the PassThru cache
                try {
                    // A failure here is logged and swallowed, so the rest of the wipe still runs.
                    PassThruRequester requester = new PassThruRequester(mContext, mConfig);
                    requester.clearHttpCache();
                } catch (Exception ex) {
                    CLog.e(TAG, "Deregister: failed to clear PassThru HTTP cache", ex);
                }

                // clear the shared prefs
                SharedPreferences pref = Sp.get();
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                // apply() updates the in-memory preferences immediately and writes to disk in the
                // background.
                editor.apply();
                CLog.i(TAG, "shared preferences cleared");

                mConfig.reinitialize();
                mConfig.customizeService(mServiceConfiguration); // restore customizations after reinitializing

                // Runs after the preferences are cleared and the config is reinitialized, so
                // nothing it stores is erased by those steps.
                mMarketingManager.localSaveAfterDeregister();

                CLog.i(TAG, "config reinitialized");
                // The user ID is set to null, with 0 as the second argument.
                mConfig.setUserID(null, 0);

                Intent intent = new Intent("com.talvario.action.SERVICE_DEREGISTER");
                // A local broadcast reaches only receivers registered through
                // LocalBroadcastManager in this process.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                CLog.i(TAG, "service cleared");

                CLog.rotate(true);

                break;

            default:

                break;
        }
    }

    @Override
    public Handler getMainHandler() { return mMainHandler; }

    /**
     * Static so code without a model instance can get the same mapping; a new builder and Gson are
     * created on every call.
     */
    public static Gson getStandardGson() {
        GsonBuilder builder = new GsonBuilder();
        // Date and TimeZone each get a separate serializer and deserializer, so both directions
        // use the project's own format.
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        // An error body is read into AppServerResponseException: Throwable's own fields are no
        // part of it, and Java 9 and later refuse reflection into them.
        builder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Only fields declared by Throwable itself are skipped; fields declared in its
                // subclasses are still mapped.
                return f.getDeclaringClass() == Throwable.class;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No whole class is excluded.
                return false;
            }
        });

        // Java field names map to lowercase JSON keys split by underscores; for example, a field
        // named userId is read from and written to "user_id".
        Gson gson = builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return gson;
    }

}
